/*
 * Handles listing, reading, creating, updating, enabling or disabling, and removing areas,
 * returning RespJson responses. Each write method resolves its operation label from dictTypeCache
 * and validates through AreaCheck; on a failed check it returns the check's status and message
 * without writing, otherwise it writes through areaDao and then records an operation log with
 * saveOperateLog. Every exception is logged and rethrown as APIException, which the rollbackFor
 * setting makes roll back the transaction. buildShowDto turns entities into AreaDto objects, and
 * buildArea and buildAreaToUpdate build entities from request maps.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.AreaCheck;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.dto.AreaDto;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.BackupStorageEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AreaService extends BaseService {
	
	/**
	 * Holds the validation rules for each write; its CheckResult decides between an early error
	 * response and the write.
	 */
	@Resource
	private AreaCheck areaCheck;
	
	/************************************** 公开 ******************************************/
	
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			
			List<AreaEntity> areas = areaDao.list(paramMap);
			for (AreaEntity area : areas) {
				AreaDto areaDto = buildShowDto(area, false);	
				results.add(areaDto);
			}

			return RespJsonFactory.buildOK(results);
		} catch(Exception e) {
			logger.error("区域查询异常", e);
			throw new APIException("区域查询异常:" + e.getMessage());
		}
	}
	
	public RespJson get(String areaId) throws APIException {
		try {
			AreaEntity area = areaDao.get(areaId);
			// A missing id gives a 410 response rather than an exception.
			if(area == null) {
				logger.warn("该区域不存在");
				return RespJsonFactory.build(410, "该区域不存在");
			}
			
			AreaDto areaDto = buildShowDto(area, true);
			return RespJsonFactory.buildOK(areaDto);
		} catch(Exception e) {
			logger.error("区域获取异常", e);
			throw new APIException("区域获取异常:" + e.getMessage());
		}
	}
	
	/**
	 * Spring rolls back by default only on unchecked exceptions, so rollbackFor is what makes the
	 * wrapped APIException undo the insert.
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "add";
		// Resolved before the try so the label is ready for the error message in the catch block.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		
		try {
			CheckResult chkRS = areaCheck.checkSave(paramMap);
			// A failed check returns before anything is written or logged.
			if(chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			AreaEntity area = buildArea(paramMap);
			areaDao.save(area);
			
			// Logged after the insert inside the same transaction, with the creation time passed
			// along.
			saveOperateLog("area", operateAcion, area.getId(), area.getName(), area.getCreateDateTime());

			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error("区域" + operateAcionText + "异常", e);
			throw new APIException("区域" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	@Transactional(rollbackFor = APIException.class)
	public RespJson update(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		
		try {
			CheckResult chkRS = areaCheck.checkUpdate(paramMap);
			if(chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			// buildAreaToUpdate reloads the stored area and overwrites only the keys present in
			// paramMap.
			AreaEntity area = buildAreaToUpdate(paramMap);
			areaDao.update(area);
			
			saveOperateLog("area", operateAcion, area.getId(), area.getName());
			
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("区域" + operateAcionText + "异常", e);
			throw new APIException("区域" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	@Transactional(rollbackFor = APIException.class)
	public RespJson enable(String id, boolean enable) throws APIException {
		// The flag picks both the check and the operation name, "enable" or "disable", which is
		// used for the label and the log.
		String operateAcion = "disable";
		if (enable) {
			operateAcion = "enable";
		}
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		
		try {
			// Loaded before the check because checkEnable and checkDisable work on the entity, not
			// the id.
			AreaEntity area = areaDao.get(id);

			CheckResult chkRS = null;
			if (enable) {
				chkRS = areaCheck.checkEnable(area);
			} else {
				chkRS = areaCheck.checkDisable(area);
			}
			
			if(chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			// updateEnabled is given the whole entity after the flag is set on it.
			area.setEnabled(enable);
			areaDao.updateEnabled(area);
			
			saveOperateLog("area", operateAcion, area.getId(), area.getName());

			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("区域" + operateAcionText + "异常", e);
			throw new APIException("区域" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String id) throws APIException {
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		
		try {
			// Loaded before deletion so its id and name are still at hand for the operation log
			// afterwards.
			AreaEntity area = areaDao.get(id);
			CheckResult chkRS = areaCheck.checkRemove(area);
			if(chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			areaDao.remove(id);
			
			saveOperateLog("area", operateAcion, area.getId(), area.getName());

			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error("区域" + operateAcionText + "异常", e);
			throw new APIException("区域" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	/************************************** 私有 ******************************************/
	
	private AreaDto buildShowDto(AreaEntity area, boolean showDetail) {
		// Flattens the area together with its site and backup storage; the enabled flag becomes
		// "true" or "false" to look up its display text in the status_enabled dictionary. A
		// missing site or backup storage makes this throw, which the callers turn into
		// APIException.
		AreaDto areaDto = new AreaDto();
		
		SiteEntity site = area.getSite();		
		areaDto.setSiteId(site.getId());
		areaDto.setSiteName(site.getName());
		areaDto.setId(area.getId());
		areaDto.setName(area.getName());
		areaDto.setDescription(area.getDescription());
		areaDto.setEnabled(area.getEnabled());
		String enabledText = dictTypeCache.getTextFromCache("status_enabled", String.valueOf(area.getEnabled()));
		areaDto.setEnabledText(enabledText);

		areaDto.setCreateDateTime(DateUtils.dateTimeToString(area.getCreateDateTime()));
		areaDto.setCreateLoginUserName(area.getCreateUserLoginName());		
		
		BackupStorageEntity backupStorage = area.getBackupStorage();
		areaDto.setBackupStorageId(backupStorage.getId());
		areaDto.setBackupStorageName(backupStorage.getName());
		
		return areaDto;
	}
	
	private AreaEntity buildArea(Map<String, Object> paramMap) {
		AreaEntity area = new AreaEntity();
		
		// A new area gets a fresh key, starts enabled, takes its creation time from systemDao and
		// its creator from the logged-in user.
		area.setId(PrimaryKeyUtils.uniqueId());
		area.setName(StringUtils.trim((String) paramMap.get("name")));
		area.setEnabled(true);
		if (paramMap.containsKey("description"))
			area.setDescription(StringUtils.trim((String) paramMap.get("description")));
		area.setCreateDateTime(systemDao.getCurrentDateTime());
		UserEntity user = this.getUser();
		String username = user.getUsername();
		area.setCreateUserLoginName(username);
		
		// Site and backup storage are stubs that carry only the ids given under the "site" and
		// "backupStorage" keys.
		SiteEntity site = new SiteEntity();
		site.setId((String) paramMap.get("site"));
		area.setSite(site);
		
		BackupStorageEntity backupStorage = new BackupStorageEntity();
		backupStorage.setId((String) paramMap.get("backupStorage"));
		area.setBackupStorage(backupStorage);

		return area;	
	}
	
	private AreaEntity buildAreaToUpdate(Map<String, Object> paramMap) {
		// Keys absent from paramMap leave stored values unchanged, while a key mapped to null sets
		// null, since StringUtils.trim(null) returns null. The site is not changed here.
		AreaEntity area = areaDao.get((String) paramMap.get("areaId"));
		
		if (paramMap.containsKey("name"))
			area.setName(StringUtils.trim((String) paramMap.get("name")));
		if (paramMap.containsKey("description"))
			area.setDescription(StringUtils.trim((String) paramMap.get("description")));	
		if (paramMap.containsKey("backupStorage")) {
			BackupStorageEntity backupStorage = new BackupStorageEntity();
			backupStorage.setId((String) paramMap.get("backupStorage"));
			area.setBackupStorage(backupStorage);
		}
		
		return area;
	}
}
