/*
 * Builds the display records for sub-services by joining local entities with remote service info,
 * topology and monitor data. It also derives one health status per sub-service from its units'
 * status monitors. list serves one sub-service type of one service and does its own fetching,
 * while buildSubServsDto covers every sub-service of a service using data its caller has already
 * fetched. Both start from buildBaseShowDto, look up the remote record by relateId, fill remote
 * details through setMgmServShow and pass units to unitService.buildUnitDtos. Monitor data is
 * nested as metric name, then remote service id, then one JSON entry per unit.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dto.SubServDto;
import com.jalderia.upm.dto.UnitDto;
import com.jalderia.upm.entity.DefinitionSubServArchEntity;
import com.jalderia.upm.entity.DefinitionSubServEntity;
import com.jalderia.upm.entity.DefinitionSubServUnitScaleEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubOrderEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.SubServSoftwareImageEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
* @Description: 子服务服务
*/
@Service
public class SubServService extends BaseService {
	@Resource
	private MonitorSubServService monitorSubServService;
	@Resource
	private UnitService unitService;
	
	/**
	* @Description: 查询子服务
	*/
	public RespJson list(String servId, String subServType) throws APIException {
		try {
			JSONArray results = new JSONArray();
			ServEntity serv = servDao.get(servId);
			if (serv == null) {
				logger.warn("该服务不存在");
				return RespJsonFactory.build(410, "该服务不存在");
			}
			SiteEntity site = serv.getOrder().getArea().getSite();
			
			List<String> subServTypes = new ArrayList<>();
			// The remote lookup takes a list of types; here it holds only the requested one.
			subServTypes.add(subServType);
			// 基础信息
			JSONArray mgmServInfos = listServInfosFromMGM(site.getId(), serv.getServName(),
					subServTypes);
			JSONObject topologyInfo = null;
			try {
				// On failure topologyInfo stays null and is handed on as null to the unit builder.
				topologyInfo = getTopology(serv);
			} catch (Exception e) {
				// topology查询异常时，不影响主要功能执行，仅输出异常信息提示
				logger.warn(e.getMessage());
			}
			// 监控
			Map<String, Map<String, Map<String, JSONObject>>> unitMonitors = getServMonitors(serv,
			        subServType);
			
			// The role code decides whether software versions are shortened in setMgmServShow.
			String roleCode = getUser().getUserRole().getCode();
		    
			List<SubServEntity> subServs = serv.getSubServs();
			for (SubServEntity subServ : subServs) {
				String dfSubServType = subServ.getSubOrder().getDefinitionSubServ().getName();
				// There is no break, so every sub-service of the type is listed, including those
				// without a relateId.
				if (dfSubServType.equals(subServType)) {
					SubServDto subServDto = buildBaseShowDto(subServ);
				    
					// 将子服务中所有节点监控信息封装到一起
					Map<String, Map<String, JSONObject>> subserv_unitMonitors = new HashMap<>();
				
					JSONObject mgmServInfo = null;
					// Without a relateId there is no remote info and the monitor map stays empty,
					// so the status lookup gets null and the sub-service shows unknown.
					if (StringUtils.isNotBlank(subServ.getRelateId())) {
						mgmServInfo = findServInfoFromMGM(mgmServInfos, subServ.getRelateId());
					    setMgmServShow(subServDto, mgmServInfo, roleCode);
					
						// Every metric is copied, not only status, taking this sub-service's
						// slice; a metric with no data for this relateId is stored as null.
						for (Entry<String, Map<String, Map<String, JSONObject>>> entry 
								: unitMonitors.entrySet()) {
						    String key = entry.getKey();
						    Map<String, Map<String, JSONObject>> value = entry.getValue();
						    subserv_unitMonitors.put(key, value.get(subServ.getRelateId()));
						}
					} 
					String status = getSubServStatus(subServ.getUnits().size(),
							subserv_unitMonitors.get("status"));
					subServDto.setStatus(status);
					List<UnitDto> unitsDto = unitService.buildUnitDtos(subServ, mgmServInfo,
							subserv_unitMonitors, topologyInfo, roleCode);
				    subServDto.setUnits(unitsDto);
					results.add(subServDto);
				}
			}
			
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("子服务查询异常", e);
			throw new APIException("子服务查询异常:" + e.getMessage());
		}
	}
	/**
	 * 根据子服务器下的所有告警状态来判断
	 * 原则：
	 * 1.1 所有节点为passing时，子服务为passing
	 * 1.2 所有节点为unknown时，子服务为unknown；所有节点为unknown或critical时，子服务为critical
	 * 1.3 其余情况，子服务为warning
	 * 监控信息为空或数量与子服务器数不一致时，子服务为unknown
	 * @param unitCnt 子服务器数
	 * @param subserv_unitStatusMonitor 子服务器下所有告警
	 * @return warning：异常
	 *         passing：健康
	 *         critical:非常严重
	 *         unknown：未知
	 */
	public String getSubServStatus(int unitCnt, Map<String,JSONObject> subserv_unitStatusMonitor){
		// Examples with three units: passing, passing, passing gives passing; critical, null,
		// critical gives critical (2+1 equals 3); passing, critical, null gives warning because no
		// earlier test matches. A value other than passing, critical or null is tallied nowhere,
		// so any unit with such a value, for example warning, leads to warning. Zero units with an
		// empty map matches the first test and yields passing.
		String subServStatus = "unknown";
		int passingCnt = 0; // 健康 值：passing
		int criticalCnt = 0;// 非常严重 值：critical
		int unknownCnt = 0; // 未知 值：null
		
		if(subserv_unitStatusMonitor!=null){
			// A count mismatch, such as two entries for three units, is reported as unknown before
			// any entry is read.
			if(unitCnt != subserv_unitStatusMonitor.size()){
				return "unknown";
			} else {			
				for(Entry<String,JSONObject> unit :subserv_unitStatusMonitor.entrySet()){
					JSONObject monitor = unit.getValue();
					String unitStatus = monitor.getString("value");
					if(unitStatus==null){
						unknownCnt++;
					} else if("critical".equals(unitStatus)) {
						criticalCnt++;
					} else if("passing".equals(unitStatus)) {
						passingCnt++;
					}
				}
				if(passingCnt==unitCnt){
					subServStatus = "passing";
				}else if(unknownCnt==unitCnt){
					subServStatus = "unknown";
				}else if(criticalCnt+unknownCnt==unitCnt){
					subServStatus = "critical";
				}else{
					subServStatus = "warning";
				}
			}
		}
		return subServStatus;
	}
	
