/*
 * Manages cluster records that live both in the local database, through clusterDao, and on a
 * per-site remote service reached by the inherited sendHttp helpers with interface type
 * interface_type_mgm. Reads load local entities, fetch the matching remote entries by relateId and
 * merge both into a ClusterDto. Writes validate through ClusterCheck, change the local rows and
 * networking links, mirror the change remotely and then write an operate log. Each write method
 * wraps any failure in APIException, which is its rollbackFor type, so a failed remote call undoes
 * the local writes made in the same transaction.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.ClusterCheck;
import com.jalderia.upm.dto.ClusterDto;
import com.jalderia.upm.dto.NetworkingDto;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.NetworkingEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 集群业务
 * 
 */
@Service
public class ClusterService extends BaseService {
	/**
	 * Validation rules for each write; when a check reports an error, the write method returns its
	 * status and message unchanged without touching any data.
	 */
	@Resource
	private ClusterCheck clusterCheck;
	
	/**
	 * 获取集群列表
	 * @param paramMap
	 * @return
	 * @throws APIException
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			List<ClusterEntity> clusters = clusterDao.list(paramMap);
			// The remote list is fetched only when there are local clusters, and only once for the
			// whole result rather than once per cluster.
			if(clusters.size() > 0) {
				// The site comes from the request parameters, so every listed cluster is matched
				// against that one site's remote list.
				String siteId = (String) paramMap.get("siteId");
				JSONArray mgmClusterInfos = listClusterInfoFromMGM(siteId);
				for(ClusterEntity cluster : clusters) {
					// A cluster with no matching remote entry gets null here, and its DTO then
					// leaves the remote-only fields unset.
					JSONObject mgmClusterInfo = findClusterInfoFromMGM(mgmClusterInfos, cluster.getRelateId());
					ClusterDto clusterDto = buildShowDto(cluster, false, mgmClusterInfo);
					results.add(clusterDto);
				}
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("集群查询异常", e);
			throw new APIException("集群查询异常:" + e.getMessage());
		}
	}
	
	/**
	 * 获取集群
	 * @param clusterId
	 * @return
	 * @throws APIException
	 */
	public RespJson get(String clusterId) throws APIException {
		try {
			ClusterEntity cluster = clusterDao.get(clusterId);
			if(cluster == null) {
				logger.warn("该集群不存在");
				// A missing cluster is answered with status 410 rather than with an exception.
				return RespJsonFactory.build(410, "该集群不存在");
			}
			// The site is reached through the cluster's area, and it decides which remote endpoint
			// getClusterInfoFromMGM calls.
			String siteId = cluster.getArea().getSite().getId();
			JSONObject mgmClusterInfo = getClusterInfoFromMGM(siteId, cluster.getRelateId());
			ClusterDto clusterDto = buildShowDto(cluster, true, mgmClusterInfo);
			return RespJsonFactory.buildOK(clusterDto);
		} catch (Exception e) {
			logger.error("集群获取异常", e);
			throw new APIException("集群获取异常:" + e.getMessage());
		}
	}
	
