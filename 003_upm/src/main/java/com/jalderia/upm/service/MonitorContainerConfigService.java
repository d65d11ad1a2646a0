/*
 * Connects a sub-service's containers to a remote per-site interface addressed by the type key
 * "interface_type_hs". The read paths look up the sub-service and take the relate names of its
 * units as container names. They then GET the first container's metric-class or event configs and
 * turn each entry into a display object through MonitorHostConfigService. The write paths take the
 * site from the first sub-service id and gather container names from every listed id. They PUT a
 * JSON body keyed by "name" plus any extra fields to a "/v1/containers/..." URL; any status other
 * than 200 or 201 is logged and rethrown as an APIException carrying the response message.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.cache.DefinitionMetricClassCache;
import com.jalderia.upm.dao.DefinitionMetricClassDao;
import com.jalderia.upm.entity.DefinitionMetricClassEntity;
import com.jalderia.upm.entity.DefinitionMetricEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorContainerConfigService extends BaseService{
	/**
	 * Cache of metric-class definitions; only the listing of metric classes reads it, while
	 * single-metric lookups go through the inherited definitionMetricCache.
	 */
	@Resource
	private DefinitionMetricClassCache definitionMetricClassCache;
	@Resource
	private DefinitionMetricClassDao definitionMetricClassDao;
	/**
	 * Converts raw remote config entries into display objects for both metric classes and events,
	 * so this class does not shape the output itself.
	 */
	@Resource
	private MonitorHostConfigService monitorHostConfigService;
	
	/**
	 * True only when the metric is registered under the "container" type in the inherited metric
	 * cache; no database or remote call is made.
	 */
	public boolean isContainerType(String metric){
		if(definitionMetricCache.isExist("container", metric)){
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves a type name for a metric: container metrics short-circuit to "container" without
	 * touching the database, otherwise the type comes from the sub-service's definition.
	 */
	public String getMetricType(String subservId, String metric){
		if(definitionMetricCache.isExist("container", metric)){
			return "container";
		}
		SubServEntity subServEntity = subServDao.get(subservId);
		// An unknown sub-service id yields null rather than an exception, so callers must handle a
		// missing type.
		if(subServEntity == null){
			return null;
		}
		// The name of the sub-service definition, reached through its sub-order, serves as the
		// metric type for non-container metrics.
		return subServEntity.getSubOrder().getDefinitionSubServ().getName();
	}
	
	/**
	 * Returns an empty array, not an error, when the sub-service is unknown or has no units;
	 * remote failures surface as APIException.
	 */
	public JSONArray listContainersMetricClass(String subservId) throws APIException{
		JSONArray retJsonArray = new JSONArray();
		SubServEntity subServEntity = subServDao.get(subservId);
		if(subServEntity == null){
			return retJsonArray;
		}
		// Every request is routed by site, which is reached through the sub-service's service,
		// order and area.
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainersBySubServId(subservId);
		if(containers.isEmpty()){
			return retJsonArray;
		}
		// Only the first container is queried, so the returned list reflects that container's
		// configuration and stands for the whole sub-service.
		JSONArray metricConfigs = this.getContainersMetricClassFromHS(siteId, (String)containers.get(0));
		// Definitions are loaded once, outside the loop, and passed to every conversion call.
		List<DefinitionMetricClassEntity> dfMetrics = definitionMetricClassCache.listDfMetricClassFromCache();
		for (Object config : metricConfigs) {
			retJsonArray.add(monitorHostConfigService.getMetricClassShowObject(dfMetrics, (JSONObject)config));
		}
		return retJsonArray;
	}
	
	/**
	 * Same flow as the metric-class listing, but against the event endpoint and the single-metric
	 * definitions.
	 */
	public JSONArray listContainersEvent(String subservId) throws APIException{
		JSONArray retJsonArray = new JSONArray();
		SubServEntity subServEntity = subServDao.get(subservId);
		if(subServEntity == null){
			return retJsonArray;
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainersBySubServId(subservId);
		if(containers.isEmpty()){
			return retJsonArray;
		}
		JSONArray eventConfigs = this.getContainersEventFromHS(siteId, (String)containers.get(0));
		List<DefinitionMetricEntity> dfMetrics = definitionMetricCache.listDfMetricFromCache();
		for (Object config : eventConfigs) {
			JSONObject eventObj = monitorHostConfigService.getEventShowObj(dfMetrics, (JSONObject)config);
			// Entries whose display object comes back empty are dropped here; the metric-class
			// listing keeps every converted entry.
			if(!eventObj.isEmpty()){
				retJsonArray.add(eventObj);
			}
		}
		return retJsonArray;
	}
	
	/*********PUT START************/
	public RespJson enableMetricClassBySubServ(List<String> subservIds, String metricClass) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			// A missing first sub-service is reported as a 410 response whose message says the
			// sub-service does not exist, not as an exception.
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		JSONObject paramJson = new JSONObject();
		// The body holds the full container-name array under "name", so one request covers
		// containers from every listed sub-service.
		paramJson.put("name", containers);
		String urlPattern = "/{0}/containers/{1}/enable";
		// The version segment is fixed to "v1"; both arguments are strings, so MessageFormat
		// inserts them as they are, without number formatting.
		String url = MessageFormat.format(urlPattern, "v1", metricClass);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		// Only 200 and 201 count as success; any other status, 204 included, logs the whole
		// response and throws with its message.
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorContainerConfigService:enableMetricClassBySubServ fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Mirror of the enable call; only the URL suffix differs.
	 */
	public RespJson disableMetricClassBySubServ(List<String> subservIds, String metricClass) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", containers);
		String urlPattern = "/{0}/containers/{1}/disable";
		String url = MessageFormat.format(urlPattern, "v1", metricClass);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorContainerConfigService:disMetricClassBySubServ fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Same request shape as enable or disable, with "interval_time" added to the body and no
	 * suffix on the URL.
	 */
	public RespJson updateMetricClassTimeIntervalBySubServ(List<String> subservIds, String metricClass, int intervalTime) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", containers);
		paramJson.put("interval_time", intervalTime);
		String urlPattern = "/{0}/containers/{1}";
		String url = MessageFormat.format(urlPattern, "v1", metricClass);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorSubServConfigService:updateMetricClassTimeIntervalBySubServ fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Unlike the metric-class calls, the caller's metric name is first mapped through the
	 * container entries of the metric cache, and the mapped name goes into the URL.
	 */
	public RespJson enableEventBySubServ(List<String> subservIds, String metric) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		String relateMetric = definitionMetricCache.getMetric("container", metric);
		// An unmapped metric throws before any HTTP request is sent, although the container names
		// were already read from the database above.
		if(relateMetric == null){
			throw new APIException(metric+":don't find the metric");
		}
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", containers);
		String urlPattern = "/{0}/containers/event/{1}/enable";
		String url = MessageFormat.format(urlPattern, "v1", relateMetric);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorContainerConfigService:enablecEventBySubServ fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Alarm calls carry the level in the body next to the container names, so a single level can
	 * be switched without affecting the others.
	 */
	public RespJson disableAlarmBySubServ(List<String> subservIds, String metric,String level) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		String relateMetric = definitionMetricCache.getMetric("container", metric);
		if(relateMetric == null){
			throw new APIException(metric+":don't find the metric");
		}
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", containers);
		paramJson.put("level", level);
		String urlPattern = "/{0}/containers/alarm/{1}/disable";
		String url = MessageFormat.format(urlPattern, "v1", relateMetric);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorContainerConfigService:disableAlarmBySubServ fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Same as the alarm disable call, except the URL ends in "enable".
	 */
	public RespJson enableAlarmBySubServ(List<String> subservIds, String metric,String level) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		String relateMetric = definitionMetricCache.getMetric("container", metric);
		if(relateMetric == null){
			throw new APIException(metric+":don't find the metric");
		}
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", containers);
		paramJson.put("level", level);
		String urlPattern = "/{0}/containers/alarm/{1}/enable";
		String url = MessageFormat.format(urlPattern, "v1", relateMetric);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorContainerConfigService:disableAlarmBySubServ fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Counterpart of the event enable call, with an identical body.
	 */
	public RespJson disableEventBySubServ(List<String> subservIds, String metric) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		String relateMetric = definitionMetricCache.getMetric("container", metric);
		if(relateMetric == null){
			throw new APIException(metric+":don't find the metric");
		}
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", containers);
		String urlPattern = "/{0}/containers/event/{1}/disable";
		String url = MessageFormat.format(urlPattern, "v1", relateMetric);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorContainerConfigService:disableEventBySubServ fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Sends level, start and end as given; this method does not validate or parse them.
	 */
	public RespJson updateEventLevelBySubServ(List<String> subservIds, String metric, String level, String start, String end) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		String relateMetric = definitionMetricCache.getMetric("container", metric);
		if(relateMetric == null){
			throw new APIException(metric+":don't find the metric");
		}
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", containers);
		paramJson.put("level", level);
		paramJson.put("start", start);
		paramJson.put("end", end);
		String urlPattern = "/{0}/containers/level/{1}";
		String url = MessageFormat.format(urlPattern, "v1", relateMetric);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorContainerConfigService:updateEventLevelBySubServ fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Disables one level of a mapped event metric for all the collected containers.
	 */
	public RespJson disableEventLevelBySubServ(List<String> subservIds, String metric, String level) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		String relateMetric = definitionMetricCache.getMetric("container", metric);
		if(relateMetric == null){
			throw new APIException(metric+":don't find the metric");
		}
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", containers);
		paramJson.put("level", level);
		String urlPattern = "/{0}/containers/level/{1}/disable";
		String url = MessageFormat.format(urlPattern, "v1", relateMetric);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorContainerConfigService:disableEventLevelBySubServ fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	
	/**
	 * Same as the level disable call, with the "enable" suffix.
	 */
	public RespJson enableEventLevelBySubServ(List<String> subservIds, String metric, String level) throws APIException{
		SubServEntity subServEntity = subServDao.get(subservIds.get(0));
		if(subServEntity == null){
			return RespJsonFactory.build(410, "该子服务不存在");
		}
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		JSONArray containers = this.getContainers(subservIds);
		String relateMetric = definitionMetricCache.getMetric("container", metric);
		if(relateMetric == null){
			throw new APIException(metric+":don't find the metric");
		}
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", containers);
		paramJson.put("level", level);
		String urlPattern = "/{0}/containers/level/{1}/enable";
		String url = MessageFormat.format(urlPattern, "v1", relateMetric);
		RespJson httpRespJson = this.sendHttpPut(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("MonitorContainerConfigService:eableEventLevelBySubServ  fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}
	/*********PUT END************/
	public boolean isContainerMetricClass(String metricClass){
		DefinitionMetricClassEntity definitionMetricClassEntity = definitionMetricClassDao.get(metricClass);
		if(definitionMetricClassEntity == null){
			return false;
		}
		return definitionMetricClassEntity.getType().equals("container");
	}
	
	/**
	 * Returns the stored type string, or null when the metric class is not defined.
	 */
	public String getMetricClassType(String metricClass){
		DefinitionMetricClassEntity definitionMetricClassEntity = definitionMetricClassDao.get(metricClass);
		if(definitionMetricClassEntity == null){
			return null;
		}
		return definitionMetricClassEntity.getType();
	}
	
	private JSONArray getContainersBySubServId(String id){
		JSONArray ret = new JSONArray();
		// Container names are the units' relate names, in the order the DAO returns them; a
		// sub-service with no units gives an empty array.
		List<UnitEntity> unitEntities = unitDao.listBySubServId(id);
		for(UnitEntity unitEntity : unitEntities){
			ret.add(unitEntity.getRelateName());
		}
		return ret;
	}
	
	/**
	 * Concatenates container names across sub-services in list order, without removing duplicates.
	 */
	private JSONArray getContainers(List<String> subservIds){
		JSONArray ret = new JSONArray();
		for(String subservId : subservIds){
			ret.addAll(this.getContainersBySubServId(subservId));
		}
		return ret;
	}
	
	private JSONArray getContainersMetricClassFromHS(String siteId, String containerName) throws APIException{
		// The metric_object_type=container query asks the remote side for container-scoped configs
		// of the named container.
		String urlPattern = "/{0}/metricclass/{1}?metric_object_type=container";
		String url = MessageFormat.format(urlPattern, "v1", containerName);
		RespJson httpRespJson = this.sendHttpGet(siteId, "interface_type_hs", url);
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("getContainersMetricClassFromHS fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		// The response data is cast to a JSONObject, so a body of any other shape throws
		// ClassCastException.
		JSONObject datas = (JSONObject) httpRespJson.getData();
		// An empty data object becomes an empty array, which lets the callers' loops run zero
		// times.
		if(datas.isEmpty()){
			return new JSONArray();
		}
		// Returns the "metric_configs" array, whose entries the caller casts to JSONObject.
		return datas.getJSONArray("metric_configs");
	}
	
	private JSONArray getContainersEventFromHS(String siteId, String containerName) throws APIException{
		// Event counterpart of the metric-class query, reading "event_configs" instead.
		String urlPattern = "/{0}/event/{1}?metric_object_type=container";
		String url = MessageFormat.format(urlPattern, "v1", containerName);
		RespJson httpRespJson = this.sendHttpGet(siteId, "interface_type_hs", url);
		if(!this.isHttp2XX(httpRespJson.getStatus())){
			logger.error("getContainersEventFromHS fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		JSONObject datas = (JSONObject) httpRespJson.getData();
		if(datas.isEmpty()){
			return new JSONArray();
		}
		return datas.getJSONArray("event_configs");
	}

	/**
	 * Used as the success test after every remote call in this class.
	 */
	private boolean isHttp2XX(int status){
		if(status==200 || status==201){
			return true;
		}
		return false;
	}
}
