/*
 * Forwards template, event-level and retention settings to a site's remote monitoring service,
 * reached through the "interface_type_hs" interface, and merges that service's template list with
 * locally cached metric definitions for display. Each setter builds a "v1" path with
 * MessageFormat, sends a PUT or POST with an optional JSON body, and turns a failing status into a
 * logged APIException. The two listing methods fetch the remote templates and index them by metric
 * class or by metric code. They then walk the cached definitions in order and build display
 * objects from each definition and its remote match. Some calls accept only status 200, others 200
 * or 201.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.cache.DefinitionMetricCache;
import com.jalderia.upm.cache.DefinitionMetricClassCache;
import com.jalderia.upm.constant.MonitorCommonMap;
import com.jalderia.upm.entity.DefinitionMetricClassEntity;
import com.jalderia.upm.entity.DefinitionMetricEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 模板设定Service
 * http网络位置：interface_type_hs
 */
@Service
public class TemplateConfigService extends BaseService {
	/**
	 * Cached metric definitions; getEventTemplate walks them and matches each one by metric code
	 * against the remote templates.
	 */
	@Resource
	private DefinitionMetricCache definitionMetricCache;
	/**
	 * Cached metric class definitions, read by getMetricClassTemplate in their cache order.
	 */
	@Resource
	private DefinitionMetricClassCache definitionMetricClassCache;
	
	
	/**
	 * Sends a bodiless PUT, e.g. metric "cpu" gives "/v1/template/event/cpu/enable"; only status
	 * 200 counts as success, and anything else is logged with the full response and thrown with
	 * its message.
	 */
	public RespJson enableEvent(String siteId,String metric) throws APIException {
		String urlPattern = "/{0}/template/event/{1}/enable";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1",metric});
		RespJson httpRespJson = sendHttpPut(siteId,"interface_type_hs", url,null);
		if(httpRespJson.getStatus()!=200){
			logger.error("enableEvent fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	/**
	 * Mirror of enableEvent on the disable path, with the same 200-only check.
	 */
	public RespJson disableEvent(String siteId,String metric) throws APIException {
		String urlPattern = "/{0}/template/event/{1}/disable";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1",metric});
		RespJson httpRespJson = sendHttpPut(siteId,"interface_type_hs", url,null);
		if(httpRespJson.getStatus()!=200){
			logger.error("disableEvent fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * The level goes in the JSON body {"level": ...} while the metric goes in the path; success
	 * again requires exactly 200.
	 */
	public RespJson enbleEventLevel(String siteId,String metric,String level) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("level",level);
		String urlPattern = "/{0}/template/event/level/{1}/enable";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1",metric});
		RespJson httpRespJson = sendHttpPut(siteId,"interface_type_hs", url,paramJson.toJSONString());
		if(httpRespJson.getStatus()!=200){
			logger.error("enbleEventLevel fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Same request shape as enbleEventLevel, sent to the disable path.
	 */
	public RespJson disableEventLevel(String siteId,String metric,String level) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("level",level);
		String urlPattern = "/{0}/template/event/level/{1}/disable";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1",metric});
		RespJson httpRespJson = sendHttpPut(siteId,"interface_type_hs", url,paramJson.toJSONString());
		if(httpRespJson.getStatus()!=200){
			logger.error("disableEventLevel fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Unlike the enable and disable calls, this update also accepts 201 through isHttp2XX; the
	 * level, start and end strings are sent as given.
	 */
	public RespJson updateEvent(String siteId,String metric,String level,String start,String end) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("level",level);
		paramJson.put("start",start);
		paramJson.put("end",end);
		String urlPattern = "/{0}/template/level/{1}";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1",metric});
		RespJson httpRespJson = sendHttpPut(siteId,"interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error("updateEvent fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	
	/**
	 * Reads the retention time from the response data, which is cast to a JSON object, and returns
	 * it under monitor_time; a missing "time" key yields null there.
	 */
	public RespJson getMetricCleanDay(String siteId) throws APIException {
		String urlPattern = "/{0}/monitor/clean";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1"});
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs",url);
		if(httpRespJson.getStatus()!=200){
			logger.error("getMetricCleanDay fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		JSONObject obj = new JSONObject();
		obj.put("monitor_time", ((JSONObject)httpRespJson.getData()).getInteger("time"));
		return RespJsonFactory.buildOK(obj);
	}
	/**
	 * Writes to "/v1/monitor/cleanup", not the "clean" path that the getter reads, posting the
	 * days as clean_time; 200 or 201 is accepted.
	 */
	public RespJson updateMetricCleanDay(String siteId,int days) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("clean_time",days);
		String urlPattern = "/{0}/monitor/cleanup";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1"});
		RespJson httpRespJson = sendHttpPost(siteId,"interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error("updateMetricCleanDay fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Event counterpart of getMetricCleanDay, returning the same "time" field under event_time.
	 */
	public RespJson getEventCleanDay(String siteId) throws APIException {
		String urlPattern = "/{0}/event/clean";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1"});
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs",url);
		if(httpRespJson.getStatus()!=200){
			logger.error("getEventCleanDay fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		JSONObject obj = new JSONObject();
		obj.put("event_time", ((JSONObject)httpRespJson.getData()).getInteger("time"));
		return RespJsonFactory.buildOK(obj);
	}
	/**
	 * Only 200 and 201 count as success here, so a 204 or any other 2xx status is treated as a
	 * failure by its callers.
	 */
	private boolean isHttp2XX(int status){
		if(status==200||status==201){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Same as updateMetricCleanDay, but on the event cleanup path.
	 */
	public RespJson updateEventCleanDay(String siteId,int days) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("clean_time",days);
		String urlPattern = "/{0}/event/cleanup";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1"});
		RespJson httpRespJson = sendHttpPost(siteId,"interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error("updateEventCleanDay fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Sets the collection interval of one metric class, named in the path, with interval_time in
	 * the body.
	 */
	public RespJson updateMetricClassIntervalTime(String siteId,String metricClass,int time) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("interval_time",time);
		String urlPattern = "/{0}/template/intervaltime/{1}";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1",metricClass});
		RespJson httpRespJson = sendHttpPut(siteId,"interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error("updateMetricClassIntervalTime fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	/**
	 * Hs(Horus)获取模板信息
	 */
	private JSONArray getHorusTemplates(String siteId) throws APIException {
		String urlPattern = "/{0}/template";
		String url = MessageFormat.format(urlPattern, new Object[]{"v1"});
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs",url);
		if(httpRespJson.getStatus()!=200){
			logger.error("getHorusTemplates fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		// The response data is cast straight to an array of metric class objects, each of which
		// getMetricMap expects to hold a "metrics" array.
		return ((JSONArray)httpRespJson.getData());
	}
	
	
	
	
	/**
	 * Definition fields always come from the cache; interval_time and enabled are added only when
	 * the remote template has this class, and the remote "enable" key is exposed as "enabled".
	 */
	private JSONObject getMetricClassShowObject(DefinitionMetricClassEntity definitionMetricClass,JSONObject metricClass ){
		JSONObject mectricClassObj = new JSONObject();
		mectricClassObj.put("name", definitionMetricClass.getName());
		mectricClassObj.put("description", definitionMetricClass.getDescription());
		mectricClassObj.put("metric_class", definitionMetricClass.getMetricClass());
		if(metricClass!=null){
			mectricClassObj.put("interval_time", metricClass.getString("interval_time"));
			mectricClassObj.put("enabled", metricClass.getBoolean("enable"));
		}
		return mectricClassObj;
	}
	/**
	 * Copies settings from the per-level event object, which getEventTemplate has already filled
	 * with the metric-wide flags. The display texts join the metric description with the level
	 * name: description "CPU" and level name "L" give event_name "CPU:L类" and event_description
	 * "CPU的L等级".
	 */
	private JSONObject getEventTemplateShowObject(DefinitionMetricEntity definitionMetric,JSONObject event ){
		JSONObject eventObj = new JSONObject();
		String metricName = definitionMetric.getDescription();
		eventObj.put("metric", definitionMetric.getMetric());
		eventObj.put("metric_name",metricName);
		if(eventObj!=null){
			//模板设置
			eventObj.put("start",event.getString("start"));
			eventObj.put("end", event.getString("end"));
			//事件指标设置
			eventObj.put("event_level_enable", event.getBoolean("event_level_enable"));
			eventObj.put("event_enable", event.getBoolean("event_enable"));
			eventObj.put("alarm_enable", event.getBoolean("alarm_enable"));
			eventObj.put("event_history", event.getBoolean("event_history"));
			eventObj.put("event_counter", event.getInteger("event_counter"));
			//事件类型
			String levelName = MonitorCommonMap.getLevelName(event.getString("level"));
			eventObj.put("level",event.getString("level"));
			eventObj.put("level_name", levelName);
			//配置项
			String eventName = metricName+":"+levelName+"类";
			eventObj.put("event_name", eventName);
			String eventDescription = metricName+"的"+levelName+"等级";
			eventObj.put("event_description", eventDescription);
		}
		return eventObj;
	}
	/**
	 * Flattens the metrics of all classes into one map keyed by metric code; if two classes hold
	 * the same code, the one seen last wins. Each call fetches the templates anew.
	 */
	private Map<String, JSONObject> getMetricMap(String siteId) throws APIException{
		JSONArray templates = getHorusTemplates(siteId);
		Map<String, JSONObject> maps = new HashMap<String, JSONObject>();
		for (Object metricclass : templates) {
			JSONArray metrics = ((JSONObject)metricclass).getJSONArray("metrics");
			for (Object tmp : metrics) {
				JSONObject metric = (JSONObject)tmp;
				maps.put(metric.getString("metric"), metric);
			}
		}
		return maps;
	}
	/**
	 * Indexes the remote classes by metric_class, a later entry replacing an earlier one with the
	 * same name.
	 */
	private Map<String, JSONObject> getMetricClassMap(String siteId) throws APIException{
		JSONArray templates = getHorusTemplates(siteId);
		Map<String, JSONObject> maps = new HashMap<String, JSONObject>();
		for (Object metricClass : templates) {
			String metricClassName = ((JSONObject)metricClass).getString("metric_class");
			maps.put(metricClassName, (JSONObject)metricClass);
		}
		return maps;
	}
	/*
	 * 模板设置
	 */
	public RespJson getMetricClassTemplate(String siteId) throws APIException {
		// An empty cache returns an empty array before any remote call; otherwise each cached
		// class yields one entry, in cache order, even when the site has no matching template.
		JSONArray templates = new JSONArray();
		List<DefinitionMetricClassEntity> dfMetrics  = definitionMetricClassCache.listDfMetricClassFromCache();
		if(dfMetrics.size()<=0){
			return RespJsonFactory.buildOK(templates);
		}
		Map<String, JSONObject> maps = this.getMetricClassMap(siteId);
		for (DefinitionMetricClassEntity dfMetric : dfMetrics) {
			JSONObject metricClass = maps.get(dfMetric.getMetricClass());
			JSONObject mectricClassObj = this.getMetricClassShowObject(dfMetric, metricClass);
			templates.add(mectricClassObj);
		}
		return RespJsonFactory.buildOK(templates);
	}
	/*
	 * 获取事件指标列表设置列表
	 */
	public RespJson getEventTemplate(String siteId) throws APIException {
		// Produces one row per event level of each shown metric that the site also reports, so a
		// metric with three levels gives three rows; metrics missing on the site are skipped.
		JSONArray eventTemplates = new JSONArray();
		List<DefinitionMetricEntity> dfMetrics  = definitionMetricCache.listDfMetricFromCache();
		if(dfMetrics.size()<=0){
			return RespJsonFactory.buildOK(eventTemplates);
		}
		Map<String, JSONObject> eventMaps = this.getMetricMap(siteId);
		for (DefinitionMetricEntity dfMetric : dfMetrics) {
			//跳过不显示的事件指标
			if(!dfMetric.isEventShowEnabled()) continue;
			JSONObject metric = eventMaps.get(dfMetric.getMetric());
			if(metric==null) continue;
			for (Object tmp : metric.getJSONArray("event_levels")) {
				JSONObject event = (JSONObject) tmp;
				
				// Copies the metric-wide event, history and counter values into each level object,
				// changing the fetched JSON in place, so that getEventTemplateShowObject can read
				// everything from one object.
				event.put("event_enable", metric.getBoolean("event"));
				event.put("event_history",metric.getBoolean("history"));
				event.put("event_counter",metric.getInteger("counter"));
				JSONObject eventObj = this.getEventTemplateShowObject(dfMetric, event);
				eventTemplates.add(eventObj);
			}
		}
		return RespJsonFactory.buildOK(eventTemplates);
	}
	
}