	/**
	 * 新增集群
	 * @param paramMap
	 * @return
	 * @throws APIException
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "add";
		// The action text is resolved before the try block so that the error log and message in
		// the catch can use it.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = clusterCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			ClusterEntity cluster = buildCluster(paramMap);
			// The cluster row is saved before its networking links because the links refer to the
			// cluster id generated in buildCluster.
			clusterDao.save(cluster);
			
			clusterDao.saveRelativeNetworking(cluster);
			
			String areaId = cluster.getArea().getId();
			// The area is loaded again because buildCluster gave the cluster a bare area holding
			// only its id, with no site attached.
			String siteId = areaDao.get(areaId).getSite().getId();
			// The remote record is created after the local writes; if the remote call fails, the
			// APIException rolls back the row and links saved above.
			JSONObject respJson = saveClusterToMGM(siteId, paramMap);
			cluster.setRelateId(respJson.getString("id"));
			// The remote id is known only after the remote create, so relateId needs this second
			// update; list, get, update and remove later use it to find the remote entry.
			clusterDao.updateRelateId(cluster);
			
			saveOperateLog("cluster", operateAcion, cluster.getId(), cluster.getName(), cluster.getCreateDateTime());
			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error("集群" + operateAcionText + "异常", e);
			throw new APIException("集群" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	/**
	 * 修改集群
	 * @param paramMap
	 * @return
	 * @throws APIException
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson update(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = clusterCheck.checkUpdate(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			ClusterEntity cluster = buildClusterToUpdate(paramMap);
			clusterDao.update(cluster);
			
			// Links are dropped and rewritten on every update; when the request has no networkings
			// key, the cluster keeps the networkings it was loaded with.
			clusterDao.removeRelativeNetworking(cluster.getId());
			clusterDao.saveRelativeNetworking(cluster);
			
			// the area may have been replaced by a bare entity, so load it to reach the site
			String siteId = areaDao.get(cluster.getArea().getId()).getSite().getId();
			// Only the remote fields present in the request are sent, and nothing is sent when
			// none of them is present.
			updateClusterFromMGM(siteId, cluster.getRelateId(), paramMap);
			
			saveOperateLog("cluster", operateAcion, cluster.getId(), cluster.getName());
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("集群" + operateAcionText + "异常", e);
			throw new APIException("集群" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	/**
	 * 启用/禁用集群
	 * @return
	 * @throws APIException
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson enable(String id, boolean enable) throws APIException {
		String operateAcion = "disable";
		// The action code picks both the logged action and which check runs below.
		if(enable) operateAcion = "enable";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			ClusterEntity cluster = clusterDao.get(id);
			CheckResult chkRS = null;
			if(enable) {
				chkRS = clusterCheck.checkEnable(cluster);
			} else {
				chkRS = clusterCheck.checkDisable(cluster);
			}
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			cluster.setEnabled(enable);
			// Only the enabled flag is written locally; this method makes no remote call.
			clusterDao.updateEnabled(cluster);
			saveOperateLog("cluster", operateAcion, cluster.getId(), cluster.getName());
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("集群" + operateAcionText + "异常", e);
			throw new APIException("集群" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	/**
	 * 移除集群
	 * @param id
	 * @return
	 * @throws APIException
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String id) throws APIException {
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			ClusterEntity cluster = clusterDao.get(id);
			CheckResult chkRS = clusterCheck.checkRemove(cluster);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			// Local rows are removed first so that a failed remote delete rolls them back through
			// the APIException.
			clusterDao.remove(id);
			
			clusterDao.removeRelativeNetworking(id);
			
			// The site comes from the entity loaded before removal.
			String siteId = cluster.getArea().getSite().getId();
			removeClusterFromMGM(siteId, cluster.getRelateId());
			
			saveOperateLog("cluster", operateAcion, cluster.getId(), cluster.getName());
			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error("集群" + operateAcionText + "异常", e);
			throw new APIException("集群" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	/**
	 * Requests the path /v1.0/clusters and returns the remote data as an array only on status 200;
	 * any other status becomes an APIException carrying the remote message.
	 */
	private JSONArray listClusterInfoFromMGM(String siteId) throws APIException {
		String urlPattern = "/{0}/clusters";
		String url = MessageFormat.format(urlPattern, "v1.0");
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		if(httpRespJson.getStatus() == 200) {
			return (JSONArray) httpRespJson.getData();
		} else throw new APIException(httpRespJson.getMsg());
	}
	
	private JSONObject getClusterInfoFromMGM(String siteId, String mgmClusterId) throws APIException {
		String urlPattern = "/{0}/clusters/{1}";
		// With mgmClusterId "abc", this formats to /v1.0/clusters/abc.
		String url = MessageFormat.format(urlPattern, "v1.0", mgmClusterId);
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		if(httpRespJson.getStatus() == 200) {
			return (JSONObject) httpRespJson.getData();
		} else throw new APIException(httpRespJson.getMsg());
	}
	
	private JSONObject findClusterInfoFromMGM(JSONArray mgmClusterInfos, String mgmClusterId) {
		// Performs a linear search on the remote id field; a null array, as when the remote data
		// was null, yields null.
		if(mgmClusterInfos == null) return null;
		for (int i = 0; i < mgmClusterInfos.size(); i++) {
			JSONObject mgmClusterInfo = mgmClusterInfos.getJSONObject(i);
			if(mgmClusterInfo.getString("id").equals(mgmClusterId)) {
				return mgmClusterInfo;
			}
		}
		return null;
	}
	
