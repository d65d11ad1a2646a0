/*
 * Reads and changes monitoring settings for the units of sub-services by calling a per-site remote
 * interface addressed as "interface_type_hs". Read paths resolve a sub-service to its site and
 * list the relate ids of its units. They fetch the metric-class or event configs of the first unit
 * and shape each entry through MonitorHostConfigService against cached metric definitions. Write
 * paths take the site from the first sub-service id, gather unit relate ids across all given ids
 * into a "name" array, and send one PUT. A status other than 200 or 201 is logged and rethrown as
 * APIException.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.cache.DefinitionMetricClassCache;
import com.jalderia.upm.dao.DefinitionMetricClassDao;
import com.jalderia.upm.entity.DefinitionMetricClassEntity;
import com.jalderia.upm.entity.DefinitionMetricEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * Spring singleton service; subServDao, servDao, unitDao, definitionMetricCache, logger and the
 * sendHttp and saveOperateLog helpers are not declared here, so they come from BaseService.
 */
@Service
public class MonitorSubServConfigService extends BaseService{
	
	/**
	 * Supplies the metric-class definitions that are passed with each raw entry when building
	 * display objects.
	 */
	@Resource
	private DefinitionMetricClassCache definitionMetricClassCache;
	@Resource
	private DefinitionMetricClassDao definitionMetricClassDao;
	/**
	 * Turns raw remote metric-class and event entries into display objects for both read paths.
	 */
	@Resource
	private MonitorHostConfigService monitorHostConfigService;
	/**
	 * Supplies the container-level entries that are placed ahead of unit entries in the combined
	 * lists.
	 */
	@Resource 
	private MonitorContainerConfigService monitorContainerConfigService;
	
	/**
	 * Combines the container events and the unit events of one sub-service into a single OK
	 * response, containers first. A missing sub-service adds no unit entries, but the container
	 * part is still requested.
	 */
	public RespJson listEvent(String subservId) throws APIException {
		JSONArray retJsonArray = new JSONArray();
		
		JSONArray containers = monitorContainerConfigService.listContainersEvent(subservId);
		retJsonArray.addAll(containers);
		
		JSONArray units = listUnitEvent(subservId);
		retJsonArray.addAll(units);
		
		return  RespJsonFactory.buildOK(retJsonArray);
	}
	
	/**
	 * Returns the ids of sub-services under servId whose definition sub-service name matches type,
	 * straight from the DAO with no filtering here.
	 */
	public List<String> listSubServ(String servId,String type){
		return subServDao.listIdByServIdAndDfSubServName(servId, type);
	}
	
	/**
	 * Same combination as listEvent but for metric classes: container entries first, then unit
	 * entries, wrapped in an OK response.
	 */
	public RespJson listMetricClass(String subservId) throws APIException {
		JSONArray retJsonArray = new JSONArray();
		
		JSONArray containers = monitorContainerConfigService.listContainersMetricClass(subservId);
		retJsonArray.addAll(containers);
		
		JSONArray units = listUnitMetricClass(subservId);
		retJsonArray.addAll(units);
		
		return  RespJsonFactory.buildOK(retJsonArray);
	}
	
	/**
	 * Returns an empty array when the sub-service does not exist or has no units; a remote failure
	 * propagates as APIException.
	 */
	public JSONArray listUnitMetricClass(String subservId) throws APIException {
		JSONArray retJsonArray = new JSONArray();
		SubServEntity subServEntity =  subServDao.get(subservId);	
		if(subServEntity == null)
			return retJsonArray;
			
				
		// Walks service, order, area, site; a null link anywhere in this chain throws
		// NullPointerException instead of returning empty.
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		// Only the first unit's relate id is queried below, so its config stands for every unit of
		// the sub-service. This matches the write methods, which apply one setting to all units at
		// once.
		JSONArray units = getRelateIdBySubServId(subservId);
		if(units.isEmpty())
			return retJsonArray;
		
		JSONArray metricClassEntity = getUnitMetricClassFromHS(siteId,(String)units.get(0));
		
		// Definitions are read once per call and reused for every entry in the loop.
		List<DefinitionMetricClassEntity> dfMetrics = definitionMetricClassCache.listDfMetricClassFromCache();
		
		// Each element is cast to JSONObject, so the remote array must hold objects only; order of
		// the remote entries is kept.
		for(Object obj :metricClassEntity){
			retJsonArray.add(monitorHostConfigService.getMetricClassShowObject(dfMetrics,(JSONObject)obj));
		}
		return retJsonArray;
	}
	
	
	/**
	 * Same lookup chain as listUnitMetricClass but for event configs. Missing sub-service or no
	 * units gives an empty array.
	 */
	public JSONArray listUnitEvent(String subservId) throws APIException {
		JSONArray retJsonArray = new JSONArray();
		SubServEntity subServEntity =  subServDao.get(subservId);	
		if(subServEntity == null)
			return retJsonArray;
				
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		// Holds unit relate ids despite its name, from the same lookup used for metric classes.
		JSONArray containers = getRelateIdBySubServId(subservId);
		if(containers.isEmpty())
			return retJsonArray;
		
		JSONArray eventConfigs = getUnitEventFromHS(siteId,(String)containers.get(0));
		
		List<DefinitionMetricEntity> dfMetrics = definitionMetricCache.listDfMetricFromCache();
		for(Object obj:eventConfigs){
			
			JSONObject eventObj = monitorHostConfigService.getEventShowObj(dfMetrics,(JSONObject)obj);
			// Entries for which getEventShowObj returns an empty object are dropped, so the result
			// can be shorter than the remote list.
			if(!eventObj.isEmpty()){
				retJsonArray.add(eventObj);	
			}
		}
		
		return retJsonArray;
	}
	
