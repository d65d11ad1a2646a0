/*
 * Serves host monitoring: metric history and recent values fetched per host over HTTP from the
 * host's site, a host list and detail view built from local entities plus management-interface
 * JSON, a threshold kept in a dictionary entry, and an Excel export. Metric requests enter through
 * the three *Handle methods, which resolve the metric through DefinitionMetricCache and either
 * fetch once or fan out over '#'-separated metrics, every fetch ending in getHistoryMetric or
 * getNoHistoryMetric. list and getHostDetail flatten HostDao rows and remote JSON into DTOs via
 * getShowDto and getShowDetailDto, and download reuses list to fill a template sheet. Failures are
 * logged and rethrown as APIException with a method-specific prefix.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.cache.DefinitionMetricCache;
import com.jalderia.upm.dao.DictDao;
import com.jalderia.upm.dao.HostDao;
import com.jalderia.upm.dto.MonitorHostDetailDto;
import com.jalderia.upm.dto.MonitorHostDto;
import com.jalderia.upm.entity.DictEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.excel.ExcelUtil;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Service;

@Service
public class MonitorHostService extends BaseService {
	/**
	 * Source of HostEntity rows; getRelateId links a local host to its id on the remote
	 * interfaces, and getCluster().getArea().getSite() gives the site every remote call is routed
	 * to.
	 */
	@Resource
	private HostDao hostDao;
	/**
	 * Holds the host monitoring threshold as a dictionary entry of type "monitor_threshold" and
	 * code "host".
	 */
	@Resource
	private DictDao dictDao;
	/**
	 * Maps a requested metric to the form sent remotely; a result containing '#' means several
	 * metrics to fetch separately.
	 */
	@Resource
	private DefinitionMetricCache definitionMetricCache;
	/**
	 * Supplies per-site component status JSON keyed by local host id, read by list.
	 */
	@Resource
	private MonitorComponentService monitorComponentService;

	/**
	 * Entry for ranged history; resolves the metric under the "host" type and writes the resolved
	 * value back into paramMap only on the multi-metric branch, so the single branch passes the
	 * original name on and getHistoryMetric resolves it itself.
	 */
	public RespJson historyHandle(Map<String, Object> paramMap)
			throws APIException {
		String metric = definitionMetricCache.getMetric("host",
				(String) paramMap.get("metric"));
		// 如果是#分割的多种类型的metric
		if (!metric.contains("#")) {
			return getHistoryMetric(paramMap);
		} else {
			paramMap.put("metric", metric);
			return getBuldHistoryMetric(paramMap);
		}
	}

	/**
	 * Same dispatch as historyHandle but for the most recent values over a fixed two-minute
	 * window.
	 */
	public RespJson noHistoryHandle(Map<String, Object> paramMap)
			throws APIException {
		String metric = definitionMetricCache.getMetric("host",
				(String) paramMap.get("metric"));
		if (!metric.contains("#")) {
			return getNoHistoryMetric(paramMap);
		} else {
			paramMap.put("metric", metric);
			return getBuldNoHistoryMetric(paramMap);
		}
	}

	/**
	 * Same dispatch for average, minimum and maximum series; note the single-metric branch adds
	 * "compress" to the caller's own map.
	 */
	public RespJson compressHistoryHandle(Map<String, Object> paramMap)
			throws APIException {
		String metric = definitionMetricCache.getMetric("host",
				(String) paramMap.get("metric"));
		if (!metric.contains("#")) {
			return getCompressHistoryMetric(paramMap);
		} else {
			paramMap.put("metric", metric);
			return getBuldCompressHistoryMetric(paramMap);
		}
	}

	/**
	 * Splits the resolved metric on '#' and runs one history fetch per part, each on a copy of
	 * paramMap so the parts do not overwrite each other's "metric". For "a#b" the result is an
	 * object with keys "a" and "b"; here the raw metric is the key, unlike the two sibling
	 * methods, which key by getMetricName.
	 */
	private RespJson getBuldHistoryMetric(Map<String, Object> paramMap)
			throws APIException {
		String metrics = (String) paramMap.get("metric");
		// String.split drops trailing empty parts, so "a#b#" yields only two metrics; a leading
		// '#' yields an empty first metric that is still fetched.
		List<String> metricList = Arrays.asList(metrics.split("#"));
		JSONObject jSONObject = new JSONObject();
		for (String metric : metricList) {
			Map<String, Object> newmap = new HashMap<String, Object>(paramMap);
			newmap.put("metric", metric);
			// Only the data of each inner RespJson is kept; an inner failure surfaces as an
			// APIException and aborts the whole loop.
			jSONObject.put(metric, getHistoryMetric(newmap).getData());
		}
		return RespJsonFactory.buildOK(jSONObject);
	}

	private RespJson getBuldNoHistoryMetric(Map<String, Object> paramMap)
			throws APIException {
		String metrics = (String) paramMap.get("metric");
		List<String> metricList = Arrays.asList(metrics.split("#"));
		JSONObject jSONObject = new JSONObject();
		for (String metric : metricList) {
			Map<String, Object> newmap = new HashMap<String, Object>(paramMap);
			newmap.put("metric", metric);
			// Keys each result by the display name from getMetricName rather than the raw metric,
			// so two metrics with the same display name would share one key and the later one
			// wins.
			jSONObject.put(getMetricName("host", metric),
					getNoHistoryMetric(newmap).getData());
		}
		return RespJsonFactory.buildOK(jSONObject);
	}

	private RespJson getBuldCompressHistoryMetric(Map<String, Object> paramMap)
			throws APIException {
		String metrics = (String) paramMap.get("metric");
		List<String> metricList = Arrays.asList(metrics.split("#"));
		JSONObject jSONObject = new JSONObject();
		for (String metric : metricList) {
			Map<String, Object> newmap = new HashMap<String, Object>(paramMap);
			newmap.put("metric", metric);
			// Each part returns an object of three series, so the result nests two levels: metric
			// name, then average, minimum and maximum.
			jSONObject.put(getMetricName("host", metric),
					getCompressHistoryMetric(newmap).getData());
		}
		return RespJsonFactory.buildOK(jSONObject);
	}

	/**
	 * Builds three history requests from one parameter set: all three carry compress=true, the
	 * minimum copy adds min=true and the maximum copy adds max=true, and the average copy carries
	 * neither flag so both default to "false" in getHistoryMetric.
	 */
	public RespJson getCompressHistoryMetric(Map<String, Object> paramMap)
			throws APIException {

		JSONObject jSONObject = new JSONObject();
		// Written before the copies are made so every copy inherits it; this mutates the caller's
		// map.
		paramMap.put("compress", "true");
		Map<String, Object> averageParamMap = new HashMap<String, Object>(
				paramMap);
		jSONObject.put("平均值", getHistoryMetric(averageParamMap).getData());

		Map<String, Object> minParamMap = new HashMap<String, Object>(paramMap);
		minParamMap.put("min", "true");
		jSONObject.put("最小值", getHistoryMetric(minParamMap).getData());

		Map<String, Object> maxParamMap = new HashMap<String, Object>(paramMap);
		maxParamMap.put("max", "true");
		jSONObject.put("最大值", getHistoryMetric(maxParamMap).getData());

		return RespJsonFactory.buildOK(jSONObject);
	}

	/**
	 * Resolves the host to its site and remote id, builds a "/v1/hosts/<relateId>" query with the
	 * time range, metric and the three flags, and converts the returned object with
	 * getHistoryFromcommonType.
	 */
	public RespJson getHistoryMetric(Map<String, Object> paramMap)
			throws APIException {
		try {
			JSONArray retJsonArray = new JSONArray();
			String siteId = null;
			String relateHost = null;

			String hostId = (String) paramMap.get("hostId");
			// Start and end are passed through as given strings with no parsing or validation; a
			// missing key is formatted as the text "null".
			String start = (String) paramMap.get("start_time");
			String end = (String) paramMap.get("end_time");
			String metric = definitionMetricCache.getMetric("host",
					(String) paramMap.get("metric"));
			// Flags default to "false" when absent; a present key is used as-is, so any value
			// other than "true" is sent literally.
			String compress = "false";
			if (paramMap.containsKey("compress")) {
				compress = (String) paramMap.get("compress");
			}
			String max = "false";
			if (paramMap.containsKey("max")) {
				max = (String) paramMap.get("max");
			}
			String min = "false";
			if (paramMap.containsKey("min")) {
				min = (String) paramMap.get("min");
			}
			HostEntity hostEntity = hostDao.get(hostId);
			// A host that is unknown or never linked remotely yields OK with an empty array
			// instead of an error.
			if (hostEntity == null || hostEntity.getRelateId() == null) {
				return RespJsonFactory.buildOK(retJsonArray);
			}
			// Any null link in the cluster, area, site chain throws here and is converted by the
			// catch below.
			siteId = hostEntity.getCluster().getArea().getSite().getId();
			relateHost = hostEntity.getRelateId();
			String url = String.format(
					"/%s/hosts/%s?start_time=%s&end_time=%s&metric=%s"
							+ "&compress=%s&min=%s&max=%s", "v1", relateHost,
					start, end, metric, compress, min, max);
			RespJson httpRespJson = sendHttpGet(siteId,
					"interface_type_hs", url);
			// Any non-200 status becomes an exception, but since it is thrown inside the try, the
			// caller sees it re-wrapped as "getHistoryMetric fail:" followed by this message.
			if (httpRespJson.getStatus() != 200) {
				logger.error("get horus fail:" + httpRespJson);
				throw new APIException(httpRespJson.getMsg());
			}

			JSONObject metrics = (JSONObject) httpRespJson.getData();
			return RespJsonFactory.buildOK(getHistoryFromcommonType(metrics));
		} catch (Exception e) {
			logger.error("getHistoryMetric fail:", e);
			throw new APIException("getHistoryMetric fail:" + e.getMessage());
		}
	}

	/**
	 * Fetches the latest values of one metric for the host over the window ending now; the
	 * unlinked-host and error handling match getHistoryMetric, except that the empty result is an
	 * object rather than an array.
	 */
	public RespJson getNoHistoryMetric(Map<String, Object> paramMap)
			throws APIException {
		try {
			JSONObject jSONObject = new JSONObject();
			String siteId = null;
			String relateHost = null;

			String hostId = (String) paramMap.get("hostId");
			String metric = definitionMetricCache.getMetric("host",
					(String) paramMap.get("metric"));
			// Times are epoch seconds; with end 1000 the request covers 880 to 1000, so the remote
			// side must hold a sample from the last 120 seconds for anything to come back.
			long end = System.currentTimeMillis() / 1000;
			long start = end - 120;

			HostEntity hostEntity = hostDao.get(hostId);
			if (hostEntity == null || hostEntity.getRelateId() == null) {
				return RespJsonFactory.buildOK(jSONObject);
			}
			siteId = hostEntity.getCluster().getArea().getSite().getId();
			relateHost = hostEntity.getRelateId();
			// Unlike the history URL, no compress, min or max flags are sent, and the times use %d
			// since they are longs.
			String url = String.format("/%s/hosts/%s?start_time=%d&end_time=%d"
					+ "&metric=%s", "v1", relateHost, start, end, metric);
			RespJson httpRespJson = sendHttpGet(siteId,
					"interface_type_hs", url);
			if (httpRespJson.getStatus() != 200) {
				logger.error("get horus fail:" + httpRespJson);
				throw new APIException(httpRespJson.getMsg());
			}
			JSONObject metrics = (JSONObject) httpRespJson.getData();

			return RespJsonFactory
					.buildOK(getNoHistoryFromcommonType(metrics));
		} catch (Exception e) {
			logger.error("getNoHistoryMetric fail:", e);
			throw new APIException("getNoHistoryMetric fail:" + e.getMessage());
		}
	}

	/**
	 * Returns an empty detail DTO for an unknown host, and a DTO with only local fields when the
	 * host has no remote id; otherwise the management record for that one host is fetched and
	 * merged.
	 */
	public RespJson getHostDetail(Map<String, Object> paramMap)
			throws APIException {
		try {
			MonitorHostDetailDto monitorHostDetailDto = new MonitorHostDetailDto();

			String hostId = (String) paramMap.get("hostId");

			HostEntity host = hostDao.get(hostId);
			if (host == null) {
				return RespJsonFactory.buildOK(monitorHostDetailDto);
			}
			String siteId = host.getCluster().getArea().getSite().getId();

			// 获取管理接口信息
			JSONObject hostMgmJsonObj = null;
			if (StringUtils.isNotBlank(host.getRelateId())) {
				// A non-200 reply from the management interface throws and fails the whole detail
				// request.
				hostMgmJsonObj = getHostMgmInfo(siteId, host.getRelateId());
			}

			monitorHostDetailDto = getShowDetailDto(host, hostMgmJsonObj);
			return RespJsonFactory.buildOK(monitorHostDetailDto);
		} catch (Exception e) {
			logger.error("getHostDetail fail:", e);
			throw new APIException("getHostDetail fail:" + e.getMessage());
		}
	}

	/**
	 * Lists hosts for one site, or for every site when site is null, making one management call
	 * and one component call per site that has hosts, then matching each host locally.
	 */
	public RespJson list(String site) throws APIException {

		try {
			JSONArray retJsonArray = new JSONArray();
			List<SiteEntity> sites = new ArrayList<SiteEntity>();
			if (site == null) {
				sites = siteDao.list(null);
			} else {
				// siteDao.get may return null for an unknown id; the null check in the loop skips
				// it, giving an empty list.
				sites.add(siteDao.get(site));
			}
			for (SiteEntity siteEntity : sites) {
				if (siteEntity == null) {
					continue;
				}
				String siteId = siteEntity.getId();
				Map<String, Object> hostParamMap = new HashMap<String, Object>();
				hostParamMap.put("siteId", siteId);
				List<HostEntity> hosts = hostDao.list(hostParamMap);
				// Sites without hosts are skipped before any remote call is made.
				if (hosts.size() == 0) {
					continue;
				}

				// 获取管理接口信息
				JSONArray hostMgmRespJsonArr = getHostMgmInfoArr(siteId);
				Map<String, JSONObject> hostcomponent = monitorComponentService
						.getAllHostComponentBySite(siteId);
				for (HostEntity host : hosts) {
					JSONObject hostMgmJsonObj = null;
					if (StringUtils.isNotBlank(host.getRelateId())) {
						hostMgmJsonObj = findMgmHostInfo(hostMgmRespJsonArr,
								host.getRelateId());
					}
					// Component status is looked up by local host id, whereas management info is
					// matched by remote id.
					JSONObject componentObj = hostcomponent.get(host.getId());
					MonitorHostDto monitorHostDto = getShowDto(host,
							hostMgmJsonObj, componentObj);
					retJsonArray.add(monitorHostDto);
				}
			}
			return RespJsonFactory.buildOK(retJsonArray);
		} catch (Exception e) {
			logger.error("主机监控查询异常", e);
			throw new APIException("主机监控查询异常:" + e.getMessage());
		}
	}

	/**
	 * The threshold is stored as the dictionary entry's name text and parsed as an integer, so a
	 * non-numeric name fails with a wrapped NumberFormatException; a missing entry also fails
	 * rather than defaulting.
	 */
	public RespJson getThreshold() throws APIException {
		try {
			JSONObject obj = new JSONObject();
			DictEntity dictEntity = dictDao.getByDictTypeCodeAndDictCode(
					"monitor_threshold", "host");
			if (dictEntity == null) {
				throw new Exception("dictDao:未找到主机监控阀配置");
			}
			obj.put("value", new Integer(dictEntity.getName()));
			return RespJsonFactory.buildOK(obj);
		} catch (Exception e) {
			logger.error("获取主机监控阀值异常", e);
			throw new APIException("获取主机监控阀值异常:" + e.getMessage());
		}
	}

	/**
	 * Overwrites the same dictionary entry's name with the value's decimal text; the entry must
	 * already exist, and a null value fails inside the try and is wrapped.
	 */
	public RespJson updateThreshold(Integer value) throws APIException {
		try {
			DictEntity dictEntity = dictDao.getByDictTypeCodeAndDictCode(
					"monitor_threshold", "host");
			if (dictEntity == null) {
				throw new Exception("dictDao:未找到主机监控阀配置");
			}
			dictEntity.setName(value.toString());
			dictDao.update(dictEntity);

			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("更新主机监控阀值 异常", e);
			throw new APIException("更新主机监控阀值 异常:" + e.getMessage());
		}
	}

	/**
	 * Copies local host fields, then, only when management JSON exists, derives used amounts as
	 * capacity minus free: with 16 cpus and 6 free_cpus, cpuUsed is 10.
	 */
	private MonitorHostDetailDto getShowDetailDto(HostEntity host,
			JSONObject hostMgmJsonObj) {
		MonitorHostDetailDto monitorHostDetailDto = new MonitorHostDetailDto();
		monitorHostDetailDto.setAreaId(host.getCluster().getArea().getId());
		monitorHostDetailDto.setAreaName(host.getCluster().getArea().getName());
		monitorHostDetailDto.setClusterId(host.getCluster().getId());
		monitorHostDetailDto.setClusterName(host.getCluster().getName());
		monitorHostDetailDto.setName(host.getName());
		monitorHostDetailDto.setId(host.getId());
		monitorHostDetailDto.setRelateId(host.getRelateId());
		monitorHostDetailDto.setSshIp(host.getSshIp());
		monitorHostDetailDto.setRoom(host.getRoom());
		monitorHostDetailDto.setSeat(host.getSeat());

		if (hostMgmJsonObj != null) {
			// Every remote read here expects an "Engine" object and a "volume_drivers" array; if
			// either is absent the call throws and getHostDetail reports the failure.
			int cpuCount = hostMgmJsonObj.getJSONObject("Engine").getIntValue(
					"cpus");
			monitorHostDetailDto.setCpuCount(cpuCount);
			int cpuFree = hostMgmJsonObj.getJSONObject("Engine").getIntValue(
					"free_cpus");
			monitorHostDetailDto.setCpuUsed(cpuCount - cpuFree);
			long memCount = hostMgmJsonObj.getJSONObject("Engine")
					.getLongValue("memory");
			monitorHostDetailDto.setMemCount(memCount);
			long memFree = hostMgmJsonObj.getJSONObject("Engine")
					.getLongValue("free_memory");
			monitorHostDetailDto.setMemUsed(memCount - memFree);

			monitorHostDetailDto.setEnabled(hostMgmJsonObj
					.getBoolean("enabled"));
			// The enabled flag's text form is looked up in the "status_enabled" dictionary type to
			// get its display text.
			monitorHostDetailDto.setEnabledText(dictTypeCache.getTextFromCache(
					"status_enabled",
					String.valueOf(monitorHostDetailDto.getEnabled())));
			String register_at = hostMgmJsonObj.getString("register_at");
			monitorHostDetailDto.setJoinTime(register_at);

			// 处理存储
			List<Map<String, Long>> localHddList = new ArrayList<Map<String, Long>>();
			List<Map<String, Long>> localSsdList = new ArrayList<Map<String, Long>>();
			List<Map<String, Long>> otherdiskList = new ArrayList<Map<String, Long>>();
			JSONArray volumeArr = hostMgmJsonObj.getJSONArray("volume_drivers");
			// Groups volumes by type: "local:HDD" and "local:SSD" get their own lists and every
			// other type goes to the third; each entry holds total and used, so total 500 with
			// free 200 gives used 300. A volume without a type or without total or free throws
			// while unboxing.
			for (int i = 0; i < volumeArr.size(); i++) {
				Map<String, Long> temp = new HashMap<String, Long>();
				JSONObject volume = volumeArr.getJSONObject(i);
				String volumetype = volume.getString("type");
				switch (volumetype) {
				case "local:HDD":
					temp.put("total", volume.getLong("total"));
					temp.put("used", volume.getLong("total")
							- volume.getLong("free"));
					localHddList.add(temp);
					break;
				case "local:SSD":
					temp.put("total", volume.getLong("total"));
					temp.put("used", volume.getLong("total")
							- volume.getLong("free"));
					localSsdList.add(temp);
					break;
				default:
					temp.put("total", volume.getLong("total"));
					temp.put("used", volume.getLong("total")
							- volume.getLong("free"));
					otherdiskList.add(temp);
					break;
				}
			}
			monitorHostDetailDto.setLocalHdds(localHddList);
			monitorHostDetailDto.setLocalSsds(localSsdList);
			monitorHostDetailDto.setOtherdisks(otherdiskList);
			return monitorHostDetailDto;
		}
		return monitorHostDetailDto;
	}

	/**
	 * Builds one list row: location and name from the entity, component statuses only when
	 * componentObj is present, and capacity figures only when management JSON was matched, so an
	 * unmatched host keeps the DTO's default numbers.
	 */
	private MonitorHostDto getShowDto(HostEntity host,
			JSONObject hostMgmJsonObj, JSONObject componentObj) {
		MonitorHostDto monitorHostDto = new MonitorHostDto();
		monitorHostDto.setAreaId(host.getCluster().getArea().getId());
		monitorHostDto.setAreaName(host.getCluster().getArea().getName());
		monitorHostDto.setClusterId(host.getCluster().getId());
		monitorHostDto.setClusterName(host.getCluster().getName());
		monitorHostDto.setSiteId(host.getCluster().getArea().getSite().getId());
		monitorHostDto.setSiteName(host.getCluster().getArea().getSite()
				.getName());
		monitorHostDto.setName(host.getName());
		monitorHostDto.setId(host.getId());
		monitorHostDto.setSshIp(host.getSshIp());

		if (componentObj != null) {
			monitorHostDto.setHostStatus(componentObj
					.getString("host_status"));
			monitorHostDto.setDockerPluginStatus(componentObj
					.getString("docker_plugin_status"));
			monitorHostDto.setDockerStatus(componentObj
					.getString("docker_status"));
			monitorHostDto.setSwarmAgentStatus(componentObj
					.getString("swarm_agent_status"));
		}

		if (hostMgmJsonObj != null) {

			int maxContainer = hostMgmJsonObj.getIntValue("max_container");
			monitorHostDto.setMaxContainer(maxContainer);

			// Used containers is simply the length of the "containers" array, independent of the
			// "max_container" figure.
			int useContainer = hostMgmJsonObj.getJSONArray("containers")
					.size();
			monitorHostDto.setUsedContainer(useContainer);

			int cpuCount = hostMgmJsonObj.getJSONObject("Engine").getIntValue(
					"cpus");
			monitorHostDto.setCpuCount(cpuCount);
			int cpuFree = hostMgmJsonObj.getJSONObject("Engine").getIntValue(
					"free_cpus");
			monitorHostDto.setCpuUsed(cpuCount - cpuFree);

			long memCount = hostMgmJsonObj.getJSONObject("Engine")
					.getLongValue("memory");
			monitorHostDto.setMemCount(memCount);
			long memFree = hostMgmJsonObj.getJSONObject("Engine")
					.getLongValue("free_memory");
			monitorHostDto.setMemUsed(memCount - memFree);

			// Bandwidth used is bandwidth minus idle_bandwidth, e.g. 1000 and 400 give 600.
			long bandwidthCount = hostMgmJsonObj.getJSONObject("Engine")
					.getLongValue("bandwidth");
			monitorHostDto.setBandwithCount(bandwidthCount);
			long bandwidthFree = hostMgmJsonObj.getJSONObject("Engine")
					.getLongValue("idle_bandwidth");
			monitorHostDto.setBandwithUsed(bandwidthCount - bandwidthFree);

			// 处理存储
			List<Map<String, Long>> localHddList = new ArrayList<Map<String, Long>>();
			List<Map<String, Long>> localSsdList = new ArrayList<Map<String, Long>>();
			List<Map<String, Long>> otherdiskList = new ArrayList<Map<String, Long>>();
			JSONArray volumeArr = hostMgmJsonObj.getJSONArray("volume_drivers");
			for (int i = 0; i < volumeArr.size(); i++) {
				Map<String, Long> temp = new HashMap<String, Long>();
				JSONObject volume = volumeArr.getJSONObject(i);
				String volumetype = volume.getString("type");
				switch (volumetype) {
				case "local:HDD":
					temp.put("total", volume.getLong("total"));
					temp.put("used", volume.getLong("total")
							- volume.getLong("free"));
					localHddList.add(temp);
					break;
				case "local:SSD":
					temp.put("total", volume.getLong("total"));
					temp.put("used", volume.getLong("total")
							- volume.getLong("free"));
					localSsdList.add(temp);
					break;
				default:
					temp.put("total", volume.getLong("total"));
					temp.put("used", volume.getLong("total")
							- volume.getLong("free"));
					otherdiskList.add(temp);
					break;
				}
			}
			monitorHostDto.setLocalHdds(localHddList);
			monitorHostDto.setLocalSsds(localSsdList);
			monitorHostDto.setOtherdisks(otherdiskList);

			return monitorHostDto;
		}
		return monitorHostDto;

	}

	/**
	 * Fetches all hosts known to the site's management interface; the reply data is cast to an
	 * array, and a non-200 status throws.
	 */
	private JSONArray getHostMgmInfoArr(String siteId) throws APIException {
		String url = "/v1.0/hosts";
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm",
				url);
		if (httpRespJson.getStatus() != 200) {
			throw new APIException(httpRespJson.getMsg());
		}

		return (JSONArray) httpRespJson.getData();
	}

	/**
	 * Fetches one host's management record by its remote id; the reply data is cast to an object.
	 */
	private JSONObject getHostMgmInfo(String siteId, String hostId)
			throws APIException {
		String url = "/v1.0/hosts/" + hostId;
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm",
				url);
		if (httpRespJson.getStatus() != 200) {
			throw new APIException(httpRespJson.getMsg());
		}

		return (JSONObject) httpRespJson.getData();
	}

	/**
	 * Linear search for the first element whose "id" equals the given remote id; returns null for
	 * a null array or no match, which getShowDto treats as no capacity data.
	 */
	private JSONObject findMgmHostInfo(JSONArray mgmHostRespJsonArr, String id) {
		if (mgmHostRespJsonArr == null) {
			return null;
		}
		for (int i = 0; i < mgmHostRespJsonArr.size(); i++) {
			JSONObject hostJsonObj = mgmHostRespJsonArr.getJSONObject(i);
			if (hostJsonObj.getString("id").equals(id)) {
				return hostJsonObj;
			}
		}
		return null;
	}

	/**
	 * Opens the template at filePath, takes its first sheet, and writes one row per host from
	 * list(siteId), so a null siteId exports every site.
	 */
	public Workbook download(String filePath, String siteId)
			throws APIException {
		try {
			Workbook workbook = ExcelUtil.getWorkbook(new File(filePath));
			Sheet sheet = workbook.getSheetAt(0);
			RespJson respJson = list(siteId);
			// The list data is a JSONArray, which implements List, so the cast succeeds at runtime
			// and the elements are the MonitorHostDto objects added by list.
			@SuppressWarnings("unchecked")
			List<MonitorHostDto> monitorHostDtos = (List<MonitorHostDto>) respJson
					.getData();

			// Data starts at row index 2, and that row is the style template: rows already present
			// in the sheet are overwritten, missing ones are created and styled by copying it.
			int titleCnt = 2;
			Row row;
			Row baseRow = sheet.getRow(titleCnt);
			int rowIndex = titleCnt;
			for (MonitorHostDto monitorHostDto : monitorHostDtos) {
				row = sheet.getRow(rowIndex);

				if (null == row) {
					row = sheet.createRow(rowIndex);
					ExcelUtil.copyRow(workbook, baseRow, row);
				}

				row.getCell(0).setCellValue(monitorHostDto.getName());
				row.getCell(1).setCellValue(monitorHostDto.getAreaName());
				row.getCell(2).setCellValue(monitorHostDto.getClusterName());
				row.getCell(3).setCellValue(monitorHostDto.getSshIp());
				row.getCell(4).setCellValue(monitorHostDto.getUsedContainer());
				row.getCell(5).setCellValue(monitorHostDto.getMaxContainer());

				// Rate cells are filled only for a non-zero denominator, otherwise left as the
				// template has them; 3 used of 8 gives 37.5 before NumberUtils.retainDigits is
				// applied with 1 and a '%' is appended.
				if (monitorHostDto.getMaxContainer() != 0) {
					String containerRates = NumberUtils.retainDigits(
							(monitorHostDto.getUsedContainer() * 100)
									/ ((monitorHostDto.getMaxContainer() * 1.0)),
							1)
							+ "%";
					row.getCell(6).setCellValue(containerRates);
				}

				row.getCell(7).setCellValue(monitorHostDto.getCpuUsed());
				row.getCell(8).setCellValue(monitorHostDto.getCpuCount());
				if (monitorHostDto.getCpuCount() != 0) {
					String cpuRates = NumberUtils.retainDigits(
							(monitorHostDto.getCpuUsed() * 100)
									/ (monitorHostDto.getCpuCount() * 1.0), 1)
							+ "%";
					row.getCell(9).setCellValue(cpuRates);
				}

				// Memory and disk figures are divided by 1024 three times and rounded up, so
				// 3,300,000,000 becomes 4 and exactly 3,221,225,472 becomes 3.
				row.getCell(10).setCellValue(
						Math.ceil((monitorHostDto.getMemUsed() / 1024.0 / 1024.0 / 1024.0)));
				row.getCell(11).setCellValue(
						Math.ceil((monitorHostDto.getMemCount() / 1024.0 / 1024.0 / 1024.0)));
				if (monitorHostDto.getMemCount() != 0) {
					String memRates = NumberUtils.retainDigits(
							(monitorHostDto.getMemUsed() * 100)
									/ (monitorHostDto.getMemCount() * 1.0), 1)
							+ "%";
					row.getCell(12).setCellValue(memRates);
				}

				// Hdd
				List<Map<String, Long>> localHdds = monitorHostDto
						.getLocalHdds();
				// Only the first HDD volume is exported; further HDD volumes are not written
				// anywhere.
				if (localHdds != null && localHdds.size() > 0) {
					row.getCell(13).setCellValue(
							Math.ceil((localHdds.get(0).get("used") / 1024.0 / 1024.0 / 1024.0)));
					row.getCell(14).setCellValue(
							Math.ceil((localHdds.get(0).get("total") / 1024.0 / 1024.0 / 1024.0)));
					if (localHdds.get(0).get("total") != 0) {
						String localRates = NumberUtils.retainDigits(
								(localHdds.get(0).get("used") * 100)
										/ (localHdds.get(0).get("total") * 1.0),
								1)
								+ "%";
						row.getCell(15).setCellValue(localRates);
					}
				}

				// Ssd
				List<Map<String, Long>> localSsds = monitorHostDto
						.getLocalSsds();
				// Likewise only the first SSD; volumes in the other-disk group are never exported.
				if (localSsds != null && localSsds.size() > 0) {
					row.getCell(16).setCellValue(
							Math.ceil(localSsds.get(0).get("used") / 1024.0 / 1024.0 / 1024.0));
					row.getCell(17).setCellValue(
							Math.ceil(localSsds.get(0).get("total") / 1024.0 / 1024.0 / 1024.0));
					if (localSsds.get(0).get("total") != 0) {
						String localRates = NumberUtils.retainDigits(
								(localSsds.get(0).get("used") * 100)
										/ (localSsds.get(0).get("total") * 1.0),
								1)
								+ "%";
						row.getCell(18).setCellValue(localRates);
					}
				}

				// Bandwidth is written in raw units, not divided like memory and disk.
				row.getCell(19).setCellValue(monitorHostDto.getBandwithUsed());
				row.getCell(20).setCellValue(monitorHostDto.getBandwithCount());

				if (monitorHostDto.getBandwithCount() != 0) {
					String bandwidthRates = NumberUtils.retainDigits(
							(monitorHostDto.getBandwithUsed() * 100)
									/ (monitorHostDto.getBandwithCount() * 1.0),
							1)
							+ "%";
					row.getCell(21).setCellValue(bandwidthRates);
				}
				rowIndex++;
			}
			// Column widths are adjusted once, after all rows are written.
			ExcelUtil.autoSizeColumn(sheet);
			return workbook;
		} catch (Exception e) {
			logger.error("主机监控下载异常", e);
			throw new APIException("主机监控下载异常" + e.getMessage());
		}
	}
}
