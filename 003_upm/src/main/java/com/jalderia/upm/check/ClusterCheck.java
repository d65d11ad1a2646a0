/*
 * Checks cluster create, update, enable, disable and remove requests, returning a CheckResult with
 * an HTTP status and message for the first rule that fails, or a fresh CheckResult when every rule
 * passes. checkSave and checkUpdate run in two stages: shape checks on the request map, then
 * checks against stored areas, clusters, definition sub-services, networkings and hosts. The
 * second stage relies on the first having already rejected blank ids and empty lists. Updates are
 * partial, so only keys present in the map are checked, and the stored cluster supplies the area,
 * name and mixed flag when they are absent.
 */
package com.jalderia.upm.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.NetworkingEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.service.NetworkingService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring bean; the DAOs reached through this (areaDao, clusterDao, hostDao, definitionSubServDao,
 * networkingDao) are not declared here, so they are inherited from BaseCheck.
 */
@Service
public class ClusterCheck extends BaseCheck {

	/**
	 * Used only by checkUpdateLogic, to ask the networking service about the IPs of each
	 * networking being detached from the cluster.
	 */
	@Resource
	private NetworkingService networkingService;
	
	/**
	 * The non-logic stage must run first: checkSaveLogic calls size() on the definitionSubServs
	 * list and iterates the networkings list without null checks, so it would throw on input the
	 * first stage rejects.
	 */
	public CheckResult checkSave(Map<String, Object> paramMap) {
		
		CheckResult chkRS = this.checkSaveNonLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		
		chkRS = this.checkSaveLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * Same two-stage order as checkSave; the logic stage also calls the networking service, and an
	 * APIException from it reaches the caller instead of becoming a CheckResult.
	 */
	public CheckResult checkUpdate(Map<String, Object> paramMap) throws APIException {
		
		CheckResult chkRS = this.checkUpdateNonLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		
		chkRS = this.checkUpdateLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * A missing cluster gives 410 Gone; an already enabled one gives 409 Conflict, so enabling
	 * twice is rejected rather than ignored.
	 */
	public CheckResult checkEnable(ClusterEntity cluster) {
		
		CheckResult chkRS = new CheckResult();

		if (cluster == null) {
			chkRS.setStatus(HttpServletResponse.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "集群"));
			return chkRS;
		}
		
		if (cluster.getEnabled()) {
			chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
			chkRS.setErrorMsg("该条记录已经是启用状态");
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * Mirror of checkEnable: a cluster that is already disabled gives 409 Conflict.
	 */
	public CheckResult checkDisable(ClusterEntity cluster) {
		
		CheckResult chkRS = new CheckResult();

		if (cluster == null) {
			chkRS.setStatus(HttpServletResponse.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "集群"));
			return chkRS;
		}
		
		if (!cluster.getEnabled()) {
			chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
			chkRS.setErrorMsg("该条记录已经是停用状态");
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * Removal needs a cluster that exists, is disabled and has no hosts; checks run in that order,
	 * so a cluster that is enabled and still has hosts reports the enabled state first.
	 */
	public CheckResult checkRemove(ClusterEntity cluster) {
		
		CheckResult chkRS = new CheckResult();

		if (cluster == null) {
			chkRS.setStatus(HttpServletResponse.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "集群"));
			return chkRS;
		}
		
		if (cluster.getEnabled()) {
			chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
			chkRS.setErrorMsg(MessageFormat.format("该{0}处于启用状态，无法删除", "集群"));
			return chkRS;
		}
		
		// Any host row pointing at this cluster, whatever its state, blocks deletion.
		if (hostDao.countByClusterId(cluster.getId()) > 0) {
			chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
			chkRS.setErrorMsg("该集群已关联主机，无法删除");
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * Each value must already have the Java type it is cast to; for example, a maxUsage given as a
	 * String throws ClassCastException instead of producing a 400 result.
	 */
	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		
		CheckResult chkRS = new CheckResult();

		String areaId = (String) paramMap.get("area");
		if (StringUtils.isBlank(areaId)) {
			chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属区域"));
			return chkRS;
		}
		
		String name = (String) paramMap.get("name");
		if (StringUtils.isBlank(name)) {
			chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "集群名称"));
			return chkRS;
		} else {
			// Length is measured after trimming, so "  abc  " counts as 3 characters; the
			// untrimmed name is what checkSaveLogic later looks up.
			if (StringUtils.trim(name).length() > 64) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "集群名称", 64));
				return chkRS;
			}
		}
		