	/**
	 * Precondition: subservIds has at least one element, since get(0) is read first; the site
	 * comes from that id alone, so all ids must belong to the same site. A missing first
	 * sub-service returns a 410 response rather than throwing.
	 */
	public RespJson enableMetricClassBySubServ(List<String> subservIds,String metricClass) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		// Relate ids of every unit of every given sub-service; with no units the request is still
		// sent with an empty "name" array.
		JSONArray units = getUnitsRelateId(subservIds);
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		
		// Example: metricClass "cpu" gives "/v1/units/cpu/enable" with body {"name":["r1","r2"]};
		// metricClass is inserted verbatim, not URL-encoded.
		String urlPattern = "/{0}/units/{1}/enable";
		String url = MessageFormat.format(urlPattern,
				"v1", metricClass);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		// Any status other than 200 or 201, including other 2xx codes, is logged with the full
		// response and turned into APIException carrying the remote message.
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":enableMetricClassBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	/**
	 * Mirror of enableMetricClassBySubServ; only the "/disable" path suffix differs, with the same
	 * precondition on a non-empty id list.
	 */
	public RespJson disableMetricClassBySubServ(List<String> subservIds,String metricClass) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		JSONArray units = getUnitsRelateId(subservIds);
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		
		String urlPattern = "/{0}/units/{1}/disable";
		String url = MessageFormat.format(urlPattern,
				"v1", metricClass);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":diableMetricClassBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	/**
	 * Sets the collection interval of a metric class on all units with a PUT to
	 * "/v1/units/{metricClass}". intervalTime is sent as given with no range check here, for
	 * example {"name":[...],"interval_time":60}.
	 */
	public RespJson updateMetricClassTimeIntervalBySubServ(List<String> subservIds,String metricClass,int intervalTime) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		JSONArray units = getUnitsRelateId(subservIds);
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		paramJson.put("interval_time", intervalTime);
		
		String urlPattern = "/{0}/units/{1}";
		String url = MessageFormat.format(urlPattern,
				"v1", metricClass);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":updateMetricClassTimeIntervalBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	
	/**
	 * Event variant: the caller's metric is first mapped through
	 * definitionMetricCache.getMetric(metricType, metric), and the mapped name, not the input,
	 * goes into the path.
	 */
	public RespJson enableEventBySubServ(List<String> subservIds,String metric,String metricType) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		JSONArray units = getUnitsRelateId(subservIds);
		
		String relateMetric = definitionMetricCache.getMetric(metricType, metric);
		// An unknown metric throws "metric:don't find the metric" before any request is made. A
		// missing sub-service returns 410 instead, so callers must handle both forms.
		if(relateMetric == null)
			throw new APIException(new StringBuilder().append(metric).append(":").append("don't find the metric").toString());
		
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		
		String urlPattern = "/{0}/units/event/{1}/enable";
		String url = MessageFormat.format(urlPattern,
				"v1", relateMetric);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":enablecEventBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	/**
	 * Mirror of enableEventBySubServ with a "/disable" suffix; same metric lookup and failure
	 * handling.
	 */
	public RespJson disableEventBySubServ(List<String> subservIds,String metric,String metricType) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		JSONArray units = getUnitsRelateId(subservIds);
		
