/*
 * Builds monitoring views of a site's clusters and of a cluster's hosts by joining database
 * records with host data fetched over HTTP from the site's MGM interface. getClusterInfo lists the
 * site's clusters, fetches every MGM host and lets mergeClusterInfo sum CPU, memory and container
 * counts per cluster into one flat map. getHostInfo instead indexes the MGM hosts by id and copies
 * free resources and container details onto each database host. Entities are matched to MGM
 * records through their relate_id, and any exception is logged and rethrown as APIException.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dao.ClusterDao;
import com.jalderia.upm.dao.HostDao;
import com.jalderia.upm.dao.PortDao;
import com.jalderia.upm.dao.ServDao;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorSiteService extends BaseService {

	@Resource
	private ClusterDao clusterDao;
	
	@Resource
	private HostDao hostDao; 
	
	@Resource
	private PortDao portDao;
	
	@Resource
	private ServDao servDao;
	

	public RespJson getClusterInfo(String siteId) throws APIException {
		try {
			JSONArray retJsonArray = new JSONArray();
			// 首先从数据库中获取对应站点下的集群
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("siteId", siteId);
			// A site with no clusters returns an empty array at once, so MGM is never called.
			List<ClusterEntity> clusters = clusterDao.list(paramMap);
			if( clusters.size() == 0) {//站点下没有集群信息
				return RespJsonFactory.buildOK(retJsonArray);
			}
			//获取MGM配置的数据信息
			JSONArray mgmHostInfos = listHostInfoFromMGM(siteId);
			//根据MGM的数据信息，统计出每个集群的聚合信息
			Map<String, Object> clusterInfos = mergeClusterInfo(mgmHostInfos);
			for(ClusterEntity cluster: clusters) {
				JSONObject clusterCpuAllObj = new JSONObject();
				clusterCpuAllObj.put("relate_id", cluster.getRelateId());
				clusterCpuAllObj.put("id", cluster.getId());
				clusterCpuAllObj.put("name", cluster.getName());
				// The bare relate id works as a presence test because mergeClusterInfo stores each
				// MGM cluster_id under itself as a marker key; clusters MGM does not know get zero
				// for every metric.
				if(!clusterInfos.containsKey(cluster.getRelateId())){//MGM侧没有对应的集群信息
					//该集群的数据信息
					clusterCpuAllObj.put("cpu_all", 0);
					clusterCpuAllObj.put("cpu_free", 0);
					clusterCpuAllObj.put("memory_free", 0);
					clusterCpuAllObj.put("memory_all", 0);
					clusterCpuAllObj.put("containerCnt", 0);
					retJsonArray.add(clusterCpuAllObj);
					continue;
				}
				// Keys are the relate id with a metric suffix appended, so relate id "c1" reads
				// "c1cpu_all"; CPU sums are Integer while memory and container counts are Long.
				String key = cluster.getRelateId() + "cpu_all";
				clusterCpuAllObj.put("cpu_all", clusterInfos.get(key));
				
				key = cluster.getRelateId() + "cpu_free";
				clusterCpuAllObj.put("cpu_free", clusterInfos.get(key));
				
				key = cluster.getRelateId() + "memory_free";
				clusterCpuAllObj.put("memory_free", clusterInfos.get(key));
				
				key = cluster.getRelateId() + "memory_all";
				clusterCpuAllObj.put("memory_all", clusterInfos.get(key));
				
				key = cluster.getRelateId() + "containerCnt";
				clusterCpuAllObj.put("containerCnt", clusterInfos.get(key));
				
				retJsonArray.add(clusterCpuAllObj);
			}
			return RespJsonFactory.buildOK(retJsonArray);
		}catch(Exception e) {
			logger.error("获取集群主机信息异常", e);
			throw new APIException("获取集群主机信息异常" + e.getMessage());
		}
	}
	
	public RespJson getHostInfo(String clusterId) throws APIException {
		try {
			JSONArray HostInfoArr = new JSONArray();
			// 首先从数据库中获取对应集群下的主机
			ClusterEntity cluster = clusterDao.get(clusterId);
			if(cluster == null) {
				// An unknown cluster id is answered with status 410 instead of an exception.
				return RespJsonFactory.build(410, "该集群不存在");
			}
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			searchParamMap.put("clusterId", clusterId);
			List<HostEntity> hosts = hostDao.list(searchParamMap);
			if( hosts.size() == 0) {//集群下没有主机信息
				return RespJsonFactory.buildOK(HostInfoArr);
			}
			
			// MGM is queried per site and returns all of that site's hosts, so the loop below
			// keeps only those whose relate_id matches.
			String siteId = cluster.getArea().getSite().getId();//获取集群所属站点id，向属于该站点的mgm请求信息
			Map<String, JSONObject> mgmHostInfoMap = this.getHostInfoMapFromMGM(siteId);
			for(HostEntity host: hosts) {
				JSONObject hostInfo = new JSONObject();
				hostInfo.put("name", host.getName());
				hostInfo.put("id", host.getId());
				hostInfo.put("relate_id", host.getRelateId());
				// A host with no MGM record is still returned, but only with name, id and
				// relate_id.
				if(mgmHostInfoMap.containsKey(host.getRelateId())) {
					JSONObject mgmHostInfo = mgmHostInfoMap.get(host.getRelateId());
					hostInfo.put("cpu_free", mgmHostInfo.getJSONObject("Engine").getInteger("free_cpus"));

					hostInfo.put("memory_free", mgmHostInfo.getJSONObject("Engine").getLong("free_memory"));
					
					JSONArray containerInfos = this.getContainersFromHost(mgmHostInfo);
					hostInfo.put("containers", containerInfos);
				}
				HostInfoArr.add(hostInfo);
			}
			return RespJsonFactory.buildOK(HostInfoArr);
		}catch(Exception e) {
			logger.error("集群主机信息获取异常", e);
			throw new APIException("集群主机信息获取异常:" + e.getMessage());
		}
	}
	
	/**
	 * 获取主机上的容器信息
	 * 并且将ncpu, memory, 转换为map的数据类型
	 */
	private JSONArray getContainersFromHost(JSONObject hostInfo) {
		JSONArray containers = new JSONArray();
		// Each container is cut down to its name, ncpu and memory, renamed to container_name, cpu
		// and memory.
		for(Object tmp:hostInfo.getJSONArray("containers")) {
			JSONObject container = (JSONObject) tmp;
			JSONObject containerInfo = new JSONObject();
			containerInfo.put("container_name", container.getString("name"));
			containerInfo.put("cpu", container.getInteger("ncpu"));
			containerInfo.put("memory", container.getLong("memory"));
			containers.add(containerInfo);
		}
		return containers;
	}

	/**
	 * 将MGM中配置的主机数据信息，聚合成集群的信息,主要是使用CPU, 内存
	 */
	private Map<String, Object> mergeClusterInfo(JSONArray mgmHostInfos) {
		// The map mixes value types: a String marker per cluster, Integer CPU sums and Long memory
		// and container sums, which the casts below rely on.
		Map<String, Object> maps = new HashMap<String, Object>();
		for(Object tmp: mgmHostInfos) {
			JSONObject host = (JSONObject) tmp;
			String clusterId = host.getString("cluster_id");
			
			// The marker entry is what getClusterInfo checks to tell whether MGM reported the
			// cluster at all.
			if(!maps.containsKey(clusterId)) {
				maps.put(clusterId, clusterId);
			}
			
			String cpuAllkey = clusterId + "cpu_all";
			if(!maps.containsKey(cpuAllkey)) {
				maps.put(cpuAllkey, new Integer(0));
			}
			// Each host adds its Engine cpus to its cluster's total; two hosts with 8 and 16 cpus
			// in cluster "c1" leave "c1cpu_all" at 24.
			maps.put(cpuAllkey, (((Integer)maps.get(cpuAllkey) + host.getJSONObject("Engine").getInteger("cpus"))));
			
			String cpuFreeKey = clusterId + "cpu_free";
			if(!maps.containsKey(cpuFreeKey)) {
				maps.put(cpuFreeKey, new Integer(0));
			}
			maps.put(cpuFreeKey, (((Integer)maps.get(cpuFreeKey) + host.getJSONObject("Engine").getInteger("free_cpus"))));
			
			String memAllkey = clusterId + "memory_all";
			if(!maps.containsKey(memAllkey)) {
				maps.put(memAllkey, new Long(0));
			}
			maps.put(memAllkey, ((Long)maps.get(memAllkey) + host.getJSONObject("Engine").getLong("memory")));
			
			String memFreekey = clusterId + "memory_free";
			if(!maps.containsKey(memFreekey)) {
				maps.put(memFreekey, new Long(0));
			}
			maps.put(memFreekey, ((Long)maps.get(memFreekey) + host.getJSONObject("Engine").getLong("free_memory")));
	
			String contaierkey = clusterId + "containerCnt";
			if(!maps.containsKey(contaierkey)) {
				maps.put(contaierkey, new Long(0));
			}
			// The container count is the sum of the sizes of each host's containers array.
			maps.put(contaierkey, ((Long)maps.get(contaierkey) + host.getJSONArray("containers").size()));

		}
		return maps;
	}

	private Map<String, JSONObject> getHostInfoMapFromMGM(String siteId) throws APIException{
		Map<String, JSONObject> maps = new HashMap<String, JSONObject>();
		JSONArray mgmHostInfos = this.listHostInfoFromMGM(siteId);
		for(Object tmp: mgmHostInfos) {
			JSONObject host = (JSONObject) tmp;
			// Hosts are keyed by their MGM id; a repeated id keeps only the last host seen.
			maps.put(host.getString("id"), host);
		}
		return maps;
	}
	
	private JSONArray listHostInfoFromMGM(String siteId) throws APIException{
		// MessageFormat fills the version into the pattern, giving "/v1.0/hosts".
		String urlPattern = "/{0}/hosts";
		String url = MessageFormat.format(urlPattern, "v1.0");
		// The inherited sendHttpGet receives the site id and interface type along with the path.
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		if(httpRespJson.getStatus() == 200) {
			// Only status 200 counts as success, and its data is expected to be a JSON array; any
			// other status throws with the response message.
			return (JSONArray)httpRespJson.getData();
		}else {
			throw new APIException(httpRespJson.getMsg());
		}
	}
}