	/**
	 * Unlike list, this includes every sub-service whatever its type, and it calls setMgmServShow
	 * even with null info, which that method ignores. Only the status, replication_status, qps and
	 * connection metrics are forwarded, and other metric keys are dropped.
	 */
	public List<SubServDto> buildSubServsDto(ServEntity serv, JSONArray mgmServInfos, 
			Map<String, Map<String, Map<String, JSONObject>>> unitMonitor,
			JSONObject topologyInfo, String roleCode) {
		List<SubServEntity> subServs = serv.getSubServs();
		List<SubServDto> subServsDto = new ArrayList<>(subServs.size());
		for (SubServEntity subServ : subServs) {
			SubServDto subServDto =	buildBaseShowDto(subServ);		
			
			JSONObject mgmServInfo = null;
			if (StringUtils.isNotBlank(subServ.getRelateId())) {
				mgmServInfo = findServInfoFromMGM(mgmServInfos, subServ.getRelateId());
			}
			setMgmServShow(subServDto, mgmServInfo, roleCode);
			
			// 将子服务中所有子服务器监控信息封装到一起
			Map<String, Map<String, JSONObject>> subserv_unitMonitor = new HashMap<>();
			if (StringUtils.isNotBlank(subServ.getRelateId())) {
				// The status stays the default unknown when there is no relateId or no status
				// metric at all.
				Map<String, Map<String, JSONObject>> unitStatusMonitor = unitMonitor.get("status");
			    if (unitStatusMonitor != null) {
				    Map<String, JSONObject> subserv_unitStatusMonitor = unitStatusMonitor.get(subServ.getRelateId());
				    subserv_unitMonitor.put("status", subserv_unitStatusMonitor);
				    String subServStatus = getSubServStatus(subServ.getUnits().size(), subserv_unitStatusMonitor);
				    subServDto.setStatus(subServStatus);
			    }
			    Map<String, Map<String, JSONObject>> unitReplicationStatusMonitor = unitMonitor.get("replication_status");
			    if (unitReplicationStatusMonitor != null) {
				    Map<String, JSONObject> subserv_unitReplicationStatusMonitor = unitReplicationStatusMonitor.get(subServ.getRelateId());
				    subserv_unitMonitor.put("replication_status", subserv_unitReplicationStatusMonitor);
			    }
			    
			    Map<String, Map<String, JSONObject>> unitQpsMonitor = unitMonitor.get("qps");
			    if (unitQpsMonitor != null) {
				    Map<String, JSONObject> subserv_unitQpsMonitor = unitQpsMonitor.get(subServ.getRelateId());
				    subserv_unitMonitor.put("qps", subserv_unitQpsMonitor);
			    }
			    
			    Map<String, Map<String, JSONObject>> unitConnectionMonitor = unitMonitor.get("connection");
			    if (unitConnectionMonitor != null) {
				    Map<String, JSONObject> subserv_unitConnectionMonitor = unitConnectionMonitor.get(subServ.getRelateId());
				    subserv_unitMonitor.put("connection", subserv_unitConnectionMonitor);
			    }
		    } 

			List<UnitDto> unitsDto = unitService.buildUnitDtos(subServ, mgmServInfo,
					subserv_unitMonitor, topologyInfo, roleCode);
		    subServDto.setUnits(unitsDto);
		    
		    subServsDto.add(subServDto);
		}
		return subServsDto;
	}
	
