/*
 * Manages the RAID groups (RGs) of a SAN. RGs live only on the remote MGM interface and are not
 * stored in the local database. Each public method first loads the local SAN by id to get its site
 * id and its relateId, which is the SAN's id at MGM. It then builds a versioned REST path under
 * /v1.0/storage/san/{relateId} and calls the inherited HTTP helpers for that site. A reply whose
 * status is not the one expected for the verb becomes an APIException carrying MGM's message, and
 * the public method logs it and rethrows it with the localized action text.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dto.RgDto;
import com.jalderia.upm.entity.SanEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RgService extends BaseService {

	/**
	 * RG查询
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			//SAN
			String sanId = (String)paramMap.get("sanId");
			SanEntity san = sanDao.get(sanId);
			// An unknown SAN id ends here with a 410 response instead of an exception, so nothing
			// is sent to MGM.
			if(san == null) {
				return RespJsonFactory.build(410, "SAN不存在");
			}
			String siteId = san.getSite().getId();
			//获取 MGM SAN详细信息
			JSONObject mgmSanInfo = getSanInfoFromMGM(siteId, san.getRelateId());
			// An MGM error never reaches this check: getSanInfoFromMGM throws, and the catch below
			// wraps the error with a "SAN query" prefix.
			if(mgmSanInfo != null) {
				//RGs
				JSONArray rgsInfo = mgmSanInfo.getJSONArray("spaces");
				// A missing or empty "spaces" array gives the caller an empty array with status
				// OK.
				if(rgsInfo!=null && rgsInfo.size()>0) {
					for(int i=0; i<rgsInfo.size(); i++) {
						JSONObject rgInfo = rgsInfo.getJSONObject(i);
						RgDto rgDto = buildShowDto(rgInfo);
						results.add(rgDto);
					}
				}
			}
			return RespJsonFactory.buildOK(results);
		}catch (Exception e){
			logger.error("SAN查询异常", e);
			throw new APIException("SAN查询异常:"+e.getMessage());
		}
	}
	
	/**
	 * RG新增
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		//操作行为
		String operateAcion = "add";
		// The action text is looked up before the try block so the catch can use it in its log and
		// error message; enable and remove follow the same pattern.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		// Every exception is wrapped into the APIException thrown from the catch, so rollbackFor
		// makes Spring roll back on any failure, including a non-201 reply from MGM.
		try {
			//MGM，存储RG
			saveRgToMGM(paramMap);
			//记操作日志
			String code = (String)paramMap.get("code");
			// The RG code serves as both the logged id and the logged name.
			saveOperateLog("rg", operateAcion, code, code);
			return RespJsonFactory.buildCreated();
		}catch (Exception e){
			logger.error("RG"+operateAcionText+"异常", e);
			throw new APIException("RG"+operateAcionText+"异常");
		}
	}
	
	/**
	 * RG使能or禁用
	 * mgmRgId:RG的ID
	 * enable:true=激活；false=禁用
	 * sanId：上传过来的UPM的SAN ID
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson enable(String mgmRgId, boolean enable, String sanId) throws APIException {
		//操作行为
		String operateAcion = "disable";
		// The action defaults to "disable" and becomes "enable" only when the flag is true, so one
		// key drives both the dictionary text and the log entry.
		if(enable){
			operateAcion = "enable";
		}
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			SanEntity san = sanDao.get(sanId);
			String siteId = san.getSite().getId();
			//MGM，配置RG使能or禁用
			if(enable) {
				enableRgToMGM(siteId, san.getRelateId(), mgmRgId);
			} else {
				disableRgToMGM(siteId, san.getRelateId(), mgmRgId);
			}
			//记操作日志
			saveOperateLog("rg", operateAcion, mgmRgId, mgmRgId);
			return RespJsonFactory.buildOK();
		}catch (Exception e){
			logger.error("RG"+operateAcionText+"异常", e);
			throw new APIException("RG"+operateAcionText+"异常"+e.getMessage());
		}
	}

	/**
	 * RG删除
	 * mgmRgId:RG的ID
	 * sanId：上传过来的UPM的SAN ID
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String mgmRgId, String sanId) throws APIException {
		//操作行为
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			SanEntity san = sanDao.get(sanId);
			String siteId = san.getSite().getId();
			//MGM，删除RG
			removeRgFromMGM(siteId, san.getRelateId(), mgmRgId);
			//记操作日志
			saveOperateLog("rg", operateAcion, mgmRgId, mgmRgId);
			return RespJsonFactory.buildNoContent();
		}catch (Exception e){
			logger.error("RG"+operateAcionText+"异常", e);
			throw new APIException("RG"+operateAcionText+"异常"+e.getMessage());
		}
	}

	//返回MGM SAN详细信息，其中"spaces"是下属的RGs
	private JSONObject getSanInfoFromMGM(String siteId, String mgmSanId) throws APIException {
		// MessageFormat fills {0} with the API version and {1} with the MGM SAN id, so id "42"
		// gives "/v1.0/storage/san/42".
		String urlPattern = "/{0}/storage/san/{1}";
		String url = MessageFormat.format(urlPattern, "v1.0", mgmSanId);
		//调用MGM获取数据
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		// Only status 200 counts as success; the data is cast to a JSONObject whose "spaces" array
		// lists the RGs.
		if(httpRespJson.getStatus() == 200) {
			JSONObject mgmSanInfo = (JSONObject)httpRespJson.getData();
			return mgmSanInfo;
		} else {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * Posts with no body because the RG code travels in the path: SAN relateId "42" and code "rg1"
	 * give "/v1.0/storage/san/42/raid_group/rg1". MGM must answer 201.
	 */
	private void saveRgToMGM(Map<String, Object> paramMap) throws APIException {
		String sanId = (String)paramMap.get("sanId");
		String code = (String)paramMap.get("code");
		
		SanEntity san = sanDao.get(sanId);
		String siteId = san.getSite().getId();
		
		String urlPattern = "/{0}/storage/san/{1}/raid_group/{2}";
		String url = MessageFormat.format(urlPattern, 
				"v1.0", san.getRelateId(), code);
		//调用MGM存储数据
		RespJson httpRespJson = sendHttpPost(siteId, "interface_type_mgm", url, null);
		if(httpRespJson.getStatus() != 201) {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * Enable and disable differ only in the last path segment; both send PUT without a body and
	 * accept only 200.
	 */
	private void enableRgToMGM(String siteId, String mgmSanId, String mgmRgId) throws APIException {
		String urlPattern = "/{0}/storage/san/{1}/raid_group/{2}/enable";
		String url = MessageFormat.format(urlPattern, 
				"v1.0", mgmSanId, mgmRgId);
		//调用MGM使能RG
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_mgm", url, null);
		if(httpRespJson.getStatus() != 200) {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	private void disableRgToMGM(String siteId, String mgmSanId, String mgmRgId) throws APIException {
		String urlPattern = "/{0}/storage/san/{1}/raid_group/{2}/disable";
		String url = MessageFormat.format(urlPattern, 
				"v1.0", mgmSanId, mgmRgId);
		//调用MGM禁用RG
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_mgm", url, null);
		if(httpRespJson.getStatus() != 200) {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * Deletion targets the same path as creation and accepts only 204, matching the buildNoContent
	 * reply of remove.
	 */
	private void removeRgFromMGM(String siteId, String mgmSanId, String mgmRgId) throws APIException {
		String urlPattern = "/{0}/storage/san/{1}/raid_group/{2}";
		String url = MessageFormat.format(urlPattern, 
				"v1.0", mgmSanId, mgmRgId);
		//调用MGM删除数据
		RespJson httpRespJson = sendHttpDelete(siteId, "interface_type_mgm", url);
		if(httpRespJson.getStatus() != 204) {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * Maps one MGM RG object to the display DTO. Fastjson's getLongValue yields 0 for a missing
	 * "total" or "free", while getInteger yields null for a missing "lun_num".
	 */
	private RgDto buildShowDto(JSONObject mgmRgInfo) {
		RgDto rgDto = new RgDto();
		
		rgDto.setNumber(mgmRgInfo.getString("id"));
		
		rgDto.setTotal(mgmRgInfo.getLongValue("total"));
		rgDto.setFree(mgmRgInfo.getLongValue("free")); 
		rgDto.setLunNum(mgmRgInfo.getInteger("lun_num"));
		
		// The flag becomes a string key for the status_enabled dictionary, so true looks up "true"
		// and a missing flag looks up "null".
		rgDto.setEnabled(mgmRgInfo.getBoolean("enable"));
		rgDto.setEnabledText(dictTypeCache.getTextFromCache(
				"status_enabled", String.valueOf(mgmRgInfo.getBoolean("enable"))));
		
		return rgDto;
	}
}
