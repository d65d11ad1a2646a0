/*
 * Lists, fetches, creates, edits and deletes business subsystems, each of which may point to a
 * parent business system. Each write asks BusinessSubSystemCheck first and returns its status and
 * message on failure. Otherwise it writes through businessSubSystemDao and records an operate log
 * entry, inside a transaction that rolls back on APIException, to which every caught exception is
 * converted. DTOs are built in two layers: the public buildBusinessSubSystemBaseDto fills the
 * plain fields, and buildShowDto adds the parent's base DTO obtained from BusinessSystemService.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.BusinessSubSystemCheck;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.dto.BusinessSubSystemDto;
import com.jalderia.upm.dto.BusinessSystemDto;
import com.jalderia.upm.entity.BusinessSubSystemEntity;
import com.jalderia.upm.entity.BusinessSystemEntity;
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
public class BusinessSubSystemService extends BaseService {

	/**
	 * Used in this class only to build the parent business system's base DTO.
	 */
	@Resource
	private BusinessSystemService businessSystemService;
	@Resource
	private BusinessSubSystemCheck businessSubSystemCheck;

	/**
	 * The filter map goes to the DAO unchanged; each row becomes a DTO with its parent attached
	 * when present.
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			List<BusinessSubSystemEntity> businessSubSystems = businessSubSystemDao.list(paramMap);
			for (BusinessSubSystemEntity businessSubSystem : businessSubSystems) {
				BusinessSubSystemDto dto = buildShowDto(businessSubSystem, false);
				results.add(dto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("业务子系统查询异常", e);
			throw new APIException(new StringBuilder("业务子系统查询异常:").append(e.getMessage()).toString());
		}
	}

	public RespJson get(String businessSubSystemId) throws APIException {
		try {
			BusinessSubSystemEntity businessSubSystem = businessSubSystemDao.get(businessSubSystemId);
			if (businessSubSystem == null) {
				logger.warn("该业务子系统不存在");
				// A missing subsystem is answered with status 410 as a normal response rather than
				// an exception.
				return RespJsonFactory.build(410, "该业务子系统不存在");
			}
			BusinessSubSystemDto dto = buildShowDto(businessSubSystem, true);
			return RespJsonFactory.buildOK(dto);
		} catch (Exception e) {
			logger.error("业务子系统获取异常", e);
			throw new APIException(new StringBuilder("业务子系统获取异常:").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "add";
		// Resolved before the try block so the catch block can put the action text into its error
		// messages.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// A failed check returns early with the checker's status and message, and nothing is
			// written or logged.
			CheckResult chkRS = businessSubSystemCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			BusinessSubSystemEntity businessSubSystem = buildBusinessSubSystem(paramMap);
			businessSubSystemDao.save(businessSubSystem);

			// 记录操作日志
			saveOperateLog("business_subsystem", operateAcion, businessSubSystem.getId(), businessSubSystem.getName(),
					businessSubSystem.getCreateDateTime());

			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error(new StringBuilder("业务子系统").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("业务子系统").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson update(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = businessSubSystemCheck.checkUpdate(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// Loads the stored row and overlays only the keys present in the map.
			BusinessSubSystemEntity businessSubSystem = buildBusinessSubSystemToUpdate(paramMap);
			businessSubSystemDao.update(businessSubSystem);

			// 记录操作日志
			saveOperateLog("business_subsystem", operateAcion, businessSubSystem.getId(), businessSubSystem.getName());

			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error(new StringBuilder("业务子系统").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("业务子系统").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String id) throws APIException {
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// Loaded before deletion so the check can inspect it and the log can still name it
			// afterwards.
			BusinessSubSystemEntity businessSubSystem = businessSubSystemDao.get(id);
			CheckResult chkRS = businessSubSystemCheck.checkRemove(businessSubSystem);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			businessSubSystemDao.remove(id);

			// 记录操作日志
			saveOperateLog("business_subsystem", operateAcion, businessSubSystem.getId(), businessSubSystem.getName());

			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error(new StringBuilder("业务子系统").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("业务子系统").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	/**
	 * Holds only the subsystem's own fields with a formatted creation time and no parent, which
	 * lets buildShowDto and callers outside this class share it.
	 */
	public BusinessSubSystemDto buildBusinessSubSystemBaseDto(BusinessSubSystemEntity businessSubSystem) {
		BusinessSubSystemDto dto = new BusinessSubSystemDto();
		dto.setId(businessSubSystem.getId());
		dto.setName(businessSubSystem.getName());
		dto.setDescription(businessSubSystem.getDescription());
		dto.setCreateDateTime(DateUtils.dateTimeToString(businessSubSystem.getCreateDateTime()));
		return dto;
	}

	private BusinessSubSystemDto buildShowDto(BusinessSubSystemEntity businessSubSystem, boolean showDetail) {
		BusinessSubSystemDto dto = buildBusinessSubSystemBaseDto(businessSubSystem);

		BusinessSystemEntity businessSystem = businessSubSystem.getBusinessSystem();
		// A subsystem with no parent gives a DTO whose businessSystem stays unset.
		if (businessSystem != null) {
			BusinessSystemDto businessSystemDto = businessSystemService.buildBusinessSystemBaseDto(businessSystem);
			dto.setBusinessSystem(businessSystemDto);
		}

		return dto;
	}

	/**
	 * Creates a subsystem with a generated id, trimmed name and description, and the current time
	 * from systemDao.
	 */
	private BusinessSubSystemEntity buildBusinessSubSystem(Map<String, Object> paramMap) {
		BusinessSubSystemEntity businessSubSystem = new BusinessSubSystemEntity();
		businessSubSystem.setId(PrimaryKeyUtils.uniqueId());
		businessSubSystem.setName(StringUtils.trim((String) paramMap.get("name")));
		businessSubSystem.setDescription(StringUtils.trim((String) paramMap.get("description")));

		// The parent is referenced through a BusinessSystemEntity carrying only the trimmed id
		// from the "businessSystem" key; a missing key gives an entity with a null id, since trim
		// passes null through.
		BusinessSystemEntity businessSystem = new BusinessSystemEntity();
		businessSystem.setId(StringUtils.trim((String) paramMap.get("businessSystem")));
		businessSubSystem.setBusinessSystem(businessSystem);

		businessSubSystem.setCreateDateTime(systemDao.getCurrentDateTime());

		return businessSubSystem;
	}

	private BusinessSubSystemEntity buildBusinessSubSystemToUpdate(Map<String, Object> paramMap) {
		BusinessSubSystemEntity businessSubSystem = businessSubSystemDao.get((String) paramMap.get("businessSubSystemId"));
		if (paramMap.containsKey("name")) {
			businessSubSystem.setName(StringUtils.trim((String) paramMap.get("name")));
		}
		if (paramMap.containsKey("description")) {
			businessSubSystem.setDescription(StringUtils.trim((String) paramMap.get("description")));
		}
		// Supplying "businessSystem" replaces the parent reference with an entity that carries
		// only the new id; omitting it keeps the stored parent.
		if (paramMap.containsKey("businessSystem")) {
			BusinessSystemEntity businessSystem = new BusinessSystemEntity();
			businessSystem.setId(StringUtils.trim((String) paramMap.get("businessSystem")));
			businessSubSystem.setBusinessSystem(businessSystem);
		}
		return businessSubSystem;
	}

}
