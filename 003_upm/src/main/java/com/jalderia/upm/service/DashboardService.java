/*
 * Builds the dashboard's summary responses by combining database rows from the DAOs with per-site
 * data fetched over HTTP through the interface_type_mgm endpoint and with status metrics read
 * through inherited helpers. Public methods query the DAOs, make one remote call per distinct site
 * (and per sub-service type where status metrics are needed), fold the results into counters keyed
 * by status or resource name, and wrap them with RespJsonFactory. getServStatus and
 * getUserServInfos run the same pipeline: gather distinct site ids and sub-service type names,
 * read the last two minutes of status metrics, then let ServService judge each service. Each
 * public method logs any exception and rethrows it as APIException.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dao.ClusterDao;
import com.jalderia.upm.dao.HostDao;
import com.jalderia.upm.dao.MonitorEventDao;
import com.jalderia.upm.dao.MonitorResourceDao;
import com.jalderia.upm.dao.OrderDao;
import com.jalderia.upm.dao.PortDao;
import com.jalderia.upm.dao.ServDao;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.MonitorResourceEntity;
import com.jalderia.upm.entity.OrderEntity;
import com.jalderia.upm.entity.PortEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DashboardService extends BaseService{
	
	@Resource
	private OrderDao orderDao;
	
	@Resource
	private ClusterDao clusterDao;
	@Resource
	private HostDao hostDao;
	@Resource
	private PortDao portDao;
	@Resource
	private ServDao servDao;
	@Resource
	private MonitorResourceDao monitorResourceDao;
	@Resource
	private MonitorSubServService monitorSubServService;

	
	@Resource
	private SubServService subServService;
	@Resource
	private MonitorEventDao monitorEventDao;
	
	@Resource
	private ServService servService;
	/**
	 * Counts the orders matching siteId and owner by status. The four keys are seeded with zero so
	 * the response always carries them. An order whose status is not one of the four makes
	 * maps.get return null, the unboxing throws, and the call ends as an APIException.
	 */
	public RespJson getOrderStatus(String siteId, String owner) throws APIException {
		try {
			Map<String, Integer> maps = new HashMap<String, Integer>();
			maps.put("approved", 0);
			maps.put("executed", 0);
			maps.put("unapproved", 0);
			maps.put("unapprove", 0);
			
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("siteId", siteId);
			paramMap.put("owner", owner);
			List<OrderEntity> orders = orderDao.list(paramMap);
			
			for (OrderEntity order : orders) {
				 
				maps.put(order.getStatus(),maps.get(order.getStatus())+1);
				
			}
			return RespJsonFactory.buildOK(maps);
		} catch (Exception e) {
			logger.error("getOrderStatus fail:", e);
			throw new APIException("getOrderStatus fail:" + e.getMessage());
		}
		
	}
	
	/**
	 * Counts services by health status. For example, three services judged passing, passing and
	 * critical give passing=2, critical=1, warning=0 and unknown=0.
	 */
	public RespJson getServStatus(String siteId, String owner) throws APIException {
		try {
			Map<String, Integer> maps = new HashMap<String, Integer>();
			maps.put("critical", 0);
			maps.put("passing", 0);
			maps.put("unknown", 0);
			maps.put("warning", 0);
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("siteId", siteId);
			paramMap.put("owner", owner);
			List<ServEntity> servList = servDao.list(paramMap);
			// With no services, the zero-seeded map is returned at once, so no site or metric
			// lookups are made.
			if(servList.isEmpty()){
				return RespJsonFactory.buildOK(maps);
			}
			
			// Distinct site ids of the services, in first-seen order; each one is queried once per
			// sub-service type below.
			List<String> siteIds = new ArrayList<String>();
			for(ServEntity serv : servList)
			{
				String servSiteId = serv.getOrder().getArea().getSite().getId();
				if(!siteIds.contains(servSiteId))
				{
					siteIds.add(servSiteId);
				}
			}
			
			
			
			// Distinct sub-service definition names across all services, used to pick one status
			// metric per type.
			List<String> subServTypes = new ArrayList<String>();
			for(ServEntity serv : servList)
			{
				List<SubServEntity> subServs = serv.getSubServs();
				for(SubServEntity subServ: subServs)
				{
					String dfSubServName = subServ.getSubOrder().getDefinitionSubServ().getName();
					if(!subServTypes.contains(dfSubServName))
						subServTypes.add(dfSubServName);
				}
			}
			
			
			JSONArray unitStatusMonitors = new JSONArray();
			// The window is in seconds, not milliseconds, and covers the last 120 seconds;
			// getLatestUnitMonitor then keeps the newest sample per unit.
			long endTime = System.currentTimeMillis() / 1000;
			long startTime = endTime - 2 * 60 ;
			
			for(String servSiteId : siteIds)
			{
				for(String subServType : subServTypes)
				{
					String statusMetric = definitionMetricCache.getMetric(subServType, "status");
					// Total remote reads are sites × types; for example, 2 sites and 3 sub-service
					// types give 6 calls.
					unitStatusMonitors.addAll(listUnitMonitorInfoFromHS(servSiteId,
							startTime, endTime, statusMetric));
				}
			}
			
			Map<String,Map<String,JSONObject>> unitStatusMonitor_latest = getLatestUnitMonitor(unitStatusMonitors);
			
			// Topologies are keyed by service id, so each service's topology is looked up by
			// serv.getId() in the loop below.
			Map<String, JSONObject> servTopologys = servService.getTopology(servList);
			
			
			
			
			
			
			for(ServEntity serv : servList)
			{
				
				String status = servService.getServStatus(serv, unitStatusMonitor_latest);
				String availableStatus = servService.getAvailableStatus(servTopologys.get(serv.getId()), serv.getOrder().getDefinitionServ().getCode());
				String mergeStatus = status;
				String servType = serv.getOrder().getDefinitionServ().getName();
				 // Only services whose definition name is "upsql_upproxy_swm" combine the metric
				 // status with the topology-based availability; the others use the metric status
				 // alone.
				 if("upsql_upproxy_swm".equals(servType)){
					 mergeStatus = mergeStatus(status, availableStatus);
				 }
				// The key must already exist in maps; mergeStatus only returns the four seeded
				// keys.
				maps.put(mergeStatus,maps.get(mergeStatus)+1);
				
			}
			
			return RespJsonFactory.buildOK(maps);
		} catch (Exception e) {
			logger.error("getServStatus fail:", e);
			throw new APIException("getServStatus fail:" + e.getMessage());
		}
		
	}
	
	// the worse of the two statuses wins; passing only if both are passing
	private String mergeStatus(String status, String availableStatus)
	{
		
		// The checks run from worst to best. For example, status "passing" with availability
		// "warning" gives "warning". A pair such as "passing" and null falls through to the final
		// "unknown".
		if("critical".equals(status) || "critical".equals(availableStatus))
		{
			return "critical";
		}
		else if("warning".equals(status) || "warning".equals(availableStatus)){
			return "warning";
		}
		else if("unknown".equals(status) || "unknown".equals(availableStatus)){
			return "unknown";
		}
		else if("passing".equals(status) && "passing".equals(availableStatus)){
			
			return "passing";
		}
		else{
			return "unknown";
		}
	}
	
	/**
	 * Collects the three site figures into one object; a failure in any of them, including the
	 * remote networking call, fails the whole response.
	 */
	public RespJson getSiteInfo(String siteId) throws APIException {
		try {
			JSONObject ret = new JSONObject();
			ret.put("networking", getSiteNetWorkingInfo(siteId));
			ret.put("port", getSitePortInfo(siteId));
			ret.put("service", getSiteServInfo(siteId));
			return RespJsonFactory.buildOK(ret);
		} catch (Exception e) {
			logger.error("getSiteInfo fail:", e);
			throw new APIException("getSiteInfo fail:" + e.getMessage());
		}
		
	}
	
	/**
	 * The caller's map is modified in place: "send" is set to false for the first count, then to
	 * true. countEvent runs after that, so it receives the map with send=true still set, and the
	 * caller sees that value afterwards.
	 */
	public RespJson getMonotorAlarmResource( Map<String, Object> paramMapr) throws APIException {
		try {
			paramMapr.put("send", false);
			int nosend= monitorEventDao.countAlarm(paramMapr);
			paramMapr.put("send", true);
			int sended = monitorEventDao.countAlarm(paramMapr);
			int event_counts = monitorEventDao.countEvent(paramMapr);
	
			JSONObject ret = new JSONObject();
			ret.put("alarm_sended", sended);
			ret.put("alarm_nosend", nosend);
			ret.put("event_counts", event_counts);
			
			return RespJsonFactory.buildOK(ret);
		} catch (Exception e) {
			logger.error("getMonotorAlarmResource fail:", e);
			throw new APIException("getMonotorAlarmResource fail:" + e.getMessage());
		}
		
	}
	
	/**
	 * Returns 25 hourly points, newest first. Timestamps are whole hours in milliseconds. Hours
	 * with no stored row keep null counts rather than zero.
	 */
	public RespJson getMonitorResource(String siteId) throws APIException {
		try {
			int num = 25;
			
			JSONArray retJsonArray = new JSONArray();
			Long hour = new Long(60*60*1000);//一小时的毫秒数
			// Floors the current time to the hour and steps back one hour. For example,
			// now=7,500,000 ms gives 7,200,000 floored and start=3,600,000, so the last
			// still-running hour is never reported.
			Long start = System.currentTimeMillis()/hour*hour - hour;
			
			// Reads rows from one hour before the oldest bucket (start-24h) onward. Only rows
			// whose timestamp equals a bucket exactly are matched below.
			Map<Long,MonitorResourceEntity> maps = getMonitorResourceMap(siteId,start - num*hour);
			
			for (int i = 0; i < num; i++) {
				JSONObject object = new JSONObject();
			 
				Long time = start-i*hour;
				object.put("timestamp", time);
				object.put("containerCnt", null);
				object.put("hostCnt", null);
				if (maps.containsKey(time)) {
					MonitorResourceEntity data = maps.get(time);
					object.put("containerCnt", data.getContainerCnt());
					object.put("hostCnt", data.getHostCnt());
				}
				retJsonArray.add(object);
			}
	
			return RespJsonFactory.buildOK(retJsonArray);
		} catch (Exception e) {
			logger.error("getMonitorResource fail:", e);
			throw new APIException("getMonitorResource fail:" + e.getMessage());
		}
		
	}
	
	/**
	 * Returns the remote sub-service objects that belong to the local services matched by
	 * paramMap. It makes one remote call per distinct site, indexes the replies by their "id", and
	 * keeps only those whose id equals a local sub-service's relateId.
	 */
	private JSONArray getSubServInfosFromMGM(Map<String, Object> paramMap) throws APIException{
		JSONArray ret = new JSONArray();
		List<ServEntity> servs = servDao.list(paramMap);
		if(servs.size() == 0){
			return ret;
		}
		
		List<String> siteIds = new ArrayList<String>();
		for(ServEntity serv : servs)
		{
			String siteId = serv.getOrder().getArea().getSite().getId();
			if(!siteIds.contains(siteId))
			{
				siteIds.add(siteId);
			}
		}
		
		
		
		List<String> subServTypes = new ArrayList<String>();
		for(ServEntity serv : servs)
		{
			List<SubServEntity> subServs = serv.getSubServs();
			for(SubServEntity subServ: subServs)
			{
				String dfSubServName = subServ.getSubOrder().getDefinitionSubServ().getName();
				if(!subServTypes.contains(dfSubServName))
					subServTypes.add(dfSubServName);
			}
		}
		
		Map<String, JSONObject> mgmServInfos = new HashMap<String, JSONObject>();
		for(String siteId : siteIds)
		{
			
			// Each call asks one site for the remote records of all collected sub-service types at
			// once.
			JSONArray subservMgms = subServService.listServInfosFromMGM(siteId, subServTypes);
			for(Object tmp : subservMgms)
			{
				JSONObject subservObj = (JSONObject) tmp;
			
				// A later record with the same id replaces an earlier one, so each remote id maps
				// to one object.
				mgmServInfos.put(subservObj.getString("id"), subservObj);
			}
		
		}
		
		for (ServEntity serv : servs) {
			List<SubServEntity> subServs = serv.getSubServs();
			for (SubServEntity subServ : subServs) {
				// Sub-services with no relateId are not linked to a remote record and are skipped.
				if(subServ.getRelateId() == null){
					continue;
				}
				if(mgmServInfos.containsKey(subServ.getRelateId())  ){
					// Output follows the order of services and their sub-services. Two
					// sub-services with the same relateId each add the same object.
					ret.add(mgmServInfos.get(subServ.getRelateId()) );
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Builds one row per service with its merged status and its service, business subsystem,
	 * business system and site names. Status is derived the same way as in getServStatus.
	 */
	public RespJson getUserServInfos(
			Map<String, Object> seachMap) throws APIException {
		try {
			JSONArray ret = new JSONArray();
			
			List<ServEntity> servs = servDao.list(seachMap);
			// Unlike getServStatus, this method also treats a null list from the DAO as empty.
			if (servs == null || servs.size() == 0) {
				return RespJsonFactory.buildOK(ret);
			}
			
			List<String> siteIds = new ArrayList<String>();
			for(ServEntity serv : servs)
			{
				String siteId = serv.getOrder().getArea().getSite().getId();
				if(!siteIds.contains(siteId))
				{
					siteIds.add(siteId);
				}
			}
			
			
			
			List<String> subServTypes = new ArrayList<String>();
			for(ServEntity serv : servs)
			{
				List<SubServEntity> subServs = serv.getSubServs();
				for(SubServEntity subServ: subServs)
				{
					String dfSubServName = subServ.getSubOrder().getDefinitionSubServ().getName();
					if(!subServTypes.contains(dfSubServName))
						subServTypes.add(dfSubServName);
				}
			}
			
			
			JSONArray unitStatusMonitors = new JSONArray();
			long endTime = System.currentTimeMillis() / 1000;
			long startTime = endTime - 2 * 60 ;
			
			for(String servSiteId : siteIds)
			{
				for(String subServType : subServTypes)
				{
					String statusMetric = definitionMetricCache.getMetric(subServType, "status");
					unitStatusMonitors.addAll(listUnitMonitorInfoFromHS(servSiteId,
							startTime, endTime, statusMetric));
				}
			}
			
			Map<String,Map<String,JSONObject>> unitStatusMonitor_latest = getLatestUnitMonitor(unitStatusMonitors);
			Map<String, JSONObject> servTopologys = servService.getTopology(servs);
			
			
			// Rows keep the DAO's service order, one row for each service.
			for(int servIndex=0;servIndex<servs.size();servIndex++){
				ServEntity serv = servs.get(servIndex);
				JSONObject servObj = new JSONObject();
				
				String status = servService.getServStatus(serv, unitStatusMonitor_latest);
				String availableStatus = servService.getAvailableStatus(servTopologys.get(serv.getId()), serv.getOrder().getDefinitionServ().getCode());
				String mergeStatus = status;
				String servType = serv.getOrder().getDefinitionServ().getName();
				 if("upsql_upproxy_swm".equals(servType)){
					 mergeStatus = mergeStatus(status, availableStatus);
				 }
				 servObj.put("mergeStatus", mergeStatus);
				servObj.put("servName", serv.getServName());
				servObj.put("businessSubSystemName", serv.getOrder().getBusinessSubSystem().getName());
				servObj.put("businessSystemName", serv.getOrder().getBusinessSubSystem().getBusinessSystem().getName());
				servObj.put("siteName", serv.getOrder().getArea().getSite().getName());
			
				ret.add(servObj);
				
			}
			
			return RespJsonFactory.buildOK(ret);
			
		} catch (Exception e) {
			logger.error("getServInfos fail:", e);
			throw new APIException("getServInfos fail:" + e.getMessage());
		}
	}
	
	/**
	 * Totals CPU, memory, disk and container counts across the matched services' remote
	 * sub-service records. Services are counted from the DAO, so servCounts can differ from what
	 * the remote records cover.
	 */
	public RespJson getServStatistics(
			Map<String, Object> seachMap) throws APIException {
		try {
			
			JSONObject ret = new JSONObject();
			int cpuCounts = 0;
			int containerCounts = 0;
			int servCounts = 0;
			Long memCounts = new Long(0);
			Long diskCounts = new Long(0);
			List<ServEntity> servs = servDao.list(seachMap);
			
			if (servs != null) {
				servCounts = servs.size();
			}
			
		    // This reruns servDao.list with the same map inside getSubServInfosFromMGM, so the
		    // services are read twice.
		    JSONArray subservinfos =  getSubServInfosFromMGM(seachMap);
			
			for(Object tmp : subservinfos)
			{
				JSONObject subServObj = (JSONObject) tmp;
				
				int unitNum = subServObj.getJSONArray("units").size();
				containerCounts += unitNum;
				
				// Per-unit requirements are multiplied by the unit count. For example, ncpu=2 with
				// 3 units adds 6 to cpuCounts.
				cpuCounts += subServObj.getJSONObject("unit_require").getJSONObject("require").getIntValue("ncpu") * unitNum;
				memCounts = memCounts + subServObj.getJSONObject("unit_require").getJSONObject("require").getLong("memory") * unitNum;
				
				
				JSONArray volumeInfos = subServObj.getJSONObject("unit_require").getJSONArray("volumes");
				// Only volumes named "DAT" or "LOG" add to diskCounts. For example, DAT 10 and LOG
				// 5 with 2 units add 30; volumes with other names are ignored.
				for(int i = 0; i < volumeInfos.size(); i++)
				{
					JSONObject volumeInfo =  volumeInfos.getJSONObject(i);
					if(volumeInfo.getString("name").equals("DAT")){
						diskCounts = diskCounts + volumeInfo.getLong("size") * unitNum;
					}
					else if(volumeInfo.getString("name").equals("LOG")){
						diskCounts = diskCounts + volumeInfo.getLong("size") * unitNum;
					}
				}
				
				
			}
			
			
			ret.put("cpuCounts", cpuCounts);
			ret.put("containerCounts", containerCounts);
			ret.put("servCounts", servCounts);
			ret.put("memCounts", memCounts);
			ret.put("diskCounts", diskCounts);
			
			// Without an "owner" key, backup files are summed for all owners.
			if(seachMap.containsKey("owner")){
				String owner = (String) seachMap.get("owner");
				// The value may be null, because getBackFileStatistics returns null on any failure
				// instead of throwing.
				ret.put("backfilesCounts", getBackFileStatistics(owner));
			}
			else
			{
				ret.put("backfilesCounts", getBackFileStatistics(null));
			}
			
			
			return RespJsonFactory.buildOK(ret);
			
		} catch (Exception e) {
			logger.error("getUserServStatistics fail:", e);
			throw new APIException("getUserServStatisticss fail:" + e.getMessage());
		}
	}
	
	/**
	 * Sums the "size" of backup files across every site returned by siteDao.list(null), not just
	 * the searched sites. Any failure, on any site, is logged and turns the whole result into
	 * null.
	 */
	private Long getBackFileStatistics(String owner){
		
		try{
			Long backfilesCounts = new Long(0);
		
			List<SiteEntity> sites = siteDao.list(null);
		
			if(sites == null)
			{
				return backfilesCounts;
			}
			
			for(SiteEntity site : sites)
			{
				    JSONArray backfiles = getBackFilesFromMGM(site.getId(), owner);
				    for(Object tmp : backfiles)
					{
						JSONObject backfile = (JSONObject) tmp;
						backfilesCounts = backfilesCounts + backfile.getLong("size");
					}
			
			
			}
			
			return backfilesCounts;
		} catch (Exception e) {
			logger.error("getBackFileStatistics fail:", e);
			return null;
		}
		
		
	}
	
	/**
	 * A non-null override_vip is sent as the "tag" query parameter; null lists all backup files. A
	 * non-200 reply is raised with the reply's message.
	 */
	private JSONArray getBackFilesFromMGM(String siteId, String override_vip)throws Exception
	{
	
		String url;
		
		if(override_vip != null){
			String urlPattern = "/{0}/backupfiles?tag={1}";
			url = MessageFormat.format(urlPattern, "v1.0", override_vip);
		}
		else{
			String urlPattern = "/{0}/backupfiles";
			url = MessageFormat.format(urlPattern, "v1.0");
		}
			
		RespJson httpRespJson = sendHttpGet(siteId,
				"interface_type_mgm", url);

		if (httpRespJson.getStatus() == 200) {
			
			return (JSONArray) httpRespJson.getData();
		} else {
			throw new Exception( httpRespJson.getMsg());
		}
	}
	
	/**
	 * Fetches the site's networkings list. A non-200 reply becomes an APIException carrying the
	 * remote message.
	 */
	private JSONArray getNetWorkInfoFromMGM(String siteId) throws APIException {
		String urlPattern = "/{0}/networkings";
		String url = MessageFormat.format(urlPattern, "v1.0");

		RespJson httpRespJson = sendHttpGet(siteId,
				"interface_type_mgm", url);

		if (httpRespJson.getStatus() == 200) {
			return (JSONArray) httpRespJson.getData();
		} else {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * Indexes the stored resource rows by timestamp so getMonitorResource can look up each hourly
	 * bucket. If two rows share a timestamp, the later one in the list wins.
	 */
	private Map<Long, MonitorResourceEntity> getMonitorResourceMap(String siteId, Long timeStamp) {
		Map<Long, MonitorResourceEntity> maps = new HashMap<Long, MonitorResourceEntity>();
		List<MonitorResourceEntity> datas = monitorResourceDao.listByTimestampAndSiteId(timeStamp, siteId);
		for (MonitorResourceEntity data : datas) {
			maps.put(data.getTimestamp(), data);
		}
		return maps;
	}
	
	private JSONObject getSitePortInfo(String siteId) {
		JSONObject retInfo = new JSONObject();
		List<PortEntity> unused = portDao.listUnused(siteId);
		int all = portDao.countPort(siteId, 0, 999999);
		// Used ports are the counted total minus the unused list. For example, 100 counted and 30
		// unused give used=70.
		retInfo.put("used", all - unused.size());
		retInfo.put("all", all);
		return retInfo;
	}

	/**
	 * Reports only the service total for the site, with no used or free breakdown.
	 */
	private JSONObject getSiteServInfo(String siteId) throws APIException {
		JSONObject retInfo = new JSONObject();
		int all = servDao.countBySiteId(siteId);
		retInfo.put("all", all);
		return retInfo;
	}

	
	private JSONObject getSiteNetWorkingInfo(String siteId) throws APIException {
		JSONArray Infos = getNetWorkInfoFromMGM(siteId);
		JSONObject retInfo = new JSONObject();
		int usedCount = 0;
		int allCount = 0;
		
		// Each networking contributes all of its IPs to the total. An IP counts as used when its
		// unit_id is a non-empty string; an IP with no unit_id makes getString return null, and
		// the equals call then throws.
		for(Object tmp : Infos)
		{
			JSONObject netwokings =  (JSONObject) tmp ;
			JSONArray ips = netwokings.getJSONArray("IPs");
			allCount += ips.size();
			for(Object ip : ips)
			{
				JSONObject ipObj = (JSONObject) ip;
				if(!ipObj.getString("unit_id").equals(""))
					usedCount++;
			}
			
		}
		
		retInfo.put("all", allCount);
		retInfo.put("used", usedCount);
		return retInfo;
	}
	
	/**
	 * Reports aggregated host resources of one cluster, read from its site's remote hosts list
	 * filtered by the cluster's relateId. A missing cluster gives a 410 response, not an
	 * exception.
	 */
	public RespJson getClusterInfo(String clusterId) throws APIException{
		try{
			JSONObject ret = new JSONObject();

			ClusterEntity cluster = clusterDao
					.get(clusterId);

			if (cluster == null) {
				return RespJsonFactory.build(410,
						"该集群不存在");
			}
			
			String siteId = cluster.getArea().getSite().getId();
			String relateClusterId = cluster.getRelateId();
			JSONArray mgmHostInfos = listHostInfoFromMGM(siteId, relateClusterId);
			
			Map<String, Object> clusterInfos = mergeClusterInfo(mgmHostInfos);
			 
			// Keys are the remote cluster id joined directly to the metric name, for example
			// "c1cpu_all". If no host reports that cluster_id, every value here is null.
			ret.put("cpu_all",clusterInfos.get(relateClusterId+"cpu_all"));
			ret.put("cpu_free", clusterInfos.get(relateClusterId+"cpu_free"));
			ret.put("memory_free", clusterInfos.get(relateClusterId+"memory_free"));
			ret.put("memory_all", clusterInfos.get(relateClusterId+"memory_all"));
			ret.put("hostCnt", clusterInfos.get(relateClusterId+"hostCnt"));
			ret.put("containerCnt", clusterInfos.get(relateClusterId+"containerCnt"));
			ret.put("volume_all", clusterInfos.get(relateClusterId+"volume_all"));
			ret.put("volume_free", clusterInfos.get(relateClusterId+"volume_free"));
			
			return RespJsonFactory.buildOK(ret);
			
		} catch (Exception e) {
			logger.error("主页获取集群主机信息异常",e);
			throw new APIException("主页获取集群主机信息异常" + e.getMessage());
		} 
	}
	
	/**
	 * Sums host figures into flat keys built from each host's cluster_id plus a metric name, so
	 * hosts of several clusters can share one map. CPU sums are Integer, while memory, volume,
	 * host and container sums are Long; the casts below depend on that split.
	 */
	private Map<String, Object> mergeClusterInfo(JSONArray mgmHostInfos){
		 
		Map<String, Object> maps = new HashMap<String, Object>();
		
		
		for(Object tmp : mgmHostInfos)
		{
			JSONObject host = (JSONObject) tmp;
			
			
		
			 
			String clusterId = host.getString("cluster_id");
			
			
			String cpuAllkey = clusterId + "cpu_all";
			if(!maps.containsKey(cpuAllkey)){
				maps.put(cpuAllkey,new Integer(0));
			}
			// Adds the host's Engine cpus. For example, hosts with 8 and 16 cpus give cpu_all=24
			// for their cluster.
			maps.put(cpuAllkey, (Integer)maps.get(cpuAllkey) + host.getJSONObject("Engine").getInteger("cpus"));
			
			String cpuFreeKey = clusterId + "cpu_free";
			if(!maps.containsKey(cpuFreeKey)){
				maps.put(cpuFreeKey,new Integer(0));
			}
			maps.put(cpuFreeKey, (Integer)maps.get(cpuFreeKey) + host.getJSONObject("Engine").getInteger("free_cpus"));
			
			String memAllkey = clusterId + "memory_all";
			if(!maps.containsKey(memAllkey)){
				maps.put(memAllkey,new Long(0));
			}
			maps.put(memAllkey, (Long)maps.get(memAllkey) + host.getJSONObject("Engine").getLong("memory"));	
			
			String memFreekey = clusterId + "memory_free";
			if(!maps.containsKey(memFreekey)){
				maps.put(memFreekey,new Long(0));
			}
			maps.put(memFreekey, (Long)maps.get(memFreekey) + host.getJSONObject("Engine").getLong("free_memory"));
			
			String hostkey = clusterId + "hostCnt";
			if(!maps.containsKey(hostkey)){
				maps.put(hostkey,new Long(0));
			}
			maps.put(hostkey, (Long)maps.get(hostkey) + 1);
				 		
			JSONArray volume_drivers =  host.getJSONArray("volume_drivers");
			String volumetotalkey = clusterId + "volume_all";
			// Both volume keys are seeded before the loop, so a cluster whose hosts have no volume
			// drivers still reports 0 instead of null.
			if(!maps.containsKey(volumetotalkey)){
				maps.put(volumetotalkey,new Long(0));
			}
			String volumefreekey = clusterId + "volume_free";
			if(!maps.containsKey(volumefreekey)){
				maps.put(volumefreekey,new Long(0));
			}
			for(Object temp : volume_drivers)
			{
				JSONObject volume = (JSONObject) temp;
				 
					maps.put(volumetotalkey, (Long)maps.get(volumetotalkey) + volume.getLong("total"));
					maps.put(volumefreekey, (Long)maps.get(volumefreekey) + volume.getLong("free"));
			}
			
			String contaierkey = clusterId + "containerCnt";
			if(!maps.containsKey(contaierkey)){
				maps.put(contaierkey,new Long(0));
			}
			// Adds the length of the host's "containers" array to the cluster's container count.
			maps.put(contaierkey, (Long)maps.get(contaierkey) + host.getJSONArray("containers").size());
			
		}
		
		 
		return maps;
	}
	
	/**
	 * The remote cluster id is placed into the "cluster" query parameter by MessageFormat. A
	 * non-200 reply becomes an APIException with the remote message.
	 */
	private JSONArray listHostInfoFromMGM(String siteId, String clusterId)
			throws APIException {
		String urlPattern = "/{0}/hosts?cluster={1}";
		String url = MessageFormat.format(urlPattern, "v1.0", clusterId);

		RespJson httpRespJson = sendHttpGet(siteId,
				"interface_type_mgm", url);

		if (httpRespJson.getStatus() == 200) {
			return (JSONArray) httpRespJson.getData();
		} else {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	
	
	
}
