/*
 * Manages SAN records that exist both in the local database and on the site's MGM interface,
 * linked by the entity's relateId. Creating validates the input with SanCheck, inserts the entity,
 * posts it to MGM and stores the id MGM returns. Removing validates the SAN, deletes it locally
 * and then deletes it at MGM. The local write comes first and both operations roll back on
 * APIException, so an MGM failure undoes the local change. Listing merges local rows with capacity
 * figures from one MGM call per request.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.SanCheck;
import com.jalderia.upm.dto.SanDto;
import com.jalderia.upm.dto.SanVendorDto;
import com.jalderia.upm.entity.SanEntity;
import com.jalderia.upm.entity.SanVendorEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SanService extends BaseService {

	/**
	 * Validator for save and remove; its CheckResult decides whether the request stops early with
	 * the check's own status and message.
	 */
	@Resource
	private SanCheck sanCheck;
	
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			//SAN数据
			List<SanEntity> sans = sanDao.list(paramMap);
			// MGM is queried only when at least one local SAN matched, and then only once for all
			// of them rather than once per SAN.
			if(sans.size() > 0) {
				// The site comes from the "siteId" filter parameter, so every listed SAN is
				// matched against that one site's MGM list.
				String siteId = (String)paramMap.get("siteId");
				//获取MGM配置的SAN详细信息
				JSONArray mgmSanInfos = listSanInfoFromMGM(siteId);
				
				for(SanEntity san : sans) {
					//找到相对应的SAN详细信息
					JSONObject mgmSanInfo = findSanInfoFromMGM(mgmSanInfos, san.getRelateId());
					SanDto sanDto = buildShowDto(san, false, mgmSanInfo);
					results.add(sanDto);
				}
			}
			
			return RespJsonFactory.buildOK(results);
		}catch (Exception e){
			logger.error("SAN查询异常", e);
			throw new APIException("SAN查询异常:"+e.getMessage());
		}
	}
	
	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		//操作行为
		String operateAcion = "add";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			//数据检查
			CheckResult chkRS = sanCheck.checkSave(paramMap);
			// A failed check returns before anything is written or sent, so there is nothing to
			// roll back.
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			//SAN持久
			SanEntity san = buildSan(paramMap);
			// The SAN is inserted before MGM is called. A non-201 reply therefore ends in the
			// APIException from the catch, and that rolls this insert back.
			sanDao.save(san);
			//MGM，存储SAN，并获取MGM的id
			JSONObject respJson = saveSanToMGM(san.getSite().getId(), paramMap);
			//更新相对应的MGM ID
			san.setRelateId(respJson.getString("id"));
			sanDao.updateRelateId(san);
			//记操作日志
			saveOperateLog("san", operateAcion, 
					san.getId(), san.getName(), san.getCreateDateTime());
			
			return RespJsonFactory.buildCreated();
		}catch (Exception e){
			logger.error("SAN"+operateAcionText+"异常", e);
			throw new APIException("SAN"+operateAcionText+"异常");
		}
	}
	
	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String id) throws APIException {
		//操作行为
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			SanEntity san = sanDao.get(id);
			//数据检查
			CheckResult chkRS = sanCheck.checkRemove(san);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// The local row is deleted before MGM is called. If MGM does not answer 204, the
			// APIException rolls the delete back, and the already loaded entity still supplies the
			// site and relateId.
			sanDao.remove(id);
			
			String siteId = san.getSite().getId();
			//MGM，删除SAN
			removeSanFromMGM(siteId, san.getRelateId());
			//记操作日志
			saveOperateLog("san", operateAcion, san.getId(), san.getName());
			
			return RespJsonFactory.buildNoContent();
		}catch (Exception e){
			logger.error("SAN"+operateAcionText+"异常", e);
			throw new APIException("SAN"+operateAcionText+"异常"+e.getMessage());
		}
	}

	//返回MGM的SAN信息数组，每项含"id"
	private JSONArray listSanInfoFromMGM(String siteId) throws APIException {
		String urlPattern = "/{0}/storage/san";
		String url = MessageFormat.format(urlPattern, 
				"v1.0");
		//调用MGM获取数据
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		
		if(httpRespJson.getStatus() == 200) {
			JSONArray mgmSanInfos = (JSONArray)httpRespJson.getData();
			return mgmSanInfos;
		} else {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * Scans the array in order and returns the first entry whose "id" equals the SAN's relateId; a
	 * null array or no match yields null.
	 */
	private JSONObject findSanInfoFromMGM(JSONArray mgmSanInfos, String mgmSanId) {
		if(mgmSanInfos == null) {
			return null;
		}
		for(int i=0; i<mgmSanInfos.size(); i++) {
			JSONObject mgmSanInfo = mgmSanInfos.getJSONObject(i);
			if(mgmSanInfo.getString("id").equals(mgmSanId)) {
				return mgmSanInfo;
			}
		}
		return null;
	}
	
	/**
	 * Builds the MGM request body. The vendor code and driver version come from the vendor record
	 * looked up by the "vendor" parameter, the domain is trimmed into "admin_unit", and the four
	 * LUN bounds pass through as Integers.
	 */
	private JSONObject saveSanToMGM(String siteId, Map<String, Object> paramMap) throws APIException {
		String vendor = (String)paramMap.get("vendor");
		SanVendorEntity sanVendor = sanVendorDao.get(vendor);
		
		JSONObject paramJson = new JSONObject();
		paramJson.put("vendor", sanVendor.getCode());
		paramJson.put("version", sanVendor.getVersion());
		paramJson.put("admin_unit", StringUtils.trim((String)paramMap.get("domain")));
		paramJson.put("lun_start", (Integer)paramMap.get("lunStart"));
		paramJson.put("lun_end", (Integer)paramMap.get("lunEnd"));
		paramJson.put("host_lun_start", (Integer)paramMap.get("hostLunStart"));
		paramJson.put("host_lun_end", (Integer)paramMap.get("hostLunEnd"));
		
		String urlPattern = "/{0}/storage/san";
		String url = MessageFormat.format(urlPattern, 
				"v1.0");
		//调用MGM存储数据
		RespJson httpRespJson = sendHttpPost(siteId, "interface_type_mgm", 
				url, paramJson.toJSONString());
		
		// Only status 201 counts as success; its data is cast to the JSONObject that carries the
		// new "id".
		if(httpRespJson.getStatus() == 201) {
			return (JSONObject)httpRespJson.getData();
		} else {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	private void removeSanFromMGM(String siteId, String mgmSanId) throws APIException {
		String urlPattern = "/{0}/storage/san/{1}";
		String url = MessageFormat.format(urlPattern, 
				"v1.0", mgmSanId);
		//调用MGM删除数据
		RespJson httpRespJson = sendHttpDelete(siteId, "interface_type_mgm", url);
		if(httpRespJson.getStatus() != 204) {
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * Site and vendor are placeholder entities with only their ids set from the request, so their
	 * other fields stay empty on this object.
	 */
	private SanEntity buildSan(Map<String, Object> paramMap) {
		SanEntity san = new SanEntity();
        san.setId(PrimaryKeyUtils.uniqueId());
        
        SiteEntity site = new SiteEntity();
        site.setId((String)paramMap.get("site"));
        san.setSite(site);
        
        san.setName(StringUtils.trim((String)paramMap.get("name")));
        
        SanVendorEntity sanVendor = new SanVendorEntity();
        sanVendor.setId(StringUtils.trim((String)paramMap.get("vendor")));
        san.setSanVendor(sanVendor);
        
        // The description is set only when the key is present; otherwise it is left unset.
        if(paramMap.containsKey("description")){
        	san.setDescription(StringUtils.trim((String)paramMap.get("description")));
        }
        
        // The creation time comes from systemDao and the creator from the current user, so neither
        // value is taken from the request.
        san.setCreateDateTime(systemDao.getCurrentDateTime());
        UserEntity user = getUser();
        String username = user.getUsername();
        san.setCreateUserLoginName(username);
        
        return san;
	}
	
	/**
	 * When mgmSanInfo is null, total and free are left unset; when the object exists but lacks
	 * them, getLongValue sets 0.
	 */
	private SanDto buildShowDto(SanEntity san, boolean showDetail, JSONObject mgmSanInfo) {
		SanDto sanDto = new SanDto();
		
		SiteEntity site = san.getSite();
		sanDto.setSiteId(site.getId());
		sanDto.setSiteName(site.getName());
		
		sanDto.setId(san.getId());
		sanDto.setName(san.getName());
		
		SanVendorDto sanVendorDto = new SanVendorDto();
		SanVendorEntity sanVendor = san.getSanVendor();
		sanVendorDto.setId(sanVendor.getId());
		//厂商代码
		sanVendorDto.setCode(sanVendor.getCode());
		//厂商名称
		sanVendorDto.setName(sanVendor.getName());
		//厂商Driver版本
		sanVendorDto.setVersion(sanVendor.getVersion());
		sanDto.setVendor(sanVendorDto);
		
		if(mgmSanInfo != null) {
			sanDto.setTotal(mgmSanInfo.getLongValue("total"));
			sanDto.setFree(mgmSanInfo.getLongValue("free")); 
		}
		
		sanDto.setDescription(san.getDescription());
		sanDto.setCreateDateTime(DateUtils.dateTimeToString(san.getCreateDateTime()));
		sanDto.setCreateLoginUserName(san.getCreateUserLoginName());
		
		return sanDto;
	}

}