		String relateMetric = definitionMetricCache.getMetric(metricType, metric);
		if(relateMetric == null)
			throw new APIException(new StringBuilder().append(metric).append(":").append("don't find the metric").toString());
		
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		
		String urlPattern = "/{0}/units/event/{1}/disable";
		String url = MessageFormat.format(urlPattern,
				"v1", relateMetric);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":disablecEventBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	/**
	 * Disables one level of an event: the level string travels in the body next to "name", and the
	 * mapped metric goes into "/v1/units/level/{metric}/disable".
	 */
	public RespJson disableEventLevelBySubServ(List<String> subservIds,String metric,String level,String metricType) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		JSONArray units = getUnitsRelateId(subservIds);
		
		String relateMetric = definitionMetricCache.getMetric(metricType, metric);
		if(relateMetric == null)
			throw new APIException(new StringBuilder().append(metric).append(":").append("don't find the metric").toString());
		
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		paramJson.put("level", level);
		
		String urlPattern = "/{0}/units/level/{1}/disable";
		String url = MessageFormat.format(urlPattern,
				"v1", relateMetric);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":disableEventLevelBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	/**
	 * Counterpart of disableEventLevelBySubServ with the same body and an "/enable" suffix.
	 */
	public RespJson enableEventLevelBySubServ(List<String> subservIds,String metric,String level,String metricType) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		JSONArray units = getUnitsRelateId(subservIds);
		
		String relateMetric = definitionMetricCache.getMetric(metricType, metric);
		if(relateMetric == null)
			throw new APIException(new StringBuilder().append(metric).append(":").append("don't find the metric").toString());
		
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		paramJson.put("level", level);
		
		String urlPattern = "/{0}/units/level/{1}/enable";
		String url = MessageFormat.format(urlPattern,
				"v1", relateMetric);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":eableEventLevelBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	/**
	 * Alarm variant under "/v1/units/alarm/{metric}/disable"; the level is sent in the body, so
	 * the switch applies per level.
	 */
	public RespJson disableAlarmBySubServ(List<String> subservIds,String metric,String level,String metricType) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		JSONArray units = getUnitsRelateId(subservIds);
		
		String relateMetric = definitionMetricCache.getMetric(metricType, metric);
		if(relateMetric == null)
			throw new APIException(new StringBuilder().append(metric).append(":").append("don't find the metric").toString());
		
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		paramJson.put("level", level);
		
		String urlPattern = "/{0}/units/alarm/{1}/disable";
		String url = MessageFormat.format(urlPattern,
				"v1", relateMetric);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":disableAlarmBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	/**
	 * Counterpart of disableAlarmBySubServ with an "/enable" suffix and the same body.
	 */
	public RespJson enableAlarmBySubServ(List<String> subservIds,String metric,String level,String metricType) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		JSONArray units = getUnitsRelateId(subservIds);
		
		String relateMetric = definitionMetricCache.getMetric(metricType, metric);
		if(relateMetric == null)
			throw new APIException(new StringBuilder().append(metric).append(":").append("don't find the metric").toString());
		
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		paramJson.put("level", level);
		