	private JSONObject saveClusterToMGM(String siteId, Map<String, Object> paramMap) throws APIException {
		JSONObject paramJson = new JSONObject();
		// Request fields are renamed to the remote names: maxHostCount to max_host, maxUsage to
		// usage_limit and haNetworkTag to ha_network_tag.
		paramJson.put("max_host", (Integer) paramMap.get("maxHostCount"));
		paramJson.put("usage_limit", (Integer) paramMap.get("maxUsage"));
		paramJson.put("ha_network_tag", (String) paramMap.get("haNetworkTag"));
		
		String urlPattern = "/{0}/clusters";
		String url = MessageFormat.format(urlPattern, "v1.0");
		RespJson httpRespJson = sendHttpPost(siteId, "interface_type_mgm", url, paramJson.toJSONString());
		// Creation counts as successful only on status 201, and the returned object supplies the
		// new id that save reads.
		if(httpRespJson.getStatus() == 201) {
			return (JSONObject) httpRespJson.getData();
		} else throw new APIException(httpRespJson.getMsg());
	}
	
	private void updateClusterFromMGM(String siteId, String mgmClusterId, Map<String, Object> paramMap) throws APIException {
		JSONObject paramJson = new JSONObject();
		// Each field is sent only when its key is present, so a partial update leaves the other
		// remote values as they were.
		if(paramMap.containsKey("maxHostCount")) paramJson.put("max_host", (Integer) paramMap.get("maxHostCount"));
		if(paramMap.containsKey("maxUsage")) paramJson.put("usage_limit", (Integer) paramMap.get("maxUsage"));
		if(paramMap.containsKey("haNetworkTag")) paramJson.put("ha_network_tag", (String) paramMap.get("haNetworkTag"));
		
		// When none of the three keys is present, no PUT request is made.
		if(!paramJson.isEmpty()) {
			String urlPattern = "/{0}/clusters/{1}";
			String url = MessageFormat.format(urlPattern, "v1.0", mgmClusterId);
			RespJson httpRespJson = sendHttpPut(siteId, "interface_type_mgm", url, paramJson.toJSONString());
			if(httpRespJson.getStatus() != 200) {
				throw new APIException(httpRespJson.getMsg());
			}
		}
	}
	
