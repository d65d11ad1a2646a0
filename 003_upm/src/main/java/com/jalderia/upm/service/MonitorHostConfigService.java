/*
 * Turns host monitoring settings into PUT requests to a remote monitoring interface, reached
 * through the inherited sendHttpPut and sendHttpGet with "interface_type_hs", and reads host event
 * and metric-class settings back as display objects. Each write method maps local host ids to
 * remote relate ids through getRelateIds and puts them in a "name" array. Event methods also
 * resolve the metric through definitionMetricCache. Each then formats a "v1" URL and treats any
 * status other than 200 or 201 as failure, which is logged and rethrown as APIException. The list
 * methods find the host's site through cluster, area and site, fetch its settings, and merge them
 * with cached definitions.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.cache.DefinitionMetricClassCache;
import com.jalderia.upm.constant.MonitorCommonMap;
import com.jalderia.upm.entity.DefinitionMetricClassEntity;
import com.jalderia.upm.entity.DefinitionMetricEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorHostConfigService extends BaseService {

	/**
	 * Supplies the metric-class definitions that listHostMetricClass uses to add a name and
	 * description to each remote metric-class entry.
	 */
	@Resource
	private DefinitionMetricClassCache definitionMetricClassCache;

	/**
	 * 让主机的某个metric结构使能
	 * @param siteId
	 * @param metricClass
	 * @param hostIds
	 * @return
	 * @throws APIException 
	 */
	public RespJson enableMetricClass(String siteId, String metricClass,
			ArrayList<String> hostIds) throws APIException {
		// The body carries only the relate-id array. The metricClass value goes into the URL
		// unchanged, with no cache lookup, so "x" gives "/v1/hosts/x/enable".
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", getRelateIds(siteId,hostIds));
		String urlPattern = "/{0}/hosts/{1}/enable";
		String url = MessageFormat.format(urlPattern,"v1",metricClass);
		// Success means status 200 or 201 only (see isHttp2XX). Any other status, another 2xx code
		// included, logs the whole response and throws with its message, so callers never receive
		// a failed RespJson.
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("MonitorHostConfigService:enableMetricClass fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * 让主机的某个metric结构失能
	 * @param siteId
	 * @param metricClass
	 * @param hostIds
	 * @return
	 * @throws APIException 
	 */
	public RespJson disableMetricClass(String siteId, String metricClass,
			ArrayList<String> hostIds) throws APIException {
		// Same flow as enableMetricClass, but the path ends in "/disable".
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", getRelateIds(siteId,hostIds));
		String urlPattern = "/{0}/hosts/{1}/disable";
		String url = MessageFormat.format(urlPattern,"v1",metricClass);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("MonitorHostConfigService:disableMetricClass fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * Throws when the host id is not in the database. Otherwise the site is reached through the
	 * host's cluster, then area, then site.
	 */
	public String getSiteIdByHostId(String hostid) throws APIException {
		HostEntity hostEntity = hostDao.get(hostid);
		if(hostEntity==null) {
			throw new APIException(hostid+":don't find the host");
		}
		return hostEntity.getCluster().getArea().getSite().getId();
    }

	/**
	 * 让主机的某个事件使能
	 * @param siteId
	 * @param metric
	 * @param hostIds
	 * @return
	 * @throws APIException 
	 */
	public RespJson enableEvent(String siteId, String metric,
			ArrayList<String> hostIds) throws APIException {
		// The relate-id array is built before the metric lookup, so an unknown metric still costs
		// a full host list load before the APIException.
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", getRelateIds(siteId,hostIds));
		// Turns the caller's metric key into the remote metric name for object type "host". A null
		// result stops the method before any HTTP call is made.
		String relateMetric = definitionMetricCache.getMetric("host",metric);
		if(relateMetric==null) {
			throw new APIException(metric+":don't find the metric");
		}
		String urlPattern = "/{0}/hosts/event/{1}/enable";
		String url = MessageFormat.format(urlPattern,"v1",relateMetric);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("MonitorHostConfigService:enableEvent fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * 让主机的某个事件失能
	 * @param siteId
	 * @param metric
	 * @param hostIds
	 * @return
	 * @throws APIException 
	 */
	public RespJson disableEvent(String siteId, String metric,
			ArrayList<String> hostIds) throws APIException {
		// Mirrors enableEvent, but the path ends in "/disable".
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", getRelateIds(siteId,hostIds));
		String relateMetric = definitionMetricCache.getMetric("host",metric);
		if(relateMetric==null) {
			throw new APIException(metric+":don't find the metric");
		}
		String urlPattern = "/{0}/hosts/event/{1}/disable";
		String url = MessageFormat.format(urlPattern,"v1",relateMetric);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("MonitorHostConfigService:disableEvent fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * 让使能主机的某个事件的级别使能
	 * @param siteId
	 * @param metric
	 * @param level
	 * @param hostIds
	 * @return
	 * @throws APIException 
	 */
	public RespJson enableEventLevel(String siteId, String metric,
			String level, ArrayList<String> hostIds) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", getRelateIds(siteId,hostIds));
		// The level goes in the body next to the host names, not in the URL. The remote side
		// therefore switches just that level of the event.
		paramJson.put("level", level);
		
		String relateMetric = definitionMetricCache.getMetric("host",metric);
		if(relateMetric==null) {
			throw new APIException(metric+":don't find the metric");
		}
		String urlPattern = "/{0}/hosts/level/{1}/enable";
		String url = MessageFormat.format(urlPattern,"v1",relateMetric);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("MonitorHostConfigService:enableEventLevel fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * 让使能主机的某个事件的级别失能
	 * @param siteId
	 * @param metric
	 * @param level
	 * @param hostIds
	 * @return
	 * @throws APIException 
	 */
	public RespJson disableEventLevel(String siteId, String metric,
			String level,ArrayList<String> hostIds) throws APIException {
		// Same body and lookup as enableEventLevel, but the path ends in "/disable".
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", getRelateIds(siteId,hostIds));
		paramJson.put("level", level);
		
		String relateMetric = definitionMetricCache.getMetric("host",metric);
		if(relateMetric==null) {
			throw new APIException(metric+":don't find the metric");
		}
		String urlPattern = "/{0}/hosts/level/{1}/disable";
		String url = MessageFormat.format(urlPattern,"v1",relateMetric);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("MonitorHostConfigService:disableEventLevel fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * 让使能主机的某个事件级别告警使能
	 * @param siteId
	 * @param metric
	 * @param level
	 * @param hostIds
	 * @return
	 * @throws APIException 
	 */
	public RespJson enableAlarm(String siteId, String metric, String level,
			ArrayList<String> hostIds) throws APIException {
		// Same body and lookup as the event-level methods, but the path is under "alarm", so this
		// switches alarming for the given level.
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", getRelateIds(siteId,hostIds));
		paramJson.put("level", level);
		
		String relateMetric = definitionMetricCache.getMetric("host",metric);
		if(relateMetric==null) {
			throw new APIException(metric+":don't find the metric");
		}
		String urlPattern = "/{0}/hosts/alarm/{1}/enable";
		String url = MessageFormat.format(urlPattern,"v1",relateMetric);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("MonitorHostConfigService:enableAlarm fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * 让使能主机的某个事件级别告警失能
	 * @param siteId
	 * @param metric
	 * @param level
	 * @param hostIds
	 * @return
	 * @throws APIException 
	 */
	public RespJson disableAlarm(String siteId, String metric, String level,
			ArrayList<String> hostIds) throws APIException {
		// Mirrors enableAlarm, but the path ends in "/disable".
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", getRelateIds(siteId,hostIds));
		paramJson.put("level", level);
		
		String relateMetric = definitionMetricCache.getMetric("host",metric);
		if(relateMetric==null) {
			throw new APIException(metric+":don't find the metric");
		}
		String urlPattern = "/{0}/hosts/alarm/{1}/disable";
		String url = MessageFormat.format(urlPattern,"v1",relateMetric);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("MonitorHostConfigService:disableAlarm  fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * 更新某个事件的时间配置
	 * @param siteId
	 * @param hosts
	 * @param metric
	 * @param level
	 * @param start
	 * @param end
	 * @return
	 * @throws APIException 
	 */
	public RespJson updateEvent(String siteId, ArrayList<String> hosts,
			String metric, String level, String start, String end) throws APIException {
		// start and end are passed through as strings without parsing or checks, together with the
		// level the time window applies to.
		JSONObject paramJson = new JSONObject();
		paramJson.put("level", level);
		paramJson.put("start", start);
		paramJson.put("end", end);
		paramJson.put("name", getRelateIds(siteId,hosts));
		String relateMetric = definitionMetricCache.getMetric("host",metric);
		if(relateMetric==null) {
			throw new APIException(metric+":don't find the metric");
		}
		// This path has no enable or disable suffix, so a PUT to "/v1/hosts/level/{metric}"
		// updates the level's settings rather than toggling it.
		String urlPattern = "/{0}/hosts/level/{1}";
		String url = MessageFormat.format(urlPattern,"v1",relateMetric);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("updateEvent fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * 更新metricClass的间隔时间
	 * @param siteId
	 * @param metricClass
	 * @param hostIds
	 * @param intervaltime
	 * @return
	 * @throws APIException 
	 */
	public RespJson updateMetricClassIntervalTime(String siteId,
			String metricClass, ArrayList<String> hostIds, int intervaltime) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", getRelateIds(siteId,hostIds));
		// Stored as a JSON number, because the parameter is an int. The metric class is used raw
		// in the URL, as in enableMetricClass.
		paramJson.put("interval_time", intervaltime);
		String urlPattern = "/{0}/hosts/{1}";
		String url = MessageFormat.format(urlPattern,"v1",metricClass);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_hs", url,paramJson.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("updateMetricClassIntervalTime fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return RespJsonFactory.buildOK();
	}

	/**
	 * Writes nothing when the host is unknown. Otherwise the logged object name is
	 * "hostName:metricClass", e.g. "h1:m".
	 */
	public void MetricClassOperatorLog(String operateModel, String operateAcion,
			String hostId, String metricClass) {
		HostEntity hostEntity = hostDao.get(hostId);
		if(hostEntity==null) {
			return;
		}
		String objName = hostEntity.getName()+":"+metricClass;
		saveOperateLog(operateModel, operateAcion, hostId, objName);
	}

	public void EventOperatorLog(String operateModel, String operateAcion,
			String hostId, String metric, String level) {
		HostEntity hostEntity = hostDao.get(hostId);
		if(hostEntity==null) {
			return;
		}
		String objName = hostEntity.getName()+":" + metric;
		// The level is appended only when it is non-null, so "h1:m" becomes "h1:m:2" for level "2"
		// and stays "h1:m" for a null level.
		if(level!=null) {
			objName = objName+":"+level;
		}
		saveOperateLog(operateModel, operateAcion, hostId, objName);
	}

	public RespJson listHostEvent(String hostId) throws APIException {
		JSONArray retJsonArray = new JSONArray();
		HostEntity hostEntity = hostDao.get(hostId);
		// A host with no relate id has nothing to query remotely, so an empty list is returned
		// without any HTTP call. An unknown host gets the same result.
		if(hostEntity==null||hostEntity.getRelateId()==null) {
			return RespJsonFactory.buildOK(retJsonArray);
		}
		String siteId = hostEntity.getCluster().getArea().getSite().getId();
		String hostRelateId = hostEntity.getRelateId();
		JSONArray eventConfigs = getHostEventFromHS(siteId,hostRelateId);
		List<DefinitionMetricEntity> dfMetrics = definitionMetricCache.listDfMetricFromCache();
		for(Object config : eventConfigs) {
			JSONObject eventObj = getEventShowObj(dfMetrics, (JSONObject)config);
			// getEventShowObj returns an empty object for metrics whose definition turns event
			// display off. These entries are dropped here.
			if(!eventObj.isEmpty()) {
				retJsonArray.add(eventObj);
			}
		}
		return RespJsonFactory.buildOK(retJsonArray);
	}

	public RespJson listHostMetricClass(String hostId) throws APIException {
		JSONArray retJsonArray = new JSONArray();
		HostEntity hostEntity = hostDao.get(hostId);
		if(hostEntity==null||hostEntity.getRelateId()==null) {
			return RespJsonFactory.buildOK(retJsonArray);
		}
		String siteId = hostEntity.getCluster().getArea().getSite().getId();
		String hostRelateId = hostEntity.getRelateId();
		JSONArray metricConfigs = getHostMetricClassFromHS(siteId,hostRelateId);
		// Unlike listHostEvent, every remote entry is added. An entry with no matching definition
		// keeps a null name and description.
		List<DefinitionMetricClassEntity> dfMetrics = definitionMetricClassCache.listDfMetricClassFromCache();
		for(Object config : metricConfigs) {
			retJsonArray.add(getMetricClassShowObject(dfMetrics, (JSONObject)config));
		}
		return RespJsonFactory.buildOK(retJsonArray);
	}

	public JSONObject getMetricClassShowObject(List<DefinitionMetricClassEntity> dfMetrics, JSONObject metricClass) {
		// All six keys are seeded with null first, so a null input returns the same key set with
		// no values.
		JSONObject mectricClassObj = new JSONObject();
		mectricClassObj.put("name", null);
		mectricClassObj.put("description", null);
		mectricClassObj.put("metric_class", null);
		mectricClassObj.put("interval_time", null);
		mectricClassObj.put("enable", null);
		mectricClassObj.put("history", null);
		if(metricClass==null) {
			return mectricClassObj;
		}
		
		mectricClassObj.put("metric_class", metricClass.getString("metric_class"));
		// interval_time is read as a string here, although updateMetricClassIntervalTime sends it
		// as a number.
		mectricClassObj.put("interval_time", metricClass.getString("interval_time"));
		mectricClassObj.put("enable", metricClass.getBoolean("enable"));
		mectricClassObj.put("history", metricClass.getBoolean("history"));
		if(dfMetrics!=null) {
			for(DefinitionMetricClassEntity definitionMetricClass :dfMetrics) {
	    		// The first definition whose metric class equals the remote metric_class wins. The
	    		// loop stops there, so later duplicates are ignored.
	    		if(mectricClassObj.getString("metric_class").equals(definitionMetricClass.getMetricClass())) {
	    			mectricClassObj.put("name", definitionMetricClass.getName());
	    			mectricClassObj.put("description", definitionMetricClass.getDescription());
	    			break;
	    		}
	    	}
		}
		return mectricClassObj;
	}

	public JSONObject getEventShowObj(List<DefinitionMetricEntity> dfMetrics, JSONObject event) {
    	// Remote field names are renamed for display: level becomes event_level, enable becomes
    	// event_enable, and counter becomes event_counter.
    	JSONObject eventObj = new JSONObject();
    	eventObj.put("relate_metric", event.getString("metric"));
    	eventObj.put("start", event.getString("start"));
    	eventObj.put("end", event.getString("end"));
    	eventObj.put("event_level", event.getString("level"));
    	eventObj.put("event_enable", event.getBoolean("enable"));
    	eventObj.put("alarm_enable", event.getBoolean("alarm_enable"));
    	eventObj.put("event_counter", event.getInteger("counter"));
    	eventObj.put("event",event.getBoolean("event"));
		// Only the first definition with the same metric is used. If none matches, the object
		// keeps just the copied raw fields, with no names added.
		for(DefinitionMetricEntity definitionMetricEntity :dfMetrics) {
    		if(!definitionMetricEntity.getMetric().equals(event.getString("metric"))) {
    			continue;
    		}
    		if(!definitionMetricEntity.isEventShowEnabled()) {
    			// An empty object tells listHostEvent to leave this event out.
    			return new JSONObject();
    		}
    		eventObj.put("metric", definitionMetricEntity.getName());
    		String metricName = definitionMetricEntity.getDescription();
    		eventObj.put("metric_name", metricName);
    		// MonitorCommonMap turns the raw level code into its display name.
    		String levelName = MonitorCommonMap.getLevelName(event.getString("level"));
    		eventObj.put("level_name", levelName);
    		// With description D and level name L, event_name is "D:L类" and event_description is
    		// "D的L等级".
    		String eventName = metricName + ":" + levelName +"类";
    		eventObj.put("event_name", eventName);
    		String eventDescription = metricName + "的" + levelName +"等级";
    		eventObj.put("event_description", eventDescription);
    		break;
    	}
		return eventObj;
	}
	
	private JSONArray getHostEventFromHS(String siteId, String hostRelateId) throws APIException {
		// The host's relate id, not its local id, goes in the path, and the query limits the
		// result to host objects.
		String urlPattern = "/{0}/event/{1}?metric_object_type=host";
		String url = MessageFormat.format(urlPattern,"v1",hostRelateId);
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs", url);
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("getHostEventFromHS fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		JSONObject datas = (JSONObject)httpRespJson.getData();
		// An empty data object yields an empty array. Otherwise the "event_configs" array is
		// returned as the remote side sent it.
		if(datas.isEmpty()) {
			return new JSONArray();
		}
		return datas.getJSONArray("event_configs");
	}
	
	/**
	 * Same flow as getHostEventFromHS, but for "/v1/metricclass/{relateId}", reading the
	 * "metric_configs" array.
	 */
	private JSONArray getHostMetricClassFromHS(String siteId, String hostRelateId) throws APIException {
		String urlPattern = "/{0}/metricclass/{1}?metric_object_type=host";
		String url = MessageFormat.format(urlPattern,"v1",hostRelateId);
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs", url);
		if(!isHttp2XX(httpRespJson.getStatus())) {
			logger.error("getHostMetricClassFromHS fail:"+httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		JSONObject datas = (JSONObject)httpRespJson.getData();
		if(datas.isEmpty()) {
			return new JSONArray();
		}
		return datas.getJSONArray("metric_configs");
	}

	/**
	 * Loads every host once, then scans that list linearly for each requested id. Null ids are
	 * skipped. Ids not found are logged and left out, so the result can be shorter than the input.
	 * Output order follows hostIds, and duplicate ids produce duplicate entries. For ["h1", null,
	 * "hx"] with only h1 stored, the result is [relateId of h1] and one warning for hx.
	 */
	private JSONArray getRelateIds(String siteId, ArrayList<String> hostIds) {
		JSONArray hostRelateIds = new JSONArray();
		List<HostEntity> hostEntities = hostDao.list(null);
		for(String hostid : hostIds) {
			if(hostid==null) {
				continue;
			}
			boolean find = false;
			for(HostEntity host : hostEntities) {
				if(host.getId().equals(hostid)) {
					// The host's relate id is added as is, so a stored host that has no relate id
					// adds a null entry.
					hostRelateIds.add(host.getRelateId());
					find = true;
					break;
				}
			}
			if(!find) {
				logger.warn(hostid+":don't find the hostrelateid from db");
			}
		}
		return hostRelateIds;
	}
	
	/**
	 * Only 200 and 201 count as success. Other 2xx codes such as 204 are treated as failures by
	 * every caller.
	 */
	private boolean isHttp2XX(int status) {
		if(status==200||status==201) {
			return true;
		}
		return false;
	}
}
