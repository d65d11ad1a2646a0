/*
 * Lists, fetches, creates, edits, enables or disables and deletes the backup strategies attached
 * to a service, and answers each call with a RespJson. Each write method runs in a transaction
 * that rolls back on APIException. It first asks BackupStrategyCheck and, on a failed check,
 * returns the checker's status and message unchanged; otherwise it writes through
 * backupStrategyDao and records an operate log entry. Any exception inside a method's try block is
 * logged and rethrown as APIException, so a failure after the DAO write also rolls that write
 * back. Reads turn entities into BackupStrategyDto through buildShowDto, which takes display texts
 * from dictTypeCache.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.BackupStrategyCheck;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.dto.BackupStrategyDto;
import com.jalderia.upm.entity.BackupStrategyEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BackupStrategyService extends BaseService {

	/**
	 * Validator consulted before every write; its CheckResult decides whether the DAO is touched
	 * at all.
	 */
	@Resource
	private BackupStrategyCheck backupStrategyCheck;

	/**
	 * Returns all strategies of one servId as a JSON array of DTOs, in the order the DAO yields
	 * them; an empty list from the DAO gives an OK response with an empty array.
	 */
	public RespJson list(String servId) throws APIException {
		try {
			JSONArray retJsonArray = new JSONArray();
			List<BackupStrategyEntity> backupStrategys = backupStrategyDao.listByServId(servId);
			for (BackupStrategyEntity backupStrategy : backupStrategys) {
				BackupStrategyDto backupStrategyDto = buildShowDto(backupStrategy, false);
				retJsonArray.add(backupStrategyDto);
			}
			return RespJsonFactory.buildOK(retJsonArray);
		} catch (Exception e) {
			logger.error("备份策略查询异常", e);
			throw new APIException(new StringBuilder("备份策略查询异常:").append(e.getMessage()).toString());
		}
	}

	public RespJson get(String backupStrategyId) throws APIException {
		try {
			BackupStrategyEntity backupStrategy = backupStrategyDao.get(backupStrategyId);
			if (backupStrategy == null) {
				logger.warn("该备份策略不存在");
				// A missing strategy is returned as a normal response with status 410 rather than
				// thrown, so the caller's exception handling is not involved.
				return RespJsonFactory.build(410, "该备份策略不存在");
			}
			BackupStrategyDto backupStrategyDto = buildShowDto(backupStrategy, true);
			return RespJsonFactory.buildOK(backupStrategyDto);
		} catch (Exception e) {
			logger.error("备份策略获取异常", e);
			throw new APIException(new StringBuilder("备份策略获取异常:").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "add";
		// The action key labels the operate log entry, and its operate_action dictionary text goes
		// into error messages; it is resolved before the try block so the catch block can use it.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// Validation runs before any entity is built; a failed check returns early and nothing
			// is written or logged.
			CheckResult chkRS = backupStrategyCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			BackupStrategyEntity backupStrategy = buildBackupStrategy(paramMap);
			backupStrategyDao.save(backupStrategy);

			// 记录操作日志
			saveOperateLog("backup_strategy", operateAcion, backupStrategy.getId(), backupStrategy.getCronExpression(),
					backupStrategy.getCreateDateTime());

			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error(new StringBuilder("备份策略").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("备份策略").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson update(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = backupStrategyCheck.checkUpdate(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// Loads the stored row and overlays only the keys present in the map, so omitted
			// fields keep their stored values.
			BackupStrategyEntity backupStrategy = buildBackupStrategyToUpdate(paramMap);
			backupStrategyDao.update(backupStrategy);

			// 记录操作日志
			saveOperateLog("backup_strategy", operateAcion, backupStrategy.getId(), backupStrategy.getCronExpression(),
					backupStrategy.getCreateDateTime());

			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error(new StringBuilder("备份策略").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("备份策略").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson enable(String id, boolean enable) throws APIException {
		// Defaults to the disable action and switches to enable only when asked, so the log key
		// and error text match the direction.
		String operateAcion = "disable";
		if (enable) {
			operateAcion = "enable";
		}
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			BackupStrategyEntity backupStrategy = backupStrategyDao.get(id);
			CheckResult chkRS = null;
			// The check is chosen by direction and receives the entity exactly as loaded, so an
			// unknown id is left to the checker to judge.
			if (enable) {
				chkRS = backupStrategyCheck.checkEnable(backupStrategy);
			} else {
				chkRS = backupStrategyCheck.checkDisable(backupStrategy);
			}
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// Only the enabled flag is persisted through updateEnabled; the other fields of the
			// loaded entity are not written back.
			backupStrategy.setEnabled(enable);
			backupStrategyDao.updateEnabled(backupStrategy);

			// 记录操作日志
			saveOperateLog("backup_strategy", operateAcion, backupStrategy.getId(), backupStrategy.getCronExpression());

			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error(new StringBuilder("备份策略").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("备份策略").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String id) throws APIException {
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// The entity is loaded before deletion so the check can inspect it and the log can
			// still record its id and cron expression after the row is gone.
			BackupStrategyEntity backupStrategy = backupStrategyDao.get(id);
			CheckResult chkRS = backupStrategyCheck.checkRemove(backupStrategy);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			backupStrategyDao.remove(id);

			// 记录操作日志
			saveOperateLog("backup_strategy", operateAcion, backupStrategy.getId(), backupStrategy.getCronExpression());

			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error(new StringBuilder("备份策略").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("备份策略").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	/**
	 * Copies the stored fields, formats both timestamps with DateUtils, and replaces the type and
	 * enabled codes with texts from the backup_type and status_enabled dictionaries.
	 */
	private BackupStrategyDto buildShowDto(BackupStrategyEntity backupStrategy, boolean showDetail) {
		BackupStrategyDto backupStrategyDto = new BackupStrategyDto();
		backupStrategyDto.setId(backupStrategy.getId());
		backupStrategyDto.setType(backupStrategy.getType());
		backupStrategyDto.setDbName(backupStrategy.getDbName());
		backupStrategyDto.setTableNames(backupStrategy.getTableNames());
		backupStrategyDto.setTypeText(
				dictTypeCache.getTextFromCache("backup_type", backupStrategy.getType()));
		backupStrategyDto.setCronExpression(backupStrategy.getCronExpression());
		backupStrategyDto.setRetention(backupStrategy.getRetention());
		backupStrategyDto.setExpireDatetime(DateUtils.dateTimeToString(backupStrategy.getExpireDatetime()));
		backupStrategyDto.setEnabled(backupStrategy.getEnabled());
		// The enabled flag is looked up as a string key, e.g. true becomes "true".
		String enabledText = dictTypeCache.getTextFromCache("status_enabled", String.valueOf(backupStrategy.getEnabled()));
		backupStrategyDto.setEnabledText(enabledText);

		backupStrategyDto.setCreateDateTime(DateUtils.dateTimeToString(backupStrategy.getCreateDateTime()));
		backupStrategyDto.setCreateLoginUserName(backupStrategy.getCreateUserLoginName());
		return backupStrategyDto;
	}

	/**
	 * Builds a new, enabled strategy from request parameters, with a freshly generated id, the
	 * current time from systemDao and the current user's username as creator.
	 */
	private BackupStrategyEntity buildBackupStrategy(Map<String, Object> paramMap) throws ParseException {
		BackupStrategyEntity backupStrategy = new BackupStrategyEntity();
		backupStrategy.setId(PrimaryKeyUtils.uniqueId());
		String type = StringUtils.trim((String) paramMap.get("type"));
		backupStrategy.setType(type);
		// dbName and tableNames are kept only for the "tables" type; for any other type they stay
		// unset even when supplied.
		if ("tables".equals(type)) {
			if (paramMap.containsKey("dbName")) {
				backupStrategy.setDbName((String) paramMap.get("dbName"));
			}
			if (paramMap.containsKey("tableNames")) {
				List<String> tableNames = (List<String>) paramMap.get("tableNames");
				// The table list is stored as one comma-joined string, e.g. ["a","b"] becomes
				// "a,b".
				backupStrategy.setTableNames(StringUtils.join(tableNames.toArray(), ","));
			}
		}
		backupStrategy.setCronExpression(StringUtils.trim((String) paramMap.get("cronExpression")));
		if (paramMap.containsKey("expireDatetime")) {
			// The expiry arrives as epoch milliseconds and must be a Long; another numeric type
			// fails the cast and surfaces from save as APIException.
			Long expireDatetime = (Long) paramMap.get("expireDatetime");
			backupStrategy.setExpireDatetime(new Date(expireDatetime.longValue()));
		}
		// The service is referenced through a ServEntity that carries only its id.
		ServEntity serv = new ServEntity();
		serv.setId((String) paramMap.get("servId"));
		backupStrategy.setServ(serv);
		backupStrategy.setRetention((Integer) paramMap.get("retention"));
		backupStrategy.setRemark(StringUtils.trim((String) paramMap.get("remark")));
		backupStrategy.setEnabled(true);
		backupStrategy.setCreateDateTime(systemDao.getCurrentDateTime());
		UserEntity user = getUser();
		String username = user.getUsername();
		backupStrategy.setCreateUserLoginName(username);

		return backupStrategy;
	}

	/**
	 * Returns the stored entity with the supplied keys applied; the type is applied first because
	 * it decides how dbName and tableNames are treated.
	 */
	private BackupStrategyEntity buildBackupStrategyToUpdate(Map<String, Object> paramMap) throws ParseException {
		BackupStrategyEntity backupStrategy = backupStrategyDao.get((String) paramMap.get("backupStrategyId"));

		if (paramMap.containsKey("type")) {
			backupStrategy.setType(StringUtils.trim((String) paramMap.get("type")));
		}

		// A "full" strategy always ends with dbName and tableNames cleared, even if the request
		// sent them.
		if ("full".equals(backupStrategy.getType())) {
			backupStrategy.setDbName(null);
			backupStrategy.setTableNames(null);
		} else if ("tables".equals(backupStrategy.getType())) {
			// For "tables", each of dbName and tableNames changes only when its key is present, so
			// switching from "full" without them leaves both null.
			if (paramMap.containsKey("dbName")) {
				backupStrategy.setDbName((String) paramMap.get("dbName"));
			}
			if (paramMap.containsKey("tableNames")) {
				List<String> tableNames = (List<String>) paramMap.get("tableNames");
				backupStrategy.setTableNames(StringUtils.join(tableNames.toArray(), ","));
			}
		}

		if (paramMap.containsKey("cronExpression")) {
			backupStrategy.setCronExpression(StringUtils.trim((String) paramMap.get("cronExpression")));
		}
		if (paramMap.containsKey("expireDatetime")) {
			Long expireDatetime = (Long) paramMap.get("expireDatetime");
			backupStrategy.setExpireDatetime(new Date(expireDatetime.longValue()));
		}
		if (paramMap.containsKey("retention")) {
			backupStrategy.setRetention((Integer) paramMap.get("retention"));
		}
		if (paramMap.containsKey("remark")) {
			backupStrategy.setRemark(StringUtils.trim((String) paramMap.get("remark")));
		}
		return backupStrategy;
	}

}
