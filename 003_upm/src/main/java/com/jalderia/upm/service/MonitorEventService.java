/*
 * Imports unsent monitoring events from a site, stores each new one as a MonitorEventEntity
 * enriched with host, cluster, area, site and unit data, and reports processed ids back to that
 * site. It also serves stored events as display rows. handleTask drives the import:
 * getRawFromHorus fetches, buildEntityByObj resolves each event against the host list and the unit
 * tables, saveToDB persists, and sendDisposedToHorus acknowledges in batches. getShowEvent reads
 * stored events back and joins them in memory with clusters, services and hosts by id.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dao.DefinitionMetricTypeDao;
import com.jalderia.upm.dao.MonitorEventDao;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.MonitorEventEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorEventService extends BaseService {
	@Resource
	MonitorEventDao monitorEventDao;
	
	@Resource
	DefinitionMetricTypeDao definitionMetricTypeDao;

	/**
	 * Every processed event id is queued for acknowledgement, whether it was already stored, could
	 * not be built or failed to save. If an exception escapes inside the loop, the pending ids are
	 * not sent, because the catch only logs. Stored events and hosts are loaded once before the
	 * loop and scanned linearly for each event.
	 */
	public void handleTask(String siteId) {
		try {
			List<String> sender = new ArrayList<String>();
			JSONArray events = getRawFromHorus(siteId);
			if(events==null || events.isEmpty()){
				return;
			}

			List<MonitorEventEntity> monitorEventEntitys = this.monitorEventDao.list(null);
			List<HostEntity> hostEntities = hostDao.list(null);
			for (int index = 0; index < events.size(); index ++) {
				JSONObject event = (JSONObject)events.get(index);
				if (monitorEventEntitys != null) {
					boolean exist=false;
					for (MonitorEventEntity monitorEventEntity : monitorEventEntitys) {
						if (monitorEventEntity.getId().equals(event.getString("id"))) {
							sender.add(event.getString("id"));	
							exist=true;
							break;
						}
					}
					if(exist){
						continue;
					}
				}
				
				MonitorEventEntity monitorEventEntity = buildEntityByObj(event, hostEntities);
				if(monitorEventEntity==null){
					logger.warn(event.getString("id") + " buildEntityByObj fail.");
					sender.add(event.getString("id"));	
					continue;
				}
				if (saveToDB(monitorEventEntity)) {
					sender.add(event.getString("id"));	
				}
				else {
					logger.warn(event.getString("id")+":monitorEventEntity"+" sateToDb fail");
					sender.add(event.getString("id"));	
				}
				// The size check runs only after a build-and-save attempt, so ids from stored or
				// unbuildable events can push the list past five before a flush. With 12 new
				// events that all build, PUTs go out after the 5th and 10th, and the last 2 are
				// sent after the loop.
				if (sender.size() >= 5) {
					sendDisposedToHorus(siteId, sender);
					sender.clear();
				}
			}
			if (!sender.isEmpty()) {
				sendDisposedToHorus(siteId, sender);
	 		}
		} catch (Exception e) {
			logger.error("MonitorEventService:handle " + " fail:" + e);
		}
	}
	
	/**
	 * An event with no matching service is dropped unless its obj type is "host", and a host event
	 * is dropped when no host has its host relate id. The cluster name is filled when a cluster
	 * matches, otherwise it stays null. Exceptions are wrapped in an APIException.
	 */
	public RespJson getShowEvent(Map<String,Object> paramMap) throws APIException {
		try{
			JSONArray ret=new JSONArray();
			List<MonitorEventEntity> eventEntities=monitorEventDao.listEvent(paramMap);
			if(eventEntities==null){
				return RespJsonFactory.buildOK(ret);
			}
			List<ClusterEntity> clusters=clusterDao.listWithoutAssociation();
			List<ServEntity> servs=servDao.listWithoutAssociation();
			List<HostEntity> hosts=hostDao.listWithoutAssociation();
			for(MonitorEventEntity eventEntity:eventEntities){
				JSONObject object= new JSONObject();
				object.put("name", eventEntity.getMetric());
				object.put("value", eventEntity.getValue());
				object.put("level", eventEntity.getLevel());
				object.put("create_time", eventEntity.getCreateTimestamp());
				object.put("owner", eventEntity.getOwner());
				boolean servFind=false;
				object.put("serv_name", null);
				if(servs!=null && eventEntity.getServId()!=null){
					for(ServEntity serv:servs){
						if(serv.getId().equals(eventEntity.getServId())){
						    object.put("serv_name", serv.getServName());
							servFind=true;
							break;
						}
					}
				}
				if(!servFind && !eventEntity.getObjType().equals("host")){
					continue;
				}
				boolean hostFind=false;
				object.put("host_name", null);
				if(hosts!=null){
					for(HostEntity host:hosts){
						if(host.getRelateId()==null){
							continue;
						}
						if(host.getRelateId().equals(eventEntity.getHostRelateId())){
						    object.put("host_name", host.getName());
						    hostFind=true;
							break;
						}
					}
				}
				if(!hostFind && eventEntity.getObjType().equals("host")){
					continue;
				}
				object.put("cluster_name", null);
				if(clusters!=null){
					for(ClusterEntity cluster:clusters){
						if(cluster.getId().equals(eventEntity.getClusterId())){
						    object.put("cluster_name",cluster.getName());
							break;
						}
					}
				}
				ret.add(object);
			}
			return RespJsonFactory.buildOK(ret);		
		}catch(Exception e){
			logger.error("getShowEvent fail:",e);
			throw new APIException("getShowEvent fail:"+e.getMessage());
		}
	}

	/**
	 * Turns a save exception into false, so handleTask can log the failure and still acknowledge
	 * the event.
	 */
	private Boolean saveToDB(MonitorEventEntity eventEntity) {
		try{
			monitorEventDao.save(eventEntity);
			return true;
		}catch(Exception e){
			logger.error("monitorEventDao.save "+" fail:"+e);
			return false;
		}
	}
	
	/**
	 * Returns null, which handleTask logs and acknowledges, when the host list is null, when no
	 * host's relate id equals obj_host_name, or, for a non-host object, when no unit is found.
	 */
	private MonitorEventEntity buildEntityByObj(JSONObject obj, List<HostEntity> hostEntities) {
		MonitorEventEntity monitorEventEntity = new MonitorEventEntity();
		monitorEventEntity.setId(obj.getString("id"));
		monitorEventEntity.setLevel(obj.getString("level"));
		monitorEventEntity.setValue(obj.getString("value"));
		monitorEventEntity.setMetric(obj.getString("metric"));
		monitorEventEntity.setSend(false);
		monitorEventEntity.setAlarm(obj.getBoolean("alarm"));
	
		// createstamp is in seconds and Date takes milliseconds, so 1500 becomes 1500000. A
		// missing createstamp throws on unboxing, which ends handleTask's loop through its catch.
		Long timpstamp=obj.getLong("createstamp");
		Date data=new Date(timpstamp * 1000);
		monitorEventEntity.setCreateTimestamp(data);	

		String hostRelateId=obj.getString("obj_host_name");
		monitorEventEntity.setHostRelateId(hostRelateId);
		if (hostEntities != null) {
			boolean find=false;
			for (HostEntity hostEntity : hostEntities) {
				if (hostEntity.getRelateId()==null) {
					continue;
				}
				if (hostEntity.getRelateId().equals(hostRelateId)) {
					monitorEventEntity.setClusterId(hostEntity.getCluster().getId());
					monitorEventEntity.setAreaId(hostEntity.getCluster().getArea().getId());
					monitorEventEntity.setSiteId(hostEntity.getCluster().getArea().getSite().getId());
					monitorEventEntity.setOwner(hostEntity.getCreateUserLoginName());
				    find=true;
				    break;
				}
			}
			if(!find){
				logger.warn(obj.getString("id")+": don't find the host by hostRelateId:"+hostRelateId);
				return null;
			}

			String objConainterName = obj.getString("obj_container_name");
			String objName = obj.getString("obj_name");
			String objType=obj.getString("obj_type");
			monitorEventEntity.setObj(objName);
			switch(objType){
			        // A host event keeps obj_type as its type, takes its owner from the host and
			        // needs no unit.
			        case "host":{
			                monitorEventEntity.setObjType(objType);
					return monitorEventEntity;
			        }
			}
			
			UnitEntity unitEntity = null;
			// A container event is resolved by the container's relate name; any other type is
			// resolved by obj_name as a unit relate id.
			if(objType.equals("container")){
				unitEntity = unitDao.getByRelateName(objConainterName);
			}else{
				unitEntity = unitDao.getByRelateId(objName);
			}
			if(unitEntity==null){
				logger.warn(obj.getString("id")+":"+objConainterName+" or "+objName+":"+"dont't find unitEntity");
				return null;
			}
			// For a unit event, the stored type is the definition sub-service name rather than
			// obj_type, and the order owner replaces the host's owner.
			String servType=unitEntity.getSubServ().getSubOrder().getDefinitionSubServ().getName();
			monitorEventEntity.setObjType(servType);
			String owner=unitEntity.getSubServ().getServ().getOrder().getOwner();
			monitorEventEntity.setOwner(owner);
			monitorEventEntity.setServId(unitEntity.getSubServ().getServ().getId());

			String businessSubSystemId=unitEntity.getSubServ().getServ().getOrder().getBusinessSubSystem().getId();
			monitorEventEntity.setSubSystemId(businessSubSystemId);

			String businessSystemId=unitEntity.getSubServ().getServ().getOrder().getBusinessSubSystem().getBusinessSystem().getId();
			monitorEventEntity.setSystemId(businessSystemId);		
		} else {
			logger.warn(obj.getString("id")+": hostEntities is null");
			return null;
		}
		return monitorEventEntity;
	}

	private JSONArray getRawFromHorus(String siteId) {
		// MessageFormat puts "v1" in place of {0}, giving /v1/events?send=false. A non-200 reply
		// yields null, which handleTask treats like an empty list.
		String urlPattern = "/{0}/events?send=false";
		String url = MessageFormat.format(urlPattern, "v1");
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs", url);
		if (httpRespJson.getStatus() != 200) {
			logger.error("sendDgetRawFromHorus " + " fail:" + httpRespJson);
			return null;
		}
		
		return (JSONArray)httpRespJson.getData();
		
	}
	
	/**
	 * PUTs a body of the form {"event_id":[...]} to /v1/event. A failed reply is only logged, and
	 * the ids are not resent.
	 */
	private void sendDisposedToHorus(String siteId, List<String> event_id) {
		JSONObject ret=new JSONObject();
		ret.put("event_id", event_id);
		//将已处理的事件id作为body发送回horus
		String urlPa = "/{0}/event";
		String url = MessageFormat.format(urlPa, "v1");
		RespJson httpRespJson=sendHttpPut(siteId, "interface_type_hs",url,ret.toJSONString());
		if(!isHttp2XX(httpRespJson.getStatus())){
			logger.error("sendDisposedToHorus" + " fail:" + httpRespJson);
		}
	}
	
	/**
	 * Only 200 and 201 count as success, so 204, for instance, returns false.
	 */
	private boolean isHttp2XX(int status){
		if (status != 200 && status!=201) {
			return false;
		}
		return true;
	}
}