	private void removeClusterFromMGM(String siteId, String mgmClusterId) throws APIException {
		String urlPattern = "/{0}/clusters/{1}";
		String url = MessageFormat.format(urlPattern, "v1.0", mgmClusterId);
		RespJson httpRespJson = sendHttpDelete(siteId, "interface_type_mgm", url);
		// Deletion expects status 204; any other status, including 200, is treated as a failure.
		if(httpRespJson.getStatus() != 204) {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * 构建显示DTO
	 * @param cluster
	 * @param showDetail
	 * @return
	 */
	private ClusterDto buildShowDto(ClusterEntity cluster, boolean showDetail, JSONObject mgmClusterInfo) {
		ClusterDto clusterDto = new ClusterDto();
		AreaEntity area = cluster.getArea();
		SiteEntity site = area.getSite();
		clusterDto.setSiteId(site.getId());
		clusterDto.setSiteName(site.getName());
		clusterDto.setAreaId(area.getId());
		clusterDto.setAreaName(area.getName());
		clusterDto.setId(cluster.getId());
		clusterDto.setName(cluster.getName());
		clusterDto.setMixed(cluster.getMixed());
		// The stored comma-joined names are split back into one entry per name, with id and name
		// both set to that name; "a,b" becomes [{id:a,name:a},{id:b,name:b}], and an empty string
		// gives a single entry whose id is empty.
		String[] dfSubServNameArr = cluster.getDefinitionSubServNames().split(",");
		List<Map<String, String>> dfSubServNames = new ArrayList<Map<String, String>>(dfSubServNameArr.length);
		for (String name : dfSubServNameArr) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", name);
			map.put("name", name);
			dfSubServNames.add(map);
		}
		List<NetworkingEntity> networkings = cluster.getNetworkings();
		List<NetworkingDto> networkingDtos = new ArrayList<NetworkingDto>(networkings.size());
		for (NetworkingEntity networking : networkings) {
			NetworkingDto networkingDto = new NetworkingDto();
			networkingDto.setId(networking.getId());
			networkingDto.setName(networking.getName());
			networkingDtos.add(networkingDto);
		}
		clusterDto.setNetworkings(networkingDtos);
		clusterDto.setDefinitionSubServNames(dfSubServNames);
		clusterDto.setEnabled(cluster.getEnabled());
		// The Boolean is turned into "true" or "false" to look up its display text in the
		// status_enabled dictionary.
		clusterDto.setEnabledText(dictTypeCache.getTextFromCache("status_enabled", String.valueOf(cluster.getEnabled())));
		// Remote-only values are filled only when a remote entry was found; getIntValue gives 0
		// for a missing key.
		if(mgmClusterInfo != null) {
			clusterDto.setMaxHostCount(mgmClusterInfo.getIntValue("max_host"));
			clusterDto.setMaxUsage(mgmClusterInfo.getIntValue("usage_limit"));
			clusterDto.setHaNetworkTag(mgmClusterInfo.getString("ha_network_tag"));
		}
		clusterDto.setDescription(cluster.getDescription());
		
		clusterDto.setCreateDateTime(DateUtils.dateTimeToString(cluster.getCreateDateTime()));
		clusterDto.setCreateLoginUserName(cluster.getCreateUserLoginName());
		
		return clusterDto;
	}
	
	private ClusterEntity buildCluster(Map<String, Object> paramMap) {
		ClusterEntity cluster = new ClusterEntity();
		// The id is generated locally before any save, so that the networking links and the
		// operate log in save can use it.
		cluster.setId(PrimaryKeyUtils.uniqueId());
		
		AreaEntity area = new AreaEntity();
		// Only the area id is set here; save loads the full area afterwards to find the site.
		area.setId((String) paramMap.get("area"));
		cluster.setArea(area);
		
		cluster.setName(StringUtils.trim((String) paramMap.get("name")));
		
		Boolean mixed = (Boolean) paramMap.get("mixed");
		// Mixed defaults to false when it is absent, and a new cluster always starts enabled.
		if(mixed == null) mixed = Boolean.FALSE;
		cluster.setMixed(mixed);
		
		cluster.setEnabled(Boolean.TRUE);
		
		@SuppressWarnings("unchecked")
		List<String> definitionSubServNames = (List<String>) paramMap.get("definitionSubServs");
		// The list is stored as one comma-joined string, so [a, b] becomes "a,b", which
		// buildShowDto splits again.
		String dfSubServNames = StringUtils.join(definitionSubServNames.toArray(), ",");
		cluster.setDefinitionSubServNames(dfSubServNames);
		
		@SuppressWarnings("unchecked")
		List<String> networkingIds = (List<String>) paramMap.get("networkings");
		// These networking entities carry only ids, which is enough for saveRelativeNetworking to
		// write the links.
		List<NetworkingEntity> networkings = new ArrayList<NetworkingEntity>(networkingIds.size());
		for (String networkingId : networkingIds) {
			NetworkingEntity networking = new NetworkingEntity();
			networking.setId(networkingId);
			networkings.add(networking);
		}
		cluster.setNetworkings(networkings);
		
		if(paramMap.containsKey("description")) cluster.setDescription(StringUtils.trim((String) paramMap.get("description")));
		
		// The creation time comes from systemDao rather than the local clock, and the creator
		// recorded is the current user's username.
		cluster.setCreateDateTime(systemDao.getCurrentDateTime());
		UserEntity user = getUser();
		String username = user.getUsername();
		cluster.setCreateUserLoginName(username);
		
		return cluster;
	}
	
	private ClusterEntity buildClusterToUpdate(Map<String, Object> paramMap) {
		String clusterId = (String) paramMap.get("clusterId");
		// The stored cluster is loaded, and only keys present in the request overwrite its fields,
		// so absent keys keep their stored values, including the relateId that update relies on.
		ClusterEntity cluster = clusterDao.get(clusterId);
		
		if(paramMap.containsKey("area")) {
			AreaEntity area = new AreaEntity();
			area.setId((String) paramMap.get("area"));
			cluster.setArea(area);
		}
		// Unlike buildCluster, this path does not trim the name, although it does trim the
		// description.
		if(paramMap.containsKey("name")) cluster.setName((String) paramMap.get("name"));
		if(paramMap.containsKey("mixed")) cluster.setMixed((Boolean) paramMap.get("mixed"));
		if(paramMap.containsKey("definitionSubServs")) {
			@SuppressWarnings("unchecked")
			List<String> definitionSubServNames = (List<String>) paramMap.get("definitionSubServs");
			String dfSubServNames = StringUtils.join(definitionSubServNames.toArray(), ",");
			cluster.setDefinitionSubServNames(dfSubServNames);
		}
		if(paramMap.containsKey("networkings")) {
			@SuppressWarnings("unchecked")
			List<String> networkingIds = (List<String>) paramMap.get("networkings");
			List<NetworkingEntity> networkings = new ArrayList<NetworkingEntity>(networkingIds.size());
			for (String networkingId : networkingIds) {
				NetworkingEntity networking = new NetworkingEntity();
				networking.setId(networkingId);
				networkings.add(networking);
			}
			cluster.setNetworkings(networkings);
		}
		if(paramMap.containsKey("description")) cluster.setDescription(StringUtils.trim((String) paramMap.get("description")));
		
		return cluster;
	}
}