		@SuppressWarnings("unchecked")
		List<String> dfSubServNames = (List<String>) paramMap.get("definitionSubServs");
		if (dfSubServNames == null || dfSubServNames.size() == 0) {
			chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "包含软件"));
			return chkRS;
		}
		
		@SuppressWarnings("unchecked")
		List<String> networkingIds = (List<String>) paramMap.get("networkings");
		if (networkingIds == null || networkingIds.size() == 0) {
			chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "网段"));
			return chkRS;
		}
		
		Integer maxUsage = (Integer) paramMap.get("maxUsage");
		if (maxUsage == null) {
			chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "最大使用率"));
			return chkRS;
		} else {
			// Both bounds are inclusive: 0 and 100 pass, -1 and 101 give 400.
			if (maxUsage < 0 || maxUsage > 100) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "最大使用率", 0, 100));
				return chkRS;
			}
		}
		
		Integer maxHostCount = (Integer) paramMap.get("maxHostCount");
		if (maxHostCount == null) {
			chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "最大主机数量"));
			return chkRS;
		} else {
			// Unlike maxUsage, the lower bound is 1, so a cluster must allow at least one host.
			if (maxHostCount < 1 || maxHostCount > 100) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "最大主机数量", 1, 100));
				return chkRS;
			}
		}
		
		// Description is optional; a present but null value passes because StringUtils.trim(null)
		// is null and StringUtils.length(null) is 0.
		if (paramMap.containsKey("description")) {
			String description = (String) paramMap.get("description");
			if (StringUtils.length(StringUtils.trim(description)) > 256) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 256));
				return chkRS;
			}
		}
		
		return chkRS;
	}
	
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		
		CheckResult chkRS = new CheckResult();
		
		String areaId = (String) paramMap.get("area");
		
		// areaId is non-blank here because checkSaveNonLogic ran first.
		AreaEntity area = this.areaDao.get(areaId);
		if (area == null) {
			chkRS.setStatus(HttpServletResponse.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属区域"));
			return chkRS;
		}
		
		if (!area.getEnabled()) {
			chkRS.setStatus(HttpServletResponse.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "所属区域"));
			return chkRS;
		}
		
		String name = (String) paramMap.get("name");
		
		// Names are unique per area, not globally, so the same name may exist in two different
		// areas.
		if (this.clusterDao.countByAreaIdAndName(areaId, name) > 0) {
			chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "区域下集群名称"));
			return chkRS;
		}
		
		Boolean mixed = (Boolean) paramMap.get("mixed");
		@SuppressWarnings("unchecked")
		List<String> dfSubServNames = (List<String>) paramMap.get("definitionSubServs");
		// A missing mixed flag counts as non-mixed, so a request without it may name only one
		// definition sub-service; ["a","b"] with no mixed key gives 400.
		if (mixed == null || !mixed) {
			if (dfSubServNames.size() > 1) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg("非混合部署只能选择一个包含软件");
				return chkRS;
			}
		}
		
		for (String dfSubServName : dfSubServNames) {
			// A name is accepted when at least one definition sub-service record matches it; the
			// loop stops at the first name with no match.
			if (this.definitionSubServDao.listByDefinitionSubServName(dfSubServName).size() == 0) {
				chkRS.setStatus(HttpServletResponse.SC_GONE);
				chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "包含软件"));
				return chkRS;
			}
		}
		
		@SuppressWarnings("unchecked")
		List<String> networkingIds = (List<String>) paramMap.get("networkings");
		
		for (String networkingId : networkingIds) {
			NetworkingEntity networking = this.networkingDao.get(networkingId);
			if (networking == null) {
				chkRS.setStatus(HttpServletResponse.SC_GONE);
				chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "网段"));
				return chkRS;
			}
			
			if (!networking.getEnabled()) {
				chkRS.setStatus(HttpServletResponse.SC_GONE);
				chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "网段"));
				return chkRS;
			}
			
			// A networking counts as taken when it has a cluster whose id is not blank, so a new
			// cluster may only claim networkings that are unassigned.
			if (networking.getCluster() != null && StringUtils.isNotBlank(networking.getCluster().getId())) {
				chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
				chkRS.setErrorMsg("网段已关联其他集群");
				return chkRS;
			}
		}
		
		return chkRS;
	}
	
	/**
	 * Unlike checkSaveNonLogic, every field except clusterId is checked only when its key is
	 * present, so a key sent with a null value is rejected while an absent key leaves the stored
	 * value alone.
	 */
	private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
		
		CheckResult chkRS = new CheckResult();
		
		String clusterId = (String) paramMap.get("clusterId");
		if (StringUtils.isBlank(clusterId)) {
			chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "集群编码"));
			return chkRS;
		}
		
		if (paramMap.containsKey("area")) {
			String areaId = (String) paramMap.get("area");
			if (StringUtils.isBlank(areaId)) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属区域"));
				return chkRS;
			}
		}
		
		if (paramMap.containsKey("name")) {
			String name = (String) paramMap.get("name");
			if (StringUtils.isBlank(name)) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "集群名称"));
				return chkRS;
			} else {
				if (StringUtils.trim(name).length() > 64) {
					chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "集群名称", 64));
					return chkRS;
				}
			}
		}
		
		if (paramMap.containsKey("definitionSubServs")) {
			@SuppressWarnings("unchecked")
			List<String> dfSubServNames = (List<String>) paramMap.get("definitionSubServs");
			if (dfSubServNames == null || dfSubServNames.size() == 0) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "包含软件"));
				return chkRS;
			}
		}
		
		if (paramMap.containsKey("networkings")) {
			@SuppressWarnings("unchecked")
			List<String> networkingIds = (List<String>) paramMap.get("networkings");
			if (networkingIds == null || networkingIds.size() == 0) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "网段"));
				return chkRS;
			}
		}
		
		if (paramMap.containsKey("maxUsage")) {
			Integer maxUsage = (Integer) paramMap.get("maxUsage");
			if (maxUsage == null) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "最大使用率"));
				return chkRS;
			} else {
				if (maxUsage < 0 || maxUsage > 100) {
					chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "最大使用率", 0, 100));
					return chkRS;
				}
			}
		}
		
		if (paramMap.containsKey("maxHostCount")) {
			Integer maxHostCount = (Integer) paramMap.get("maxHostCount");
			if (maxHostCount == null) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "最大主机数量"));
				return chkRS;
			} else {
				if (maxHostCount < 1 || maxHostCount > 100) {
					chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "最大主机数量", 1, 100));
					return chkRS;
				}
			}
		}
		
		// Same rule as on save: a null description passes, only a trimmed length above 256 fails.
		if (paramMap.containsKey("description")) {
			String description = (String) paramMap.get("description");
			if (StringUtils.length(StringUtils.trim(description)) > 256) {
				chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 256));
				return chkRS;
			}
		}
		
		return chkRS;
	}
	
	private CheckResult checkUpdateLogic(Map<String, Object> paramMap) throws APIException {
		
		CheckResult chkRS = new CheckResult();
		
		String clusterId = (String) paramMap.get("clusterId");
		
		ClusterEntity cluster = this.clusterDao.get(clusterId);
		if (cluster == null) {
			chkRS.setStatus(HttpServletResponse.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "集群"));
			return chkRS;
		}
		
		// Editing is allowed only while the cluster is disabled; an enabled cluster gives 409
		// before any field is looked at.
		if (cluster.getEnabled()) {
			chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
			chkRS.setErrorMsg(MessageFormat.format("该{0}已处于启用状态，无法编辑", "集群"));
			return chkRS;
		}
		
		AreaEntity area = cluster.getArea();
		// areaId starts as the stored area and is replaced by the requested one below; siteId
		// always comes from the stored area, and the networking service lookup later uses it.
		String areaId = area.getId();
		String siteId = area.getSite().getId();
		
		// A non-zero count here blocks both moving the cluster to another area and changing its
		// definition sub-services.
		int inputHostNum = this.hostDao.countInputByClusterId(clusterId);
		
		if (paramMap.containsKey("area")) {
			areaId = (String) paramMap.get("area");
			// A request that repeats the current area skips all area checks, so it succeeds even
			// if that area has since been disabled.
			if (!area.getId().equals(areaId)) {
				if (inputHostNum != 0) {
					chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
					chkRS.setErrorMsg("该集群关联的主机已入库，无法变更区域");
					return chkRS;
				}
				
				AreaEntity newArea = this.areaDao.get(areaId);
				if (newArea == null) {
					chkRS.setStatus(HttpServletResponse.SC_GONE);
					chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属区域"));
					return chkRS;
				}
				
				if (!newArea.getEnabled()) {
					chkRS.setStatus(HttpServletResponse.SC_GONE);
					chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "所属区域"));
					return chkRS;
				}
			}
		}
		
		boolean areaChanged = !area.getId().equals(areaId);
		if (paramMap.containsKey("name") || areaChanged) {
			// When only the area changed, the stored name is checked in the new area; for example,
			// moving cluster "c1" from A to B fails if B already has a "c1".
			String name = (String) paramMap.getOrDefault("name", cluster.getName());
			// An unchanged name in the same area skips the lookup, so the cluster does not conflict
			// with its own record. A cluster moved to another area is checked there.
			if (areaChanged || !name.equals(cluster.getName())) {
				if (this.clusterDao.countByAreaIdAndName(areaId, name) > 0) {
					chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
					chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "区域下集群名称"));
					return chkRS;
				}
			}
		}
		
		if (paramMap.containsKey("definitionSubServs")) {
			@SuppressWarnings("unchecked")
			List<String> dfSubServNames = (List<String>) paramMap.get("definitionSubServs");
			// The requested mixed flag overrides the stored one, so turning mixing off and sending
			// two sub-services in the same request gives 400.
			Boolean mixed = cluster.getMixed();
			if (paramMap.containsKey("mixed")) {
				mixed = (Boolean) paramMap.get("mixed");
			}
			if (!mixed) {
				if (dfSubServNames.size() > 1) {
					chkRS.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					chkRS.setErrorMsg("非混合部署只能选择一个包含软件");
					return chkRS;
				}
			}
			
			// Order-insensitive comparison: sending ["b","a"] for a stored "a,b" counts as
			// unchanged, skips the stored-host check, and does not look the names up again.
			if (changedDefinitionSubServNames(dfSubServNames, cluster.getDefinitionSubServNames())) {
				if (inputHostNum != 0) {
					chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
					chkRS.setErrorMsg("该集群关联的主机已入库，无法变更包含软件");
					return chkRS;
				}
				
				for (String dfSubServName : dfSubServNames) {
					if (this.definitionSubServDao.listByDefinitionSubServName(dfSubServName).size() == 0) {
						chkRS.setStatus(HttpServletResponse.SC_GONE);
						chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "包含软件"));
						return chkRS;
					}
				}
			}
		}
		
		if (paramMap.containsKey("networkings")) {
			@SuppressWarnings("unchecked")
			List<String> networkingIds = (List<String>) paramMap.get("networkings");
			List<NetworkingEntity> networkings = cluster.getNetworkings();
			
			// For example, stored [n1,n2] and requested [n2,n3] give additions [n3] and removals
			// [n1]; networkings kept on the cluster are not checked again.
			List<String> addNetworkingIds = this.listNewAddNetworkingIds(networkings, networkingIds);
			List<String> removeNetworkingIds = this.listRemoveNetworkingIds(networkings, networkingIds);
			
			for (String networkingId : addNetworkingIds) {
				NetworkingEntity networking = this.networkingDao.get(networkingId);
				if (networking == null) {
					chkRS.setStatus(HttpServletResponse.SC_GONE);
					chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "网段"));
					return chkRS;
				}
				
				if (!networking.getEnabled()) {
					chkRS.setStatus(HttpServletResponse.SC_GONE);
					chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "网段"));
					return chkRS;
				}
				
				// The cluster being edited cannot own an added networking, since additions exclude
				// its current ones, so any owning cluster here is another one.
				if (networking.getCluster() != null && StringUtils.isNotBlank(networking.getCluster().getId())) {
					chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
					chkRS.setErrorMsg("网段:" + networking.getName() + "已关联其他集群");
					return chkRS;
				}
			}
			
			// a networking can only be removed when none of its IPs is bound to a unit or engine
			for (String networkingId : removeNetworkingIds) {
				// One remote lookup runs per removed networking, using the stored area's site; the
				// check stops at the first IP that has a unit_id or engine_id.
				JSONObject mgmNetworkingInfo = this.networkingService.getNetworkingInfoFromMGM(siteId, networkingId);
				JSONArray ipJsonArr = mgmNetworkingInfo.getJSONArray("IPs");
				for (int i = 0; i < ipJsonArr.size(); i++) {
					JSONObject ipJson = ipJsonArr.getJSONObject(i);
					if (!StringUtils.isBlank(ipJson.getString("unit_id")) || !StringUtils.isBlank(ipJson.getString("engine_id"))) {
						chkRS.setStatus(HttpServletResponse.SC_CONFLICT);
						chkRS.setErrorMsg("存在网段已关联服务, 不能删除原网段");
						return chkRS;
					}
				}
			}
		}
		
		return chkRS;
	}
	
	/**
	 * Returns the requested ids with no matching id among the cluster's current networkings, in
	 * request order; an id repeated in the request appears once per repetition.
	 */
	private List<String> listNewAddNetworkingIds(List<NetworkingEntity> networkings, List<String> networkingIds) {
		List<String> list = new ArrayList<String>();
		for (String networkingId : networkingIds) {
			boolean exist = false;
			for (NetworkingEntity networking : networkings) {
				if (networking.getId().equals(networkingId)) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				list.add(networkingId);
			}
		}
		return list;
	}
	
	/**
	 * Returns the ids of current networkings missing from the request; requesting an empty list
	 * would mark every current networking for removal, but checkUpdateNonLogic already rejects
	 * that.
	 */
	private List<String> listRemoveNetworkingIds(List<NetworkingEntity> networkings, List<String> networkingIds) {
		List<String> list = new ArrayList<String>();
		for (NetworkingEntity networking : networkings) {
			boolean exist = false;
			for (String networkingId : networkingIds) {
				if (networking.getId().equals(networkingId)) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				list.add(networking.getId());
			}
		}
		return list;
	}
	
	// compares the requested names with the stored comma separated names, ignoring order
	private boolean changedDefinitionSubServNames(List<String> dfSubServNames, String dfSubServNames_original) {
		
		// The stored string is split on commas with no trimming, so "a, b" yields "a" and " b",
		// and " b" does not match a requested "b".
		List<String> originalNames = Arrays.asList(dfSubServNames_original.split(","));
		
		// A size difference decides at once without sorting; equal sizes fall through to a
		// position-by-position comparison of the sorted lists.
		if (dfSubServNames.size() != originalNames.size()) {
			return true;
		}
		
		// The requested list is sorted in place, so the list held in the request map comes back
		// sorted once this method has run.
		Collections.sort(dfSubServNames);
		Collections.sort(originalNames);
		
		for (int i = 0; i < dfSubServNames.size(); i++) {
			if (!dfSubServNames.get(i).equals(originalNames.get(i))) {
				return true;
			}
		}
		
		return false;
	}
}