		String urlPattern = "/{0}/units/alarm/{1}/enable";
		String url = MessageFormat.format(urlPattern,
				"v1", relateMetric);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":enableAlarmBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	/**
	 * Updates a level's bounds with a PUT to "/v1/units/level/{metric}" with no suffix. start and
	 * end are passed as strings unchanged, so any parsing or ordering check is left to the remote
	 * side.
	 */
	public RespJson updateEventLevelBySubServ(List<String> subservIds,String metric,String level,String start,String end,String metricType) throws APIException{
		SubServEntity subServEntity =  subServDao.get(subservIds.get(0));	
		if(subServEntity == null)
			return RespJsonFactory.build(410, "该子服务不存在");
		
		String siteId = subServEntity.getServ().getOrder().getArea().getSite().getId();
		
		JSONArray units = getUnitsRelateId(subservIds); 
		
		String relateMetric = definitionMetricCache.getMetric(metricType, metric);
		if(relateMetric == null)
			throw new APIException(new StringBuilder().append(metric).append(":").append("don't find the metric").toString());
		
		JSONObject paramJson = new JSONObject();
		paramJson.put("name", units);
		paramJson.put("level", level);
		paramJson.put("start", start);
		paramJson.put("end", end);
		
		String urlPattern = "/{0}/units/level/{1}";
		String url = MessageFormat.format(urlPattern,
				"v1",relateMetric);
		
		RespJson httpRespJson = sendHttpPut(siteId,
				"interface_type_hs", url, paramJson.toJSONString());
		
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error(new StringBuilder()
				.append(MonitorSubServConfigService.class.getSimpleName())
				.append(":updateEventLevelBySubServ fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		
		return  RespJsonFactory.buildOK();
	}
	
	
	
	/**
	 * Records an operate log named "servName:subServType:metricClass", for example "shop:db:cpu".
	 * If the service id is unknown nothing is logged and no error is raised.
	 */
	public void  MetricClassOperatorLog(String operateModel,String operateAcion,String servId,String subServType,String metricClass){
		ServEntity servEntity = servDao.get(servId);
		if(servEntity == null) 
			return;
		String objName = new StringBuilder().append(servEntity.getServName()).append(":").append(subServType).append(":").append(metricClass).toString();
		
		saveOperateLog(operateModel, operateAcion, servId, objName);
	}
	
	/**
	 * Same as MetricClassOperatorLog with the metric in the name; a non-null level is appended,
	 * for example "shop:db:load:critical", and a null level leaves it off.
	 */
	public void  EventOperatorLog(String operateModel,String operateAcion,String servId,String subServType,String metric,String level){
		ServEntity servEntity = servDao.get(servId);
		if(servEntity == null) 
			return;
		String objName = new StringBuilder().append(servEntity.getServName()).append(":").append(subServType).append(":").append(metric).toString();
		
		if(level != null)
			objName = new StringBuilder().append(objName).append(":").append(level).toString();
		
		saveOperateLog(operateModel, operateAcion, servId, objName);
	}
	
	/**
	 * GETs the metric-class config of one unit. Example: unitId "r1" gives
	 * "/v1/metricclass/r1?metric_object_type=unit". A 200 or 201 status with empty data yields an
	 * empty array; otherwise the "metric_configs" array is returned.
	 */
	private JSONArray getUnitMetricClassFromHS(String siteId,String unitId) throws APIException{
		String urlPattern = "/{0}/metricclass/{1}?metric_object_type=unit";
		String url = MessageFormat.format(urlPattern,
				"v1",unitId);
		
		RespJson httpRespJson = sendHttpGet(siteId, 
				"interface_type_hs",url);
		
		if(isHttp2XX(httpRespJson.getStatus()) != true){
			logger.error(new StringBuilder()
				.append("getUnitMetricClassFromHS fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());	
		}
		
		// The cast requires the response data to be a JSON object; empty data is treated as no
		// configs, not as an error.
		JSONObject datas = (JSONObject)httpRespJson.getData();
		if(datas.isEmpty())
			return new JSONArray();
			
		return datas.getJSONArray("metric_configs");
	}
	
	/**
	 * Event counterpart of getUnitMetricClassFromHS. It reads "event_configs" from
	 * "/v1/event/{unitId}?metric_object_type=unit", with the same empty-data and failure rules.
	 */
	private JSONArray getUnitEventFromHS(String siteId,String unitId) throws APIException{	
		String urlPattern = "/{0}/event/{1}?metric_object_type=unit";
		String url = MessageFormat.format(urlPattern,
				"v1",unitId);
		
		RespJson httpRespJson = sendHttpGet(siteId, 
				"interface_type_hs",url);
		
		if(isHttp2XX(httpRespJson.getStatus()) != true){
			logger.error(new StringBuilder()
				.append("getContainersEventFromHS fail:")
				.append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());	
		}
		
		JSONObject datas = (JSONObject)httpRespJson.getData();
		if(datas.isEmpty())
			return new JSONArray();
		
		return datas.getJSONArray("event_configs");
	}
	
	
	/**
	 * Only 200 and 201 count as success; 202 or 204 are treated as failures by every caller.
	 */
	private boolean isHttp2XX(int status){
		if(status == 200 || status == 201)
			return true;
		else
			return false;		
	}
	
	/**
	 * Concatenates relate ids across sub-services in input order. Duplicates are kept, and an
	 * empty input list gives an empty array.
	 */
	private JSONArray getUnitsRelateId(List<String> subservIds){
		JSONArray ret = new JSONArray();
		
		for(String subservId : subservIds){
			ret.addAll(getRelateIdBySubServId(subservId));
		}
		return ret;
	}
	
	/**
	 * One entry per unit of the sub-service, in DAO order; an id with no units yields an empty
	 * array, which the read paths treat as nothing to show.
	 */
	private JSONArray getRelateIdBySubServId(String id){
		JSONArray ret = new JSONArray();
		List<UnitEntity> unitEntities = unitDao.listBySubServId(id);
		for(UnitEntity unitEntity :unitEntities){
			ret.add(unitEntity.getRelateId());
		}
		return ret;
	}
}
