/*
 * Serves list, get, create, update and remove operations for business system records, wrapping
 * each result in a RespJson and turning any caught exception into an APIException whose message
 * appends the original one. Reads go through the DAO and buildShowDto, which nests the base DTOs
 * that BusinessSubSystemService builds for each sub-system. Each write first runs a
 * BusinessSystemCheck, and a failed check returns its status and message before anything is
 * written. A passing write builds or loads the entity, persists it and records an operate log
 * entry, all in a transaction that rolls back on APIException. The DAOs, logger, dictTypeCache,
 * saveOperateLog and getUser are inherited from BaseService.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.BusinessSystemCheck;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.dto.BusinessSubSystemDto;
import com.jalderia.upm.dto.BusinessSystemDto;
import com.jalderia.upm.entity.BusinessSubSystemEntity;
import com.jalderia.upm.entity.BusinessSystemEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BusinessSystemService extends BaseService {

	@Resource
	private BusinessSubSystemService businessSubSystemService;

	@Resource
	private BusinessSystemCheck businessSystemCheck;

	/**
	 * Converts every matching entity to a DTO with sub-systems, so the result array keeps the
	 * DAO's order and is empty when nothing matches.
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			List<BusinessSystemEntity> businessSystems = businessSystemDao.list(paramMap);
			for (BusinessSystemEntity businessSystem : businessSystems) {
				BusinessSystemDto dto = buildShowDto(businessSystem, false);
				results.add(dto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("业务系统查询异常", e);
			throw new APIException(new StringBuilder("业务系统查询异常:").append(e.getMessage()).toString());
		}
	}

	/**
	 * An unknown id is not an error here: it returns status 410 with a message instead of
	 * throwing.
	 */
	public RespJson get(String businessSystemId) throws APIException {
		try {
			BusinessSystemEntity businessSystem = businessSystemDao.get(businessSystemId);
			if (businessSystem == null) {
				logger.warn("该业务系统不存在");
				return RespJsonFactory.build(410, "该业务系统不存在");
			}
			BusinessSystemDto dto = buildShowDto(businessSystem, true);
			return RespJsonFactory.buildOK(dto);
		} catch (Exception e) {
			logger.error("业务系统获取异常", e);
			throw new APIException(new StringBuilder("业务系统获取异常:").append(e.getMessage()).toString());
		}

	}

	/**
	 * Since every exception in the try is rethrown as APIException, a failure after the insert,
	 * such as in saveOperateLog, rolls the insert back too.
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "add";
		// The action text is looked up before the try so the catch can name the action; a failure
		// in this lookup escapes unwrapped.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// On a failed check nothing is built or saved and no operate log is written.
			CheckResult chkRS = businessSystemCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			BusinessSystemEntity businessSystem = buildBusinessSystem(paramMap);
			businessSystemDao.save(businessSystem);
			// Passing the stored creation time makes the log entry carry the same timestamp as the
			// new record.
			saveOperateLog("business_system", operateAcion, businessSystem.getId(), businessSystem.getName(),
					businessSystem.getCreateDateTime());
			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error(new StringBuilder("业务系统").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(
					new StringBuilder("业务系统").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson update(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = businessSystemCheck.checkUpdate(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 构建业务系统（修改）
			BusinessSystemEntity businessSystem = buildBusinessSystemToUpdate(paramMap);
			// The entity comes back from the DAO with only the supplied fields replaced, so this
			// update rewrites the untouched fields with their stored values.
			businessSystemDao.update(businessSystem);
			saveOperateLog("business_system", operateAcion, businessSystem.getId(), businessSystem.getName());
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error(new StringBuilder("业务系统").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(
					new StringBuilder("业务系统").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String id) throws APIException {
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// Fetched before deletion so the name is still available for the operate log
			// afterwards; for an unknown id this is null and is handed to checkRemove as is.
			BusinessSystemEntity businessSystem = businessSystemDao.get(id);
			CheckResult chkRS = businessSystemCheck.checkRemove(businessSystem);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			businessSystemDao.remove(id);
			saveOperateLog("business_system", operateAcion, businessSystem.getId(), businessSystem.getName());
			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error(new StringBuilder("业务系统").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(
					new StringBuilder("业务系统").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}

	}

	/**
	 * Copies only the scalar fields and formats createDateTime through DateUtils; sub-systems are
	 * left for buildShowDto to attach.
	 */
	public BusinessSystemDto buildBusinessSystemBaseDto(BusinessSystemEntity businessSystem) {
		BusinessSystemDto dto = new BusinessSystemDto();
		dto.setId(businessSystem.getId());
		dto.setName(businessSystem.getName());
		dto.setDescription(businessSystem.getDescription());
		dto.setOwner(businessSystem.getOwner());
		dto.setCreateDateTime(DateUtils.dateTimeToString((businessSystem.getCreateDateTime())));
		return dto;
	}

	private BusinessSystemDto buildShowDto(BusinessSystemEntity businessSystem, boolean showDetail) {
		BusinessSystemDto dto = buildBusinessSystemBaseDto(businessSystem);
		List<BusinessSubSystemEntity> businessSubSystems = businessSystem.getBusinessSubSystems();
		// The entity's sub-system list is read with size(), so it must not be null; the new list
		// is presized to that count.
		List<BusinessSubSystemDto> businessSubSystemDtos = new ArrayList<BusinessSubSystemDto>(businessSubSystems.size());
		// Attached before filling; the DTO holds this same list, so the entries added below appear
		// in it.
		dto.setBusinessSubSystems(businessSubSystemDtos);

		for (BusinessSubSystemEntity businessSubSystem : businessSubSystems) {
			BusinessSubSystemDto businessSubSystemDto = businessSubSystemService.buildBusinessSubSystemBaseDto(businessSubSystem);
			businessSubSystemDtos.add(businessSubSystemDto);
		}

		return dto;
	}

	/**
	 * Builds a fresh record for insert: a new id from PrimaryKeyUtils, trimmed name and
	 * description, and the current user's username as owner.
	 */
	private BusinessSystemEntity buildBusinessSystem(Map<String, Object> paramMap) {

		BusinessSystemEntity businessSystem = new BusinessSystemEntity();
		businessSystem.setId(PrimaryKeyUtils.uniqueId());
		businessSystem.setName(StringUtils.trim((String) paramMap.get("name")));
		businessSystem.setDescription(StringUtils.trim((String) paramMap.get("description")));
		// The creation time is taken from systemDao rather than the JVM clock.
		businessSystem.setCreateDateTime(systemDao.getCurrentDateTime());
		UserEntity user = getUser();
		String username = user.getUsername();
		businessSystem.setOwner(username);
		return businessSystem;
	}

	private BusinessSystemEntity buildBusinessSystemToUpdate(Map<String, Object> paramMap) {

		// Loads the stored record by businessSystemId. A key that is present overwrites the field
		// even if its value is null, because trim keeps null. An absent key keeps the stored
		// value. For example, {businessSystemId: "x", description: " a "} sets the description to
		// "a" and leaves the name unchanged.
		BusinessSystemEntity businessSystem = businessSystemDao.get((String) paramMap.get("businessSystemId"));		
		
		if (paramMap.containsKey("name")) {
			businessSystem.setName(StringUtils.trim((String) paramMap.get("name")));
		}
		if (paramMap.containsKey("description")) {
			businessSystem.setDescription(StringUtils.trim((String) paramMap.get("description")));
		}

		return businessSystem;
	}
}