	/**
	 * Status starts as unknown, and callers replace it when they have status data. The device-type
	 * codes are shown with their text from the dictionary cache under data_dir_type and
	 * log_dir_type.
	 */
	private SubServDto buildBaseShowDto(SubServEntity subServ) {
		SubServDto subServDto = new SubServDto();
		subServDto.setId(subServ.getId());
		SubOrderEntity subOrder = subServ.getSubOrder();
		DefinitionSubServEntity dfSubServ = subOrder.getDefinitionSubServ();
		subServDto.setType(dfSubServ.getName());
		subServDto.setRelateId(subServ.getRelateId());
		subServDto.setDateDirType(subOrder.getDataDirDeviceType());
		subServDto.setDateDirTypeText(dictTypeCache.getTextFromCache("data_dir_type", subOrder.getDataDirDeviceType()));
		subServDto.setLogDirType(subOrder.getLogDirDeviceType());
		subServDto.setLogDirTypeText(dictTypeCache.getTextFromCache("log_dir_type", subOrder.getLogDirDeviceType()));
		subServDto.setPort(subServ.getPort().getPortValue());
		subServDto.setStatus("unknown");
		return subServDto;
	}
	
	private void setMgmServShow(SubServDto subServDto, JSONObject mgmServInfo, String roleCode) {
		// Null info leaves the DTO untouched, and without an image entry only the backup total is
		// filled.
		if (mgmServInfo != null) {
			JSONObject imageInfo = mgmServInfo.getJSONObject("image");
			if (imageInfo != null) {
				// The image name, together with the architecture code and mode or the CPU and
				// memory figures, is the key into the architecture and scale caches; a cache miss
				// leaves those fields empty.
				String servType = imageInfo.getString("name");
				JSONObject archInfo = mgmServInfo.getJSONObject("architecture");
				if (archInfo != null) {
					String archCode = archInfo.getString("code");
					String archMode = archInfo.getString("mode");
					DefinitionSubServArchEntity arch = 
							definitionSubServArchCache.getArchFromCache(servType, archCode, archMode);
					if (arch != null) {
						subServDto.setArchId(arch.getId());
						subServDto.setArchName(arch.getName());
					}
				}
				JSONObject unitRequireInfo = mgmServInfo.getJSONObject("unit_require");
		    	if (unitRequireInfo != null) {
		    		JSONObject requireInfo = unitRequireInfo.getJSONObject("require");
		    		if (requireInfo != null) {
		    			int cpu = requireInfo.getIntValue("ncpu");
			    		long mem = requireInfo.getLongValue("memory");
			    		DefinitionSubServUnitScaleEntity scale = 
			    		        definitionSubServUnitScaleCache.getScaleFromCache(servType, cpu, mem);
						if (scale != null) {
			    			subServDto.setScaleId(scale.getId());
			    			subServDto.setScaleName(scale.getName());
			    		}
		    		}
		    	}
		    	
		    	// The local image record is found by the remote image id and supplies the image id
		    	// and version.
		    	SubServSoftwareImageEntity image = subServSoftwareImageDao.getByRelateId(imageInfo.getString("id"));
		    	if (image != null) {
		    		subServDto.setSoftwareImageId(image.getId());
		    		String softwareVersion = getSoftwareImageVersion(image);
		    		// Blank or tenant roles see the version cut at its last dot, so 5.7.21 is
		    		// shown as 5.7.
		    		if (StringUtils.isBlank(roleCode) || "tenant".equals(roleCode)) {
						softwareVersion = softwareVersion.substring(0, softwareVersion.lastIndexOf("."));
					}
		    		subServDto.setSoftwareVersion(softwareVersion);
		    	}
		    	
		    	Long dateSize = null;
				Long logSize = null;
				JSONArray volumeInfos = unitRequireInfo == null ? null : unitRequireInfo.getJSONArray("volumes");
		    	// Volumes named DAT and LOG give the data and log sizes. A later entry with the
		    	// same name overwrites an earlier one, and a missing one leaves the size null.
		    	for (int i = 0; volumeInfos != null && i < volumeInfos.size(); i++) {
		    		JSONObject volumeInfo = volumeInfos.getJSONObject(i);
		    		if (volumeInfo.getString("name").equals("DAT")) {
		    			dateSize = volumeInfo.getLong("size");
		    		} else if (volumeInfo.getString("name").equals("LOG")) {
		    			logSize = volumeInfo.getLong("size");
		    		}
		    	}
		    	subServDto.setDateSize(dateSize);
		    	subServDto.setLogSize(logSize);
		    	
		    	JSONArray networkInfos = unitRequireInfo == null ? null : unitRequireInfo.getJSONArray("networks");
		    	if (networkInfos != null && networkInfos.size() > 0) {
		    		// Only the first network's bandwidth is shown.
		    		subServDto.setNetworkBandwidth(
		    				networkInfos.getJSONObject(0).getIntValue("bandwidth"));
		    	}
		    	
		    	List<String> endPointIps = new ArrayList<String>();
				JSONArray unitInfos = mgmServInfo.getJSONArray("units");
				if (unitInfos != null) {
					for (int i = 0; i < unitInfos.size(); i++) {
						JSONObject unitInfo = unitInfos.getJSONObject(i);
						JSONArray networkingInfos = unitInfo.getJSONArray("networkings");
						if (networkingInfos == null || networkingInfos.size() == 0) {
							continue;
						}
						// Each unit contributes the address of its first networking entry, and
						// units without networkings add nothing.
						JSONObject networkingInfo = networkingInfos.getJSONObject(0);
						endPointIps.add(networkingInfo.getString("ip_addr"));
					}
				}
				subServDto.setEndPointIps(endPointIps);
			}
			
			// getLongValue yields 0 when backup_file_sum is absent, so the total passed here is
			// never null.
			subServDto.setBackupFileSumSize(mgmServInfo.getLongValue("backup_file_sum"));
		}
	}
	
	private JSONObject findServInfoFromMGM(JSONArray mgmServInfos, String mgmServId) {
		// This is a linear scan by the id field, returning null when no entry matches.
		for (int i = 0; i < mgmServInfos.size(); i++) {
			JSONObject mgmServInfo = mgmServInfos.getJSONObject(i);
			if (mgmServId.equals(mgmServInfo.getString("id"))) {
				return mgmServInfo;
			}
		}
		return null;
	}

}
