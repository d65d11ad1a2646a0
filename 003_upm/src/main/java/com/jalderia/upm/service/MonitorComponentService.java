/*
 * Builds monitoring views of a site's hosts and containers by joining local database records
 * (hosts, services, sub-services, units) with JSON fetched over HTTP through the inherited
 * sendHttpGet, which is routed by site and by interface type ("interface_type_mgm" or
 * "interface_type_hs"). The host views list hosts from hostDao. They fetch the host list from mgm
 * and three component status maps from hs once per call, then merge them per host in
 * getShowHostObj. The container view reads one host's containers from mgm and matches them to
 * units by relate name. It adds owner, business system and a replication role that
 * getUnitTopologyRole derives from servService topologies. Remote failures surface as
 * APIException, and the public RespJson methods rewrap any exception with their own method name as
 * a message prefix.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorComponentService extends BaseService{
	/**
	 * Used only by getUnitTopologyRole to fetch topology JSON per service.
	 */
	@Resource
	private ServService servService;
	
	/**
	 * 从HS查询站点下的所有组件
	 */
	public RespJson getAllComponent(String stieId) throws APIException {
		// Any exception, checked or runtime, is logged and turned into an APIException whose
		// message starts with the method name.
		try {
			JSONArray ret = getAllComponentFromHS(stieId);
			return RespJsonFactory.buildOK(ret);
		} catch (Exception e) {
			logger.error("getAllComponent fail:", e);
			throw new APIException("getAllComponent fail:" + e.getMessage());
		}
	}
	
	/**
	 * Returns one JSON object per host keyed by the local host id, or an empty map when the DAO
	 * finds no hosts. Unlike getAllHostComponent, it does not wrap exceptions, so callers see the
	 * raw failure.
	 */
	public Map<String, JSONObject> getAllHostComponentBySite(String siteId) throws Exception {
		Map<String, JSONObject> ret = new HashMap<>();
		
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("siteId", siteId);
		List<HostEntity> hostEntities = hostDao.list(paramMap);
		if(hostEntities == null || hostEntities.isEmpty()) {
			return ret;
		}
		
		// With no site given, the site comes from the first host's cluster, area and site chain,
		// and all four remote queries below use only that site.
		if(siteId == null) {
			siteId = hostEntities.get(0).getCluster().getArea().getSite().getId();
		}
		// These four remote calls run once per request, so the loop below does only in-memory
		// lookups per host.
		JSONArray mghosts = getHostInfoFromMG(siteId);
		JSONObject plugins = getHostComponentStatusFromHS(siteId, "docker_plugin_status");
		JSONObject swarmagents = getHostComponentStatusFromHS(siteId, "swarm_agent_status");
		JSONObject dockers = getHostComponentStatusFromHS(siteId, "docker_status");

		for (HostEntity hostEntity : hostEntities) {
			// A host without a relate id cannot be matched to mgm records, so it stays "unknown".
			String hostStatus = "unknown";
			if(hostEntity.getRelateId() != null) {
				hostStatus = getHostStatus(hostEntity.getRelateId(), mghosts);
			}
			JSONObject object = getShowHostObj(plugins, swarmagents, dockers, hostEntity, hostStatus);
			ret.put(hostEntity.getId(), object);
		}
			
		return ret;
	}
	
	/**
	 * Same merge as getAllHostComponentBySite, but filtered also by clusterId, and it returns the
	 * objects as an array in DAO order, which is empty when no hosts match.
	 */
	public RespJson getAllHostComponent(String siteId, String clusterId) throws APIException {
		try {
			JSONArray ret = new JSONArray();
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("clusterId", clusterId);
			paramMap.put("siteId", siteId);
			List<HostEntity> hostEntities = hostDao.list(paramMap);
			if(hostEntities == null || hostEntities.isEmpty()) {
				return RespJsonFactory.buildOK(ret);
			}
			
			if(siteId == null) {
				siteId = hostEntities.get(0).getCluster().getArea().getSite().getId();
			}
			JSONArray mghosts = getHostInfoFromMG(siteId);
			JSONObject plugins = getHostComponentStatusFromHS(siteId, "docker_plugin_status");
			JSONObject swarmagents = getHostComponentStatusFromHS(siteId, "swarm_agent_status");
			JSONObject dockers = getHostComponentStatusFromHS(siteId, "docker_status");
	
			for (HostEntity hostEntity : hostEntities) {
				String hostStatus = "unknown";
				if(hostEntity.getRelateId() != null) {
					hostStatus = getHostStatus(hostEntity.getRelateId(), mghosts);
				}
				JSONObject object = getShowHostObj(plugins, swarmagents, dockers, hostEntity, hostStatus);
				ret.add(object);
			}
		
			return RespJsonFactory.buildOK(ret);
		} catch (Exception e) {
			logger.error("getAllHostComponent fail:", e);
			throw new APIException("getAllHostComponent fail:" + e.getMessage());
		}
	}

	/**
	 * Maps unit relate names to a role. First it gathers, without duplicates, the site services
	 * that own a upsql or upredis unit named like one of the containers. Then it fetches their
	 * topologies and reads the role from the layout matching the service definition code. The
	 * result is empty when the service list is null or nothing matches.
	 */
	private Map<String, String> getUnitTopologyRole(String siteId, JSONArray containers, List<UnitEntity> units) {
		Map<String, String> retMap = new HashMap<>();
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("siteId", siteId);
		List<ServEntity> servs = servDao.list(paramMap);
		if(servs == null) {
			return retMap;
		}
		List<ServEntity> filterServs = new ArrayList<>();
		for(Object tmp : containers) {
			JSONObject container = (JSONObject) tmp;
			for(UnitEntity unitEntity : units) {
				String subServType = unitEntity.getSubServ().getSubOrder().getDefinitionSubServ().getName();
				
				// 只处理与容器同名的第一个单元
				if(unitEntity != null && unitEntity.getRelateName() != null && unitEntity.getRelateName().equals(container.getString("name"))) {
					// Only the first unit whose relate name equals the container name decides; a
					// non-database unit ends the search for that container.
					if(!"upsql".equals(subServType) && !"upredis".equals(subServType)) {
						break;
					}
					
					for(ServEntity serv : servs) {
						if(unitEntity.getSubServ().getServ().getId().equals(serv.getId())) {
							// List.contains keeps a service from being queried twice when several
							// of its containers run on this host.
							if(!filterServs.contains(serv)) {
								filterServs.add(serv);
							}
							break;
						}
					}
					break;
				}
			}
		}
		
		// With no database service on this host, the topology request is skipped entirely.
		if(filterServs.size() == 0) {
			return retMap;
		}
		
		Map<String, JSONObject> servTopologys = servService.getTopology(filterServs);
		for(ServEntity servEntity : filterServs) {
			JSONObject servtopology = servTopologys.get(servEntity.getId());
			if(servtopology == null) {
				continue;
			}
			
			for(SubServEntity subServEntity : servEntity.getSubServs()) {
				String defitionServCode = subServEntity.getServ().getOrder().getDefinitionServ().getCode();
				if("upsql_upproxy_swm".equals(defitionServCode)) {
					JSONObject datanodeGroupInfo = servtopology.getJSONObject("datanode_group");
					if (datanodeGroupInfo == null) {
						continue;
					}
					
					// For upsql the path is datanode_group, then the sub-service relate id, then
					// the unit relate name, whose "type" becomes the role.
					JSONObject swmServInfo = datanodeGroupInfo.getJSONObject(subServEntity.getRelateId());
					if (swmServInfo == null) {
						continue;
					}
					
					for (UnitEntity unit : subServEntity.getUnits()) {
						JSONObject swmUnitInfo = swmServInfo.getJSONObject(unit.getRelateName());
						if (swmUnitInfo != null) {
							retMap.put(unit.getRelateName(), swmUnitInfo.getString("type"));
						}
					}
					
				}else if("upredis_urproxy_sentinel".equals(defitionServCode)) {
					// For upredis the topology is keyed directly by sub-service relate id, then by
					// unit relate id, not name. Example: unit relate id u1 with relate name c1 and
					// replication_role "master" yields c1 → "master".
					Map<String, JSONObject> roleInfos = (Map<String, JSONObject>) servtopology.get(subServEntity.getRelateId());
					if (roleInfos == null) {
						continue;
					}
					
					for (UnitEntity unit : subServEntity.getUnits()) {
						JSONObject replicationInfo = roleInfos.get(unit.getRelateId());
						if (replicationInfo != null) {
							retMap.put(unit.getRelateName(), replicationInfo.getString("replication_role"));
						}
					}	
				}
			}
		}
		
		return retMap;
	}
	
	/**
	 * Returns an empty array when the host is unknown or has no relate id, since mgm is addressed
	 * by that relate id.
	 */
	public RespJson getAllHostContainersStatus(String hostId) throws APIException {
		try {
			JSONArray ret = new JSONArray();
			
			HostEntity hostEntity = hostDao.get(hostId);
			if (hostEntity == null || hostEntity.getRelateId() == null) {
					return RespJsonFactory.buildOK(ret);
			}
			
			String siteId = hostEntity.getCluster().getArea().getSite().getId();
			JSONArray containers = getContanerInfoFromMG(siteId, hostEntity.getRelateId());
			// All units of the site are loaded once and scanned per container by relate name.
			List<UnitEntity> units = unitDao.listBySiteId(siteId);
			Map<String, String> roleMap = getUnitTopologyRole(siteId, containers, units);
			for(Object tmp : containers) {
				JSONObject container = (JSONObject) tmp;
				JSONObject object = new JSONObject();
				object.put("container_name", container.getString("name"));
				// Reads the unit type from the container's "labels" object.
				object.put("unit_type", container.getJSONObject("labels").getString("mgm.unit.type"));
				object.put("container_status", container.getString("state"));
				String owner = null;
				String businessSubSystemName = null;
				String businessSystemName = null;
				String role = null;
				
				// The first unit with the container's name supplies business system, sub-system,
				// owner and role; containers with no such unit keep all four as null.
				for(UnitEntity unitEntity : units) {
					if(unitEntity != null && unitEntity.getRelateName() != null && unitEntity.getRelateName().equals(container.getString("name"))) {
						businessSystemName = unitEntity.getSubServ().getServ().getOrder().getBusinessSubSystem().getBusinessSystem().getName();
						businessSubSystemName = unitEntity.getSubServ().getServ().getOrder().getBusinessSubSystem().getName();
						owner = unitEntity.getSubServ().getServ().getOrder().getOwner();
						role = roleMap.get(unitEntity.getRelateName());
						String subServType = unitEntity.getSubServ().getSubOrder().getDefinitionSubServ().getName();
						// Database units whose role could not be resolved report "unknown", while
						// other unit types keep a null role.
						if (role == null && ("upsql".equals(subServType) || "upredis".equals(subServType)) ) {
							role = "unknown";
						}
						
						break;
					}
				}
				object.put("role", role);
				object.put("owner", owner);
				object.put("businessSystemName", businessSystemName);
				object.put("businessSubSystemName", businessSubSystemName);
				ret.add(object);
			}

			return RespJsonFactory.buildOK(ret);
		} catch (Exception e) {
			logger.error("getAllHostContainersStatus fail:", e);
			throw new APIException("getAllHostContainersStatus fail:" + e.getMessage());
		}
	}
	
	/**
	 * Requests /v1.0/hosts/{mgmHostId} from mgm and returns its "containers" array. An empty
	 * response object gives an empty array, and any status other than 200 throws with the remote
	 * message.
	 */
	private JSONArray getContanerInfoFromMG(String siteId, String mgmHostId) throws APIException {
		String urlPattern = "/{0}/hosts/{1}";
		String url = MessageFormat.format(urlPattern, "v1.0", mgmHostId);
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		if (httpRespJson.getStatus() == 200) {
			JSONObject ret = (JSONObject) httpRespJson.getData();
			if(ret.isEmpty()) {
				return new JSONArray();
			}
			return ret.getJSONArray("containers");
		} else {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * Each of the three component statuses is looked up by the host's relate id, so a host without
	 * one shows "unknown" for all of them.
	 */
	private JSONObject getShowHostObj(JSONObject plugins, JSONObject swarmAgents, JSONObject dockers,
			HostEntity hostEntity, String hostStatus) {
		JSONObject object = new JSONObject();
		object.put("cluster_name", hostEntity.getCluster().getName());
		object.put("cluster_id", hostEntity.getCluster().getId());
		object.put("host_name", hostEntity.getName());
		object.put("host_id", hostEntity.getId());
		object.put("host_status", hostStatus);
		object.put("docker_plugin_status", getComponentStatus("docker_plugin_status",
				plugins, hostEntity.getRelateId()));
		object.put("docker_status",
				getComponentStatus("docker_status", dockers, hostEntity.getRelateId()));
		object.put("swarm_agent_status",
				getComponentStatus("swarm_agent_status", swarmAgents, hostEntity.getRelateId()));
		return object;
	}

	/**
	 * A host listed by mgm is "passing" when its "enabled" flag is true and "critical" otherwise;
	 * a host not listed is "unknown".
	 */
	private String getHostStatus(String hostRelateId, JSONArray mghosts) {
		if (hostRelateId == null) {
			return "unknown";
		}

		for (Object tmp : mghosts) {
			JSONObject host = (JSONObject) tmp;
			if (hostRelateId.equals(host.getString("id"))) {
				if (host.getBoolean("enabled")) {
					return "passing";
				} else {
					return "critical";
				}
			}
		}

		return "unknown";
	}

	/**
	 * The hs maps are keyed by host relate id. The inherited getNoHistoryFromcommonType reduces
	 * that entry to a single metric whose "value" is returned, and a missing id, entry or empty
	 * metric gives "unknown".
	 */
	private String getComponentStatus(String componentType, JSONObject components, String hostRelateId) {
		if (hostRelateId != null && components.containsKey(hostRelateId)) {
			JSONObject metric = getNoHistoryFromcommonType(components.getJSONObject(hostRelateId));
			if (metric != null && !metric.isEmpty()) {
				return metric.getString("value");
			} else {
				return "unknown";
			}
		} else {
			return "unknown";
		}
	}
	
	/**
	 * Fetches all mgm hosts of the site as an array; any status other than 200 is logged and
	 * thrown with the remote message.
	 */
	private JSONArray getHostInfoFromMG(String siteId) throws APIException {
		String url = String.format("/%s/hosts", "v1.0");
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		if (httpRespJson.getStatus() == 200) {
			return (JSONArray) httpRespJson.getData();
		} else {
			logger.error("getHostInfoFromMG  fail:" + httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
	}

	/**
	 * Returns the "component" array of /v1/component/all, or an empty array when the response
	 * object is empty.
	 */
	private JSONArray getAllComponentFromHS(String stieId) throws APIException {
		String url = String.format("/%s/component/all", "v1");
		RespJson httpRespJson = sendHttpGet(stieId, "interface_type_hs", url);
		if (httpRespJson.getStatus() == 200) {
			JSONObject ret = (JSONObject) httpRespJson.getData();
			if(ret.isEmpty()) {
				return new JSONArray();
			}
			return ret.getJSONArray("component");
		} else {
			logger.error("getAllComponentFromHS:" + httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
	}
	

	/**
	 * Asks hs for one host metric, resolved through definitionMetricCache, over the last 180
	 * seconds in epoch seconds. Example: at 5,000,000 ms, end is 5000 and start is 4820.
	 */
	private JSONObject getHostComponentStatusFromHS(String siteId, String componentType) throws APIException {
		try {
			String metric = definitionMetricCache.getMetric("host", componentType);
			long end = System.currentTimeMillis() / 1000l;
			long start = end - 180l;
			String url = String.format("/%s/hosts?start_time=%d&end_time=%d&metric=%s", "v1", start, end,
					metric);
			RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs", url);
			if (httpRespJson.getStatus() == 200) {
				return (JSONObject) httpRespJson.getData();
			} else {
				logger.error("get horus fail:" + httpRespJson);
				throw new APIException(httpRespJson.getMsg());
			}
		} catch (Exception e) {
			logger.error("getHostComponentStatusFromHS fail:", e);
			throw new APIException("getHostComponentStatusFromHS fail:" + e.getMessage());
		}
	}
}
