/*
 * Runs operations on single database units and builds the views that display them. Most operations
 * (start, stop, backup, restore, migrate, rebuild, isolate, upsql recover, add slave, recover
 * slave) follow one pattern. The UnitCheck rules or inline tests run first. A new transaction then
 * saves an operate log and a TaskEntity with one SubTaskEntity describing a remote call. The
 * transaction commits before startTask launches the task. Slow log, failover and the upredis
 * recover branch instead run a shell script directly through executeMgmExec. buildUnitDtos merges
 * the stored unit, the remote unit record, monitor maps and a topology document into UnitDto
 * objects.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.UnitCheck;
import com.jalderia.upm.dto.SlowLogDetailDto;
import com.jalderia.upm.dto.SlowLogDto;
import com.jalderia.upm.dto.UnitDto;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.DefinitionSubServEntity;
import com.jalderia.upm.entity.DefinitionSubTaskConfigEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.OperateLogEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.SubServSoftwareImageEntity;
import com.jalderia.upm.entity.SubTaskEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.HttpClientUtils;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import smlib.Resp;
import smlib.Smlib;

/**
 * Uses the DAOs, caches, txManager, logger and helpers such as saveOperateLog, saveTask,
 * startTask, executeMgmExec, listIpAndPortFromMGM and sendHttpGet inherited from BaseService.
 */
@Service
public class UnitService extends BaseService {

	/**
	 * Per-operation validator. Its CheckResult status and message are returned to the caller as
	 * is, before any transaction is opened.
	 */
	@Resource
	private UnitCheck unitCheck;

	/**
	 * Runs the slow-log script inside the unit's container and maps its JSON output onto a
	 * SlowLogDto. It returns 410 for an unknown unit. A unit or sub-service with a blank relateId,
	 * or blank script output, yields an OK response with an empty DTO. Any exception, including
	 * JSON parse failures, is logged and rethrown as APIException with the cause's message.
	 */
	public RespJson slowLog(String unitId) throws APIException {

		try {
			SlowLogDto slowLogDto = new SlowLogDto();

			UnitEntity unit = unitDao.get(unitId);
			if (unit == null) {
				logger.warn("单元不存在");
				return RespJsonFactory.build(410, "单元不存在");
			}

			if (StringUtils.isNotBlank(unit.getRelateId())) {
				// 调用MGM接口 获取慢日志
				// 组集参数
				JSONObject paramJson = new JSONObject();
				// The exec body names the unit's remote id and a one-element cmd array holding the
				// script path. The call itself targets the sub-service's remote id at the unit's
				// site.
				paramJson.put("nameOrID", unit.getRelateId());
				JSONArray cmdJsonArr = new JSONArray();
				paramJson.put("cmd", cmdJsonArr);
				cmdJsonArr.add("/root/pt-slowlog.sh");

				// Walks sub-service, service, order, area, site. A null link throws here and
				// surfaces through the catch block as APIException.
				String siteId = unit.getSubServ().getServ().getOrder().getArea().getSite().getId();
				if (StringUtils.isNotBlank(unit.getSubServ().getRelateId())) {
					String slowLog = executeMgmExec(siteId, unit.getSubServ().getRelateId(), paramJson.toJSONString());
					// 组集慢日志数据
					if (StringUtils.isNotBlank(slowLog)) {
						// The output must be a JSON object. Only its "global" and "classes"
						// members are read.
						JSONObject slowInfo = JSONObject.parseObject(slowLog);
						// 慢日志全局信息
						JSONObject globalInfo = slowInfo.getJSONObject("global");
						if (globalInfo != null) {
							// fastjson getLongValue yields 0 for an absent key, so missing
							// counters show as zero rather than failing.
							slowLogDto.setQuerySum(globalInfo.getLongValue("query_count"));
							slowLogDto.setUniqueQuerySum(globalInfo.getLongValue("unique_query_count"));
							JSONArray fileInfos = globalInfo.getJSONArray("files");
							if (fileInfos != null && fileInfos.size() > 0) {
								// Only the first entry of the files array contributes to the size.
								// Further files are ignored.
								slowLogDto.setSize(fileInfos.getJSONObject(0).getLongValue("size"));
							}
						}
						// 慢日志详细信息
						JSONArray classInfos = slowInfo.getJSONArray("classes");
						if (classInfos != null) {
							// The list is attached to the DTO before it is filled, so every detail
							// added in the loop below is visible in the result.
							List<SlowLogDetailDto> detailDtos = new ArrayList<>(classInfos.size());
							slowLogDto.setSlowLogDetails(detailDtos);
							for (int i = 0; i < classInfos.size(); i++) {
								SlowLogDetailDto detailDto = new SlowLogDetailDto();
								detailDtos.add(detailDto);
								JSONObject classInfo = classInfos.getJSONObject(i);
								// Each class is one query fingerprint: its checksum, its
								// normalised SQL text and the number of times it ran.
								detailDto.setCheckSum(classInfo.getString("checksum"));
								detailDto.setQuerySql(classInfo.getString("fingerprint"));
								detailDto.setCount(classInfo.getLongValue("query_count"));
								// ts_min and ts_max are parsed with DateUtils.parseGoDate and
								// reformatted as date-time strings for first and last seen.
								detailDto.setFirstSceen(DateUtils
										.dateTimeToString(DateUtils.parseGoDate(classInfo.getString("ts_min"))));
								detailDto.setLastSceen(DateUtils
										.dateTimeToString(DateUtils.parseGoDate(classInfo.getString("ts_max"))));
								// Metrics are optional. A missing Query_time, db, host or user
								// object leaves the matching DTO fields at their defaults.
								JSONObject metricsInfo = classInfo.getJSONObject("metrics");
								if (metricsInfo != null) {
									JSONObject queryTimeInfo = metricsInfo.getJSONObject("Query_time");
									if (queryTimeInfo != null) {
										// The Query_time avg, max, min and sum feed the average,
										// maximum, minimum and total times, read with
										// getDoubleValue so absent values become 0.
										detailDto.setAvg(queryTimeInfo.getDoubleValue("avg"));
										detailDto.setMax(queryTimeInfo.getDoubleValue("max"));
										detailDto.setMin(queryTimeInfo.getDoubleValue("min"));
										detailDto.setTotal(queryTimeInfo.getDoubleValue("sum"));
									}

									JSONObject dbInfo = metricsInfo.getJSONObject("db");
									if (dbInfo != null) {
										detailDto.setDatabse(dbInfo.getString("value"));
									}
									JSONObject hostInfo = metricsInfo.getJSONObject("host");
									if (hostInfo != null) {
										detailDto.setHost(hostInfo.getString("value"));
									}

									JSONObject userInfo = metricsInfo.getJSONObject("user");
									if (userInfo != null) {
										detailDto.setUser(userInfo.getString("value"));
									}
								}
							}
						}
					}
				}
			}
			// Reached with an empty DTO whenever any of the relateId or output tests above failed.
			return RespJsonFactory.buildOK(slowLogDto);
		} catch (Exception e) {
			logger.error("慢日志查询异常", e);
			throw new APIException("慢日志查询异常:" + e.getMessage());
		}

	}

	/**
	 * Starts a unit asynchronously. The check runs first; the operate log and the task are saved
	 * and committed in a new transaction, then startTask runs. The OK response only means the task
	 * was launched, not that the unit is running.
	 */
	public RespJson start(String unitId) throws APIException {

		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "start";
		// The localised action name is used only in error logs and messages.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			UnitEntity unit = unitDao.get(unitId);
			// unitDao.get may return null, and the code below dereferences unit without testing
			// it, so checkStart must reject a missing unit.
			CheckResult chkRS = unitCheck.checkStart(unit);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			// REQUIRES_NEW suspends any caller transaction, so the log and the task commit on
			// their own.
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			// 生成并保存任务
			TaskEntity task = buildStartUnitTask(unit, operateLog);
			// The task and its subtasks must be saved and committed before startTask, so the
			// executor finds persisted rows.
			saveTask(task);

			txManager.commit(txStatus);

			// 开始任务
			startTask(task);

			return RespJsonFactory.buildOK();

		} catch (Exception e) {
			// After commit the status is completed, so a failure in startTask skips rollback and
			// leaves the saved log and task in place. A failure before getTransaction leaves
			// txStatus null.
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Same flow as start, using checkStop and a task whose subtask posts the stop call.
	 */
	public RespJson stop(String unitId) throws APIException {

		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "stop";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			UnitEntity unit = unitDao.get(unitId);

			// The unit may be null here; checkStop must reject it, because later lines call
			// unit.getId() directly.
			CheckResult chkRS = unitCheck.checkStop(unit);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			// 生成并保存任务
			TaskEntity task = buildStopUnitTask(unit, operateLog);
			saveTask(task);

			txManager.commit(txStatus);

			// 开始任务
			startTask(task);

			return RespJsonFactory.buildOK();

		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Backs up a unit. The unitId, type and retention are read from paramMap. checkBackup gets the
	 * whole map, so it must reject an unknown unit before the unit is dereferenced.
	 */
	public RespJson backup(Map<String, Object> paramMap) throws APIException {

		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "backup";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			String unitId = (String) paramMap.get("unitId");
			UnitEntity unit = unitDao.get(unitId);

			CheckResult chkRS = unitCheck.checkBackup(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			// 生成并保存任务
			TaskEntity task = buildBackupUnitTask(unit, paramMap, operateLog);
			saveTask(task);

			txManager.commit(txStatus);

			// 开始任务
			startTask(task);

			return RespJsonFactory.buildOK();

		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Restores a unit from a backup file named by "backupFileId". Building the task makes a remote
	 * GET for the file's path inside the open transaction. If that lookup fails, the operate log
	 * is rolled back and nothing is started.
	 */
	public RespJson restore(Map<String, Object> paramMap) throws APIException {

		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "restore";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			String unitId = (String) paramMap.get("unitId");
			UnitEntity unit = unitDao.get(unitId);

			CheckResult chkRS = unitCheck.checkRestore(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			// 生成并保存任务
			String mgmBackupFileId = (String) paramMap.get("backupFileId");
			TaskEntity task = buildRestoreUnitTask(unit, mgmBackupFileId, operateLog);
			saveTask(task);

			txManager.commit(txStatus);

			// 开始任务
			startTask(task);

			return RespJsonFactory.buildOK();

		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}

			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Moves a unit to another host. The "strategy" and optional "host" entries of paramMap decide
	 * whether candidates are sent.
	 */
	public RespJson migrate(Map<String, Object> paramMap) throws APIException {

		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "migrate";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			String unitId = (String) paramMap.get("unitId");
			UnitEntity unit = unitDao.get(unitId);

			CheckResult chkRS = unitCheck.checkMigrate(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			// 生成并保存任务
			TaskEntity task = buildMigrateUnitTask(unit, paramMap, operateLog);
			saveTask(task);

			txManager.commit(txStatus);

			// 开始任务
			startTask(task);

			return RespJsonFactory.buildOK();

		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}

			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Recreates a unit, using the same strategy and host handling as migrate.
	 */
	public RespJson rebuild(Map<String, Object> paramMap) throws APIException {

		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "rebuild";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			String unitId = (String) paramMap.get("unitId");
			UnitEntity unit = unitDao.get(unitId);

			CheckResult chkRS = unitCheck.checkRebuild(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			// 生成并保存任务
			TaskEntity task = buildRebuildUnitTask(unit, paramMap, operateLog);
			saveTask(task);

			txManager.commit(txStatus);

			// 开始任务
			startTask(task);

			return RespJsonFactory.buildOK();

		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}

			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	// 将单元隔离
	public RespJson isolate(String unitId) throws APIException {

		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "isolate";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			UnitEntity unit = unitDao.get(unitId);

			CheckResult chkRS = unitCheck.checkIsolate(unit);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			// 生成并保存任务
			TaskEntity task = buildIsolateUnitTask(unit, operateLog);
			saveTask(task);

			txManager.commit(txStatus);

			// 开始任务
			startTask(task);

			return RespJsonFactory.buildOK();

		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}

			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Its effect depends on the service kind. For an upsql sub-service of a "upsql_upproxy_swm"
	 * service it saves and starts a recover task. For an upredis sub-service of a
	 * "upredis_urproxy_sentinel" service it runs the topology recovery script on every unit of the
	 * sub-service and commits only the operate log. For any other combination neither a task nor a
	 * script runs before OK is returned.
	 */
	public RespJson recover(String unitId) throws APIException {

		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "recover";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			UnitEntity unit = unitDao.get(unitId);
			CheckResult chkRS = unitCheck.checkRecover(unit);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			SubServEntity subServ = unit.getSubServ();
			// The service code comes from the order's service definition. The sub-service type is
			// the definition sub-service name.
			String servType = subServ.getServ().getOrder().getDefinitionServ().getCode();
			String type = subServ.getSubOrder().getDefinitionSubServ().getName();
			if ("upsql_upproxy_swm".equals(servType) && "upsql".equals(type)) {
				// In this branch the commit again precedes startTask, so a startTask failure
				// leaves the task saved.
				TaskEntity task = buildRecoverUnitTask(unit, operateLog);
				saveTask(task);
				txManager.commit(txStatus);
				// 开始任务
				startTask(task);
			} else if ("upredis_urproxy_sentinel".equals(servType) && "upredis".equals(type)) {
				String servId = subServ.getServ().getId();
				// getBase reloads the service so its sub-service list can be walked.
				ServEntity serv = servDao.getBase(servId);
				String siteId = serv.getOrder().getArea().getSite().getId();
				List<SubServEntity> subServs = serv.getSubServs();
				List<Map<String, Object>> sentinel_ipAndPorts = new ArrayList<>();
				// Gathers the remote ip/port pairs of every sub-service named "sentinel", each
				// looked up with that definition's port key. Several sentinel sub-services are
				// merged into one list.
				for (SubServEntity sub : subServs) {
					DefinitionSubServEntity dfSubServ = sub.getSubOrder().getDefinitionSubServ();
					String subServType = dfSubServ.getName();
					if ("sentinel".equals(subServType)) {
						List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, sub.getRelateId(),
								dfSubServ.getPortKey());
						sentinel_ipAndPorts.addAll(ipAndPorts);
					}
				}
				// Only the unit's own sub-service matches by id, so the script runs once for every
				// unit in it, not just the unit asked for.
				for (SubServEntity sub : subServs) {
					// 重置主从关系
					if (sub.getId().equals(subServ.getId())) {
						List<UnitEntity> units = sub.getUnits();
						for (UnitEntity u : units) {
							// 组集参数
							JSONObject paramJson = new JSONObject();
							paramJson.put("nameOrID", u.getRelateId());
							JSONArray cmdJsonArr = new JSONArray();
							paramJson.put("cmd", cmdJsonArr);
							cmdJsonArr.add("/root/topo_recover.sh");
							List<String> ipAndPorts = new ArrayList<>(sentinel_ipAndPorts.size());
							for (Map<String, Object> map : sentinel_ipAndPorts) {
								// Each pair becomes "ip:port". Two sentinels give an argument like
								// "h1:p1,h2:p2". With no sentinels the argument is an empty
								// string.
								ipAndPorts.add((String) map.get("ip") + ":" + map.get("port"));
							}
							cmdJsonArr.add(StringUtils.join(ipAndPorts, ","));
							// The exec targets the sub-service's remote id, while nameOrID selects
							// the container. A failure for any unit aborts the rest and rolls back
							// the operate log.
							executeMgmExec(siteId, subServ.getRelateId(), paramJson.toJSONString());
						}
					}
				}

				// The transaction here holds only the operate log, committed after all scripts
				// have succeeded.
				txManager.commit(txStatus);
			}
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Runs the failover script on this one unit, passing the comma-joined sentinel addresses. No
	 * transaction or task is used. The operate log is written only after the exec returns, so a
	 * failed exec leaves no log entry.
	 */
	public RespJson failover(String unitId) throws APIException {
		String operateAcion = "failover";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			UnitEntity unit = unitDao.get(unitId);
			CheckResult chkRS = unitCheck.checkFailover(unit);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 调用接口
			SubServEntity subServ = unit.getSubServ();
			String servId = subServ.getServ().getId();
			ServEntity serv = servDao.getBase(servId);
			String siteId = serv.getOrder().getArea().getSite().getId();
			List<SubServEntity> subServs = serv.getSubServs();
			List<Map<String, Object>> sentinel_ipAndPorts = new ArrayList<>();
			// Sentinel addresses are gathered in the same way as in recover's upredis branch.
			for (SubServEntity sub : subServs) {
				DefinitionSubServEntity dfSubServ = sub.getSubOrder().getDefinitionSubServ();
				String subServType = dfSubServ.getName();
				if ("sentinel".equals(subServType)) {
					List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, sub.getRelateId(),
							dfSubServ.getPortKey());
					sentinel_ipAndPorts.addAll(ipAndPorts);
				}
			}
			// 组集参数
			JSONObject paramJson = new JSONObject();
			paramJson.put("nameOrID", unit.getRelateId());
			JSONArray cmdJsonArr = new JSONArray();
			paramJson.put("cmd", cmdJsonArr);
			cmdJsonArr.add("/root/topo_failover.sh");
			List<String> ipAndPorts = new ArrayList<>(sentinel_ipAndPorts.size());
			for (Map<String, Object> map : sentinel_ipAndPorts) {
				ipAndPorts.add((String) map.get("ip") + ":" + map.get("port"));
			}
			cmdJsonArr.add(StringUtils.join(ipAndPorts, ","));
			// The call is synchronous. Its result is not examined; only a thrown exception counts
			// as failure.
			executeMgmExec(siteId, subServ.getRelateId(), paramJson.toJSONString());
			// 生成操作日志
			saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * 增加从单元
	 * 
	 * @param unitId 单元ID
	 * @return 返回值
	 * @throws APIException API异常
	 */
	public RespJson addSlave(String unitId) throws APIException {

		// Uses inline checks instead of UnitCheck: 410 when the unit is missing, 400 when it has
		// no remote id yet, because building the task needs that id and the switch manager
		// topology.
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "add_slave";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {

			// 检查
			UnitEntity unit = unitDao.get(unitId);
			if (unit == null) {
				logger.warn("单元不存在");
				return RespJsonFactory.build(410, "单元不存在");
			}
			if (StringUtils.isBlank(unit.getRelateId())) {
				logger.warn("该单元尚未创建成功，无法加从");
				return RespJsonFactory.build(400, "该单元尚未创建成功，无法加从");
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			// 生成并保存任务
			TaskEntity task = buildAddSlaveUnitTask(unit, operateLog);
			saveTask(task);

			txManager.commit(txStatus);

			// 开始任务
			startTask(task);

			return RespJsonFactory.buildOK();

		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * 从单元加从回切
	 * 
	 * @param unitId 单元ID
	 * @return 返回值
	 * @throws APIException API异常
	 */
	public RespJson recoverSlave(String unitId) throws APIException {

		// Checks the same things as addSlave. The resulting subtask is synchronous, starts in
		// "notRun" status and has no URL.
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "recover_slave";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {

			// 检查
			UnitEntity unit = unitDao.get(unitId);
			if (unit == null) {
				logger.warn("单元不存在");
				return RespJsonFactory.build(410, "单元不存在");
			}
			if (StringUtils.isBlank(unit.getRelateId())) {
				logger.warn("该单元尚未创建成功，无法加从回切");
				return RespJsonFactory.build(400, "该单元尚未创建成功，无法加从回切");
			}

			// 开启事务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("unit", operateAcion, unit.getId(), unit.getRelateName());

			// 生成并保存任务
			TaskEntity task = buildRecoverSlaveUnitTask(unit, operateLog);
			saveTask(task);

			txManager.commit(txStatus);

			// 开始任务
			startTask(task);

			return RespJsonFactory.buildOK();

		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("单元" + operateAcionText + "异常", e);
			throw new APIException("单元" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Builds one UnitDto per unit of subServ. mgmServInfo may be null, which skips the remote
	 * details. subserv_unitMonitor is keyed by metric name ("status", "replication_status", "qps",
	 * "connection") and then by unit remote id. The layout of topologyInfo depends on the service
	 * code. roleCode decides whether software versions are shortened.
	 */
	public List<UnitDto> buildUnitDtos(SubServEntity subServ, JSONObject mgmServInfo,
			Map<String, Map<String, JSONObject>> subserv_unitMonitor, JSONObject topologyInfo, String roleCode) {

		List<UnitEntity> units = subServ.getUnits();
		List<UnitDto> unitsDto = new ArrayList<>(units.size());
		for (UnitEntity unit : units) {
			UnitDto unitDto = buildBaseShowDto(unit);
			unitsDto.add(unitDto);

			// Site, port and type are the same for every unit of the sub-service.
			SiteEntity site = subServ.getServ().getOrder().getArea().getSite();
			unitDto.setSiteId(site.getId());
			unitDto.setSiteName(site.getName());
			unitDto.setPortValue(subServ.getPort().getPortValue());
			unitDto.setType(subServ.getSubOrder().getDefinitionSubServ().getName());
			// mgm获取单元详情
			if (mgmServInfo != null) {
				JSONArray mgmUnitInfos = mgmServInfo.getJSONArray("units");
				// The remote unit record is matched by the unit's relateId. No match leaves the
				// remote-derived fields unset.
				JSONObject mgmUnitInfo = findUnitInfoFromMGM(mgmUnitInfos, unit.getRelateId());
				setMgmUnitShow(unitDto, mgmUnitInfo, roleCode);
			}
			// 监控数据
			if (StringUtils.isNotBlank(unit.getRelateId())) {
				// 状态
				Map<String, JSONObject> subserv_unitStatusMonitor = subserv_unitMonitor.get("status");
				if (subserv_unitStatusMonitor != null) {
					JSONObject unitStatusMonitorInfo = subserv_unitStatusMonitor.get(unit.getRelateId());
					// When the status map exists, a unit with no entry or a blank value reports
					// "unknown". When the map is absent, status stays unset.
					String status = "unknown";
					if (unitStatusMonitorInfo != null
							&& StringUtils.isNotBlank(unitStatusMonitorInfo.getString("value"))) {
						status = unitStatusMonitorInfo.getString("value");
					}
					unitDto.setStatus(status);
				}
				// 复制状态
				Map<String, JSONObject> subserv_unitReplicationStatusMonitor = subserv_unitMonitor
						.get("replication_status");
				if (subserv_unitReplicationStatusMonitor != null) {
					JSONObject unitReplicationStatusMonitorInfo = subserv_unitReplicationStatusMonitor
							.get(unit.getRelateId());
					if (unitReplicationStatusMonitorInfo != null) {
						// The replication master host, IO and SQL thread states and master link
						// status are copied as raw strings.
						unitDto.setReplicationMasterIp(
								unitReplicationStatusMonitorInfo.getString("replication_master_host"));
						unitDto.setReplicationSlaveIoStatus(
								unitReplicationStatusMonitorInfo.getString("replication_slave_io_running"));
						unitDto.setReplicationSlaveSqlStatus(
								unitReplicationStatusMonitorInfo.getString("replication_slave_sql_running"));
						unitDto.setReplicationMasterLinkStatus(
								unitReplicationStatusMonitorInfo.getString("replication_master_link_status"));
					}
				}
				// qps
				Map<String, JSONObject> subserv_unitQpsMonitor = subserv_unitMonitor.get("qps");
				if (subserv_unitQpsMonitor != null) {
					JSONObject unitQpsMonitorInfo = subserv_unitQpsMonitor.get(unit.getRelateId());
					if (unitQpsMonitorInfo != null) {
						// getIntValue turns a missing value into 0.
						unitDto.setQps(unitQpsMonitorInfo.getIntValue("value"));
					}
				}

				// connection
				Map<String, JSONObject> subserv_unitConnectionMonitor = subserv_unitMonitor.get("connection");
				if (subserv_unitConnectionMonitor != null) {
					JSONObject unitConnectionMonitorInfo = subserv_unitConnectionMonitor.get(unit.getRelateId());
					if (unitConnectionMonitorInfo != null) {
						unitDto.setConnectionCnt(unitConnectionMonitorInfo.getIntValue("value"));
					}
				}

				// 可用性
				String availableStatus = "unknown";
				// 角色
				if (topologyInfo != null) {
					String defitionServCode = subServ.getServ().getOrder().getDefinitionServ().getCode();
					if ("upsql_upproxy_swm".equals(defitionServCode)) {
						// The upsql layout is datanode_group, then the sub-service's remote id,
						// then the unit's relateName (not its relateId), then an object with
						// "type" as role and "status" as availability.
						JSONObject datanodeGroupInfo = topologyInfo.getJSONObject("datanode_group");
						if (datanodeGroupInfo != null) {
							JSONObject swmServInfo = datanodeGroupInfo.getJSONObject(subServ.getRelateId());
							if (swmServInfo != null) {
								JSONObject swmUnitInfo = swmServInfo.getJSONObject(unitDto.getRelateName());
								if (swmUnitInfo != null) {
									unitDto.setRole(swmUnitInfo.getString("type"));
									availableStatus = swmUnitInfo.getString("status");
								}
							}
						}
					} else if ("upredis_urproxy_sentinel".equals(defitionServCode)) {
						// The upredis layout is the sub-service's remote id, then the unit's
						// remote id, then an object with "replication_role". The unchecked cast
						// assumes fastjson's JSONObject map values.
						Map<String, JSONObject> roleInfos = (Map<String, JSONObject>) topologyInfo
								.get(subServ.getRelateId());
						if (roleInfos != null) {
							JSONObject replicationInfo = roleInfos.get(unit.getRelateId());
							if (replicationInfo != null) {
								unitDto.setRole(replicationInfo.getString("replication_role"));
							}
						}
					}
				}
				unitDto.setAvailableStatus(availableStatus);
			}
		}
		return unitsDto;
	}

	/**
	 * Copies ids and name, plus the id and status of the first task in unit.getTasks(). The order
	 * of that list decides which task is shown. The status text is looked up in the "task_status"
	 * dictionary.
	 */
	private UnitDto buildBaseShowDto(UnitEntity unit) {
		UnitDto unitDto = new UnitDto();
		unitDto.setId(unit.getId());
		unitDto.setRelateId(unit.getRelateId());
		unitDto.setRelateName(unit.getRelateName());
		List<TaskEntity> tasks = unit.getTasks();
		if (tasks != null && tasks.size() > 0) {
			unitDto.setTaskId(tasks.get(0).getId());
			unitDto.setTaskStatus(tasks.get(0).getStatus());
			unitDto.setTaskStatusText(dictTypeCache.getTextFromCache("task_status", unitDto.getTaskStatus()));
		}
		return unitDto;
	}

	/**
	 * Fills host, cluster, network, resource, volume, container and version fields from one remote
	 * unit record. A null record leaves the DTO as it is.
	 */
	private void setMgmUnitShow(UnitDto unitDto, JSONObject mgmUnitInfo, String roleCode) {
		if (mgmUnitInfo != null) {
			// 物理机
			JSONObject engineInfo = mgmUnitInfo.getJSONObject("engine");
			if (engineInfo != null) {
				String hostRelateId = engineInfo.getString("node");
				if (StringUtils.isNotBlank(hostRelateId)) {
					// The engine's node id is the host's remote id, resolved to a stored host and
					// its cluster.
					HostEntity host = hostDao.getByRelateId(hostRelateId);
					ClusterEntity cluster = host.getCluster();
					unitDto.setClusterId(cluster.getId());
					unitDto.setClusterName(cluster.getName());
					unitDto.setHostId(host.getId());
					unitDto.setHostName(host.getName());
					unitDto.setHostIp(host.getSshIp());
				}
			}
			// 服务IP
			JSONArray networkingInfos = mgmUnitInfo.getJSONArray("networkings");
			if (networkingInfos != null && networkingInfos.size() > 0) {
				// Only the first networking entry supplies the service IP and prefix.
				JSONObject networkingInfo = networkingInfos.getJSONObject(0);
				String serverIp = networkingInfo.getString("ip_addr");
				unitDto.setServerIp(serverIp);
				unitDto.setServerPrefix(networkingInfo.getIntValue("prefix"));
			}
			// cpu 内存
			JSONObject containerConfigInfo = mgmUnitInfo.getJSONObject("container_config");
			if (containerConfigInfo != null) {
				JSONObject hostConfigInfo = containerConfigInfo.getJSONObject("HostConfig");
				if (hostConfigInfo != null) {
					String cpusetCpus = hostConfigInfo.getString("CpusetCpus");
					if (StringUtils.isNotBlank(cpusetCpus)) {
						// Counts comma-separated entries: "0,1,2,3" gives 4, while a range written
						// as "0-3" counts as 1. A blank value gives 0.
						unitDto.setCpuCount(cpusetCpus.split(",").length);
					} else {
						unitDto.setCpuCount(0);
					}
					// The Memory value is copied unchanged; getLongValue gives 0 when it is
					// absent.
					unitDto.setMemSize(hostConfigInfo.getLongValue("Memory"));
				}
			}
			// 存储空间
			JSONArray volumeInfos = mgmUnitInfo.getJSONArray("volumes");
			if (volumeInfos != null) {
				for (int k = 0; k < volumeInfos.size(); k++) {
					JSONObject volumeInfo = volumeInfos.getJSONObject(k);
					// Volumes of type DAT set the data size and LOG the log size. Other types are
					// skipped, and a later volume of the same type overwrites an earlier one.
					if (volumeInfo.getString("type").equals("DAT")) {
						unitDto.setDataDirSize(volumeInfo.getLongValue("size"));
					} else if (volumeInfo.getString("type").equals("LOG")) {
						unitDto.setLogDirSize(volumeInfo.getLongValue("size"));
					}
				}
			}
			// 容器状态
			JSONObject containerInfo = mgmUnitInfo.getJSONObject("container");
			if (containerInfo != null) {
				unitDto.setContainerStatus(containerInfo.getString("Status"));
				// 镜像
				JSONObject labelsInfo = containerInfo.getJSONObject("Labels");
				if (labelsInfo != null) {
					// The image label maps the container to a stored software image, whose version
					// is looked up with getSoftwareImageVersion.
					String mgmImageId = labelsInfo.getString("mgm.image.id");
					if (StringUtils.isNotBlank(mgmImageId)) {
						SubServSoftwareImageEntity image = subServSoftwareImageDao.getByRelateId(mgmImageId);
						if (image != null) {
							String softwareVersion = getSoftwareImageVersion(image);
							// Blank or "tenant" role codes see the version without its last dotted
							// part, so "a.b.c" becomes "a.b".
							if (StringUtils.isBlank(roleCode) || "tenant".equals(roleCode)) {
								softwareVersion = softwareVersion.substring(0, softwareVersion.lastIndexOf("."));
							}
							unitDto.setSoftwareVersion(softwareVersion);
						}
					}
				}
			}
		}
	}

	/**
	 * Linear search of the remote units for the entry whose nested unit.id equals the given remote
	 * id. It returns null when the array is null or nothing matches. Each entry must contain a
	 * "unit" object.
	 */
	private JSONObject findUnitInfoFromMGM(JSONArray mgmUnitInfos, String unitId) {
		if (mgmUnitInfos == null) {
			return null;
		}
		for (int i = 0; i < mgmUnitInfos.size(); i++) {
			JSONObject mgmUnitInfo = mgmUnitInfos.getJSONObject(i);
			if (mgmUnitInfo.getJSONObject("unit").getString("id").equals(unitId)) {
				return mgmUnitInfo;
			}
		}
		return null;
	}

	// 启动单元
	private TaskEntity buildStartUnitTask(UnitEntity unit, OperateLogEntity operateLog) {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("start");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("start_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildStartUnitSubTasks(unit, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	private List<SubTaskEntity> buildStartUnitSubTasks(UnitEntity unit, Date date) {

		// Each operation yields exactly one subtask, so the list is sized to 1.
		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		SubTaskEntity subTask = new SubTaskEntity();
		subTasks.add(subTask);
		subTask.setId(PrimaryKeyUtils.uniqueId());
		subTask.setObjType("unit");
		subTask.setObjId(unit.getId());
		subTask.setObjName(unit.getRelateName());
		subTask.setObj(unit);
		subTask.setActionType("start");
		// Asynchronous subtasks take their timeout from the sub-task config cached under object
		// type "unit" and the action name. A missing config entry throws here.
		subTask.setAsync(true); // 异步
		DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache
				.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
		subTask.setTimeout(dfSubTaskConfig.getTimeout());
		subTask.setStatus("running");
		subTask.setStartDateTime(date);

		// With sub-service remote id S and unit remote id U this gives
		// "/v1.0/services/S/start?unit=U".
		String url = new StringBuilder("/v1.0/services/").append(unit.getSubServ().getRelateId()).append("/start?unit=")
				.append(unit.getRelateId()).toString();
		subTask.setUrl(url);
		subTask.setMethodType("POST");
		subTask.setParam(null);
		subTask.setPriority(1);

		return subTasks;
	}

	// 停止单元
	private TaskEntity buildStopUnitTask(UnitEntity unit, OperateLogEntity operateLog) {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("stop");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("stop_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildStopUnitSubTasks(unit, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	/**
	 * Mirrors the start subtask. Only the action, the config lookup key and the "/stop" path
	 * differ.
	 */
	private List<SubTaskEntity> buildStopUnitSubTasks(UnitEntity unit, Date date) {

		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		SubTaskEntity subTask = new SubTaskEntity();
		subTasks.add(subTask);
		subTask.setId(PrimaryKeyUtils.uniqueId());
		subTask.setObjType("unit");
		subTask.setObjId(unit.getId());
		subTask.setObjName(unit.getRelateName());
		subTask.setObj(unit);
		subTask.setActionType("stop");
		subTask.setAsync(true); // 异步
		DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache
				.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
		subTask.setTimeout(dfSubTaskConfig.getTimeout());
		subTask.setStatus("running");
		subTask.setStartDateTime(date);

		// With S and U as above this gives "/v1.0/services/S/stop?unit=U".
		String url = new StringBuilder("/v1.0/services/").append(unit.getSubServ().getRelateId()).append("/stop?unit=")
				.append(unit.getRelateId()).toString();
		subTask.setUrl(url);
		subTask.setMethodType("POST");
		subTask.setParam(null);
		subTask.setPriority(1);

		return subTasks;

	}

	// 备份单元
	private TaskEntity buildBackupUnitTask(UnitEntity unit, Map<String, Object> paramMap, OperateLogEntity operateLog) {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("backup");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("backup_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildBackupUnitSubTasks(unit, paramMap, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	/**
	 * Unlike start and stop, the backup URL names only the sub-service. The unit travels in the
	 * body's nameOrID.
	 */
	private List<SubTaskEntity> buildBackupUnitSubTasks(UnitEntity unit, Map<String, Object> paramMap, Date date) {

		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		SubTaskEntity subTask = new SubTaskEntity();
		subTasks.add(subTask);
		subTask.setId(PrimaryKeyUtils.uniqueId());
		subTask.setObjType("unit");
		subTask.setObjId(unit.getId());
		subTask.setObjName(unit.getRelateName());
		subTask.setObj(unit);
		subTask.setActionType("backup");
		subTask.setAsync(true); // 异步
		DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache
				.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
		subTask.setTimeout(dfSubTaskConfig.getTimeout());
		subTask.setStatus("running");
		subTask.setStartDateTime(date);

		String url = new StringBuilder("/v1.0/services/").append(unit.getSubServ().getRelateId()).append("/backup")
				.toString();
		subTask.setUrl(url);
		subTask.setMethodType("POST");
		subTask.setParam(buildBackupUnitParam(unit, paramMap));
		subTask.setPriority(1);

		return subTasks;
	}

	/**
	 * Builds the backup body from the unit's remote id, the backup type, the retention count, a
	 * tag and a fixed remark.
	 */
	private String buildBackupUnitParam(UnitEntity unit, Map<String, Object> paramMap) {

		JSONObject paramJson = new JSONObject();
		paramJson.put("nameOrID", unit.getRelateId());

		String type = (String) paramMap.get("type");
		if (StringUtils.isBlank(type)) {
			// A blank or missing type defaults to "full" before being mapped through the
			// "backup_type" definition codes.
			type = "full";
		}
		// The cast needs an Integer. A Long or String value in paramMap throws ClassCastException.
		// A missing value defaults to 7.
		Integer retention = (Integer) paramMap.get("retention");
		if (retention == null) {
			retention = 7;
		}
		String mgmBackupType = definitionCache.getDefinitionCodeFromCache("backup_type", type);
		paramJson.put("type", mgmBackupType);
		paramJson.put("backup_files_retention", retention);
		// The tag is the login name of the user who created the order, not the current operator.
		paramJson.put("tag", unit.getSubServ().getServ().getOrder().getCreateUserLoginName());
		paramJson.put("remark", "手动备份");

		return paramJson.toJSONString();
	}

	/**
	 * GETs "/v1.0/backupfiles/{id}" through the site's remote interface. A 200 returns the data as
	 * a JSONObject; any other status throws APIException with the response message.
	 */
	private JSONObject getBackupFileInfoFromMGM(String siteId, String mgmBackupFileId) throws APIException {
		String urlPattern = "/{0}/backupfiles/{1}";
		// The version is passed as a string, so MessageFormat inserts it literally without number
		// formatting.
		String url = MessageFormat.format(urlPattern, "v1.0", mgmBackupFileId);
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		if (httpRespJson.getStatus() == 200) {
			return (JSONObject) httpRespJson.getData();
		}
		throw new APIException(httpRespJson.getMsg());
	}

	// 恢复单元
	private TaskEntity buildRestoreUnitTask(UnitEntity unit, String mgmBackupFileId, OperateLogEntity operateLog)
			throws APIException {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("restore");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("restore_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildRestoreUnitSubTasks(unit, mgmBackupFileId, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	/**
	 * It throws because building the body performs the remote backup-file lookup.
	 */
	private List<SubTaskEntity> buildRestoreUnitSubTasks(UnitEntity unit, String mgmBackupFileId, Date date)
			throws APIException {

		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		SubTaskEntity subTask = new SubTaskEntity();
		subTasks.add(subTask);
		subTask.setId(PrimaryKeyUtils.uniqueId());
		subTask.setObjType("unit");
		subTask.setObjId(unit.getId());
		subTask.setObjName(unit.getRelateName());
		subTask.setObj(unit);
		subTask.setActionType("restore");
		subTask.setAsync(true); // 异步
		DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache
				.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
		subTask.setTimeout(dfSubTaskConfig.getTimeout());
		subTask.setStatus("running");
		subTask.setStartDateTime(date);

		// The restore URL names the sub-service. The unit is listed in the body.
		String url = new StringBuilder("/v1.0/services/").append(unit.getSubServ().getRelateId()).append("/restore")
				.toString();
		subTask.setUrl(url);
		subTask.setMethodType("POST");
		subTask.setParam(buildRestoreUnitParam(unit, mgmBackupFileId));
		subTask.setPriority(1);

		return subTasks;
	}

	/**
	 * The body holds a one-element "units" array with the unit's remote id and "file", the path of
	 * the backup file read from the remote backup-file record.
	 */
	private String buildRestoreUnitParam(UnitEntity unit, String mgmBackupFileId) throws APIException {

		JSONObject paramJson = new JSONObject();

		JSONArray unitJsonArr = new JSONArray();
		paramJson.put("units", unitJsonArr);
		unitJsonArr.add(unit.getRelateId());

		String siteId = unit.getSubServ().getServ().getOrder().getArea().getSite().getId();
		JSONObject mgmBackupFileInfo = getBackupFileInfoFromMGM(siteId, mgmBackupFileId);
		String filePath = mgmBackupFileInfo.getString("path");
		paramJson.put("file", filePath);

		return paramJson.toJSONString();
	}

	// 迁移单元
	private TaskEntity buildMigrateUnitTask(UnitEntity unit, Map<String, Object> paramMap,
			OperateLogEntity operateLog) {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("migrate");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("migrate_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildMigrateUnitSubTasks(unit, paramMap, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	private List<SubTaskEntity> buildMigrateUnitSubTasks(UnitEntity unit, Map<String, Object> paramMap, Date date) {

		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		SubTaskEntity subTask = new SubTaskEntity();
		subTasks.add(subTask);
		subTask.setId(PrimaryKeyUtils.uniqueId());
		subTask.setObjType("unit");
		subTask.setObjId(unit.getId());
		subTask.setObjName(unit.getRelateName());
		subTask.setObj(unit);
		subTask.setActionType("migrate");
		subTask.setAsync(true); // 异步
		DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache
				.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
		subTask.setTimeout(dfSubTaskConfig.getTimeout());
		subTask.setStatus("running");
		subTask.setStartDateTime(date);

		// With sub-service remote id S this gives "/v1.0/services/S/migrate".
		String url = new StringBuilder("/v1.0/services/").append(unit.getSubServ().getRelateId()).append("/migrate")
				.toString();
		subTask.setUrl(url);
		subTask.setMethodType("POST");
		subTask.setParam(buildMigrateUnitParam(unit, paramMap));
		subTask.setPriority(1);

		return subTasks;
	}

	/**
	 * "auto" sends only nameOrID. "manual" adds a one-element candidates array holding the chosen
	 * host's remote id. Any other strategy value, including null, behaves like "auto".
	 */
	private String buildMigrateUnitParam(UnitEntity unit, Map<String, Object> paramMap) {

		JSONObject paramJson = new JSONObject();
		paramJson.put("nameOrID", unit.getRelateId());

		String strategy = (String) paramMap.get("strategy");
		if ("auto".equals(strategy)) {

		} else if ("manual".equals(strategy)) {
			JSONArray candidateJsonArr = new JSONArray();
			paramJson.put("candidates", candidateJsonArr);
			String hostId = (String) paramMap.get("host");
			// Under "manual" the host id is looked up directly, so an unknown id throws and the
			// enclosing operation rolls back.
			HostEntity host = hostDao.get(hostId);
			candidateJsonArr.add(host.getRelateId());
		}

		return paramJson.toJSONString();
	}

	// 重建单元
	private TaskEntity buildRebuildUnitTask(UnitEntity unit, Map<String, Object> paramMap, OperateLogEntity operateLog) {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("rebuild");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("rebuild_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildRebuildUnitSubTasks(unit, paramMap, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	private List<SubTaskEntity> buildRebuildUnitSubTasks(UnitEntity unit, Map<String, Object> paramMap, Date date) {

		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		SubTaskEntity subTask = new SubTaskEntity();
		subTasks.add(subTask);
		subTask.setId(PrimaryKeyUtils.uniqueId());
		subTask.setObjType("unit");
		subTask.setObjId(unit.getId());
		subTask.setObjName(unit.getRelateName());
		subTask.setObj(unit);
		subTask.setActionType("rebuild");
		subTask.setAsync(true); // 异步
		DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache
				.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
		subTask.setTimeout(dfSubTaskConfig.getTimeout());
		subTask.setStatus("running");
		subTask.setStartDateTime(date);

		// With sub-service remote id S this gives "/v1.0/services/S/rebuild".
		String url = new StringBuilder("/v1.0/services/").append(unit.getSubServ().getRelateId()).append("/rebuild")
				.toString();
		subTask.setUrl(url);
		subTask.setMethodType("POST");
		subTask.setParam(buildRebuildUnitParam(unit, paramMap));
		subTask.setPriority(1);

		return subTasks;
	}

	/**
	 * Same strategy handling as the migrate body: candidates are sent only for "manual".
	 */
	private String buildRebuildUnitParam(UnitEntity unit, Map<String, Object> paramMap) {

		JSONObject paramJson = new JSONObject();
		paramJson.put("nameOrID", unit.getRelateId());

		String strategy = (String) paramMap.get("strategy");
		if ("auto".equals(strategy)) {

		} else if ("manual".equals(strategy)) {
			JSONArray candidateJsonArr = new JSONArray();
			paramJson.put("candidates", candidateJsonArr);
			String hostId = (String) paramMap.get("host");
			HostEntity host = hostDao.get(hostId);
			candidateJsonArr.add(host.getRelateId());
		}

		return paramJson.toJSONString();
	}

	// 隔离单元
	private TaskEntity buildIsolateUnitTask(UnitEntity unit, OperateLogEntity operateLog) {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("isolate");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("isolate_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildIsolateUnitSubTasks(unit, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	/**
	 * A synchronous subtask with no URL or body. Its timeout comes from the HTTP client settings
	 * instead of the sub-task config.
	 */
	private List<SubTaskEntity> buildIsolateUnitSubTasks(UnitEntity unit, Date date) {

		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		SubTaskEntity subTask = new SubTaskEntity();
		subTasks.add(subTask);
		subTask.setId(PrimaryKeyUtils.uniqueId());
		subTask.setObjType("unit");
		subTask.setObjId(unit.getId());
		subTask.setObjName(unit.getRelateName());
		subTask.setObj(unit);
		subTask.setActionType("isolate");
		subTask.setAsync(false); // 非异步
		String socketTimeout = HttpClientUtils.resource.getString("http.socket.timeout");
		// The socket timeout setting plus 10000, in that setting's units; a setting of "60000"
		// gives 70000. A missing or non-numeric setting throws NumberFormatException.
		subTask.setTimeout(Integer.parseInt(socketTimeout) + 10000);
		subTask.setStatus("running");
		subTask.setStartDateTime(date);
		subTask.setMethodType("POST");
		subTask.setPriority(1);

		return subTasks;
	}

	// 恢复单元
	private TaskEntity buildRecoverUnitTask(UnitEntity unit, OperateLogEntity operateLog) {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("recover");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("recover_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildRecoverUnitSubTasks(unit, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	/**
	 * Built in the same way as the isolate subtask: synchronous, no URL or body, and a timeout of
	 * the socket timeout plus 10000.
	 */
	private List<SubTaskEntity> buildRecoverUnitSubTasks(UnitEntity unit, Date date) {

		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		SubTaskEntity subTask = new SubTaskEntity();
		subTasks.add(subTask);
		subTask.setId(PrimaryKeyUtils.uniqueId());
		subTask.setObjType("unit");
		subTask.setObjId(unit.getId());
		subTask.setObjName(unit.getRelateName());
		subTask.setObj(unit);
		subTask.setActionType("recover");
		subTask.setAsync(false); // 非异步
		String socketTimeout = HttpClientUtils.resource.getString("http.socket.timeout");
		subTask.setTimeout(Integer.parseInt(socketTimeout) + 10000);
		subTask.setStatus("running");
		subTask.setStartDateTime(date);
		subTask.setMethodType("POST");
		subTask.setPriority(1);

		return subTasks;
	}

	// 增加从单元
	private TaskEntity buildAddSlaveUnitTask(UnitEntity unit, OperateLogEntity operateLog) throws APIException {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("add_slave");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("add_slave_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildAddSlaveUnitSubTasks(unit, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	/**
	 * Asynchronous like start. It posts to the sub-service's "/scale" path with a body describing
	 * the enlarged architecture.
	 */
	private List<SubTaskEntity> buildAddSlaveUnitSubTasks(UnitEntity unit, Date date) throws APIException {

		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		// 增加从单元
		SubTaskEntity subTask_addSlave = new SubTaskEntity();
		subTasks.add(subTask_addSlave);
		subTask_addSlave.setId(PrimaryKeyUtils.uniqueId());
		subTask_addSlave.setObjType("unit");
		subTask_addSlave.setObjId(unit.getId());
		subTask_addSlave.setObjName(unit.getRelateName());
		subTask_addSlave.setObj(unit);
		subTask_addSlave.setActionType("add_slave");
		subTask_addSlave.setAsync(true); // 异步
		DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache
				.getDfSubTaskConfigFromCache(subTask_addSlave.getObjType(), subTask_addSlave.getActionType());
		subTask_addSlave.setTimeout(dfSubTaskConfig.getTimeout());
		subTask_addSlave.setStatus("running");
		subTask_addSlave.setStartDateTime(date);

		String url = new StringBuilder("/v1.0/services/").append(unit.getSubServ().getRelateId()).append("/scale")
				.toString();
		subTask_addSlave.setUrl(url);
		subTask_addSlave.setMethodType("POST");
		subTask_addSlave.setParam(buildAddSlaveUnitParam(unit));
		subTask_addSlave.setPriority(1);

		return subTasks;
	}

	/**
	 * Builds the scale body. "compose" comes from the definition sub-service, and "architecture"
	 * holds unit_num, mode and code. "opts" maps the definition's port key to the sub-service's
	 * port. The unit count is read from the first "switch_manager" sub-service of the service.
	 */
	private String buildAddSlaveUnitParam(UnitEntity unit) throws APIException {
		JSONObject paramJson = new JSONObject();
		SubServEntity unit_subServ = unit.getSubServ();
		DefinitionSubServEntity unit_dfSubServ = unit_subServ.getSubOrder().getDefinitionSubServ();

		paramJson.put("compose", unit_dfSubServ.getCompose());

		// create architecture
		JSONObject architectureInfo = new JSONObject();
		paramJson.put("architecture", architectureInfo);
		// If no switch_manager sub-service exists, or it has no remote id yet, the body is sent
		// with unit_num 0 and an empty code.
		String architecture_code = "";
		int unitNum = 0;
		String siteId = unit_subServ.getServ().getOrder().getArea().getSite().getId();
		String servId = unit_subServ.getServ().getId();
		ServEntity serv = servDao.getBase(servId);
		List<SubServEntity> subServs = serv.getSubServs();
		for (SubServEntity subServ : subServs) {
			String subServType = subServ.getSubOrder().getDefinitionSubServ().getName();
			if ("switch_manager".equals(subServType)) { // 获取swm地址调用扩展拓扑接口
				// 如果swm已经创建成功
				if (StringUtils.isNotBlank(subServ.getRelateId())) {
					List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(),
							subServ.getSubOrder().getDefinitionSubServ().getPortKey());
					// An empty address list throws, which rolls back the addSlave transaction.
					if (ipAndPorts.size() == 0) {
						throw new APIException("获取不到swm地址");
					}

					Resp resp = null;
					// Each address is tried in turn. A non-200 reply or an exception moves on to
					// the next, and the first successful parse ends the loop.
					for (Map<String, Object> ipAndPort : ipAndPorts) {
						String url = new StringBuilder("http://").append((String) ipAndPort.get("ip")).append(":")
								.append(ipAndPort.get("port")).toString();
						try {
							logger.info("调用swm拓扑接口");
							resp = Smlib.GetTopology(url);

							if (resp.status != 200) {
								continue;
							}

							JSONObject topologyInfo = JSONObject.parseObject(resp.content);
							if (topologyInfo != null) {
								JSONObject groupInfo = topologyInfo.getJSONObject("datanode_group");

								if (groupInfo != null) {
									// Looks up the upsql topology entry for this unit's own
									// sub-service by remote id.
									JSONObject subServInfo = (JSONObject) groupInfo.get(unit_subServ.getRelateId());
									// Counts the current units and adds one for the new slave.
									// With 1 existing unit the count is 2 and the code "M:1#SB:1".
									// With 3 it is 4 and "M:1#SB:1#S:2". With 0 the count is 1 and
									// the code stays empty.
									unitNum = subServInfo.entrySet().size();

									unitNum++;
									if (unitNum == 2) {
										architecture_code = "M:1#SB:1";
									} else if (unitNum > 2) {
										architecture_code = "M:1#SB:1#S:" + (unitNum - 2);
									}
								}

							}
						} catch (Exception e) {
							continue;
						}
						// 调用成功跳出循环
						break;
					}

					// Inspects the last response held after the loop. An absent response uses a
					// fixed message; otherwise the response content becomes the error text.
					if (resp == null || resp.status != 200) {
						String msg = "规定时间内得不到响应";
						if (resp != null) {
							msg = resp.content;
						}
						throw new APIException("调用swm拓扑接口异常:" + msg);
					}
				}
				// The loop stops at the first switch_manager sub-service whether or not it was
				// queried.
				break;
			}
		}
		architectureInfo.put("unit_num", unitNum);
		// The mode is the type of the sub-order's architecture definition.
		architectureInfo.put("mode", unit_subServ.getSubOrder().getDefinitionSubServArch().getType());
		architectureInfo.put("code", architecture_code);

		JSONObject optsInfo = new JSONObject();
		paramJson.put("opts", optsInfo);
		// The key is the definition's port key name and the value is the sub-service's port
		// number.
		optsInfo.put(unit_dfSubServ.getPortKey(), unit_subServ.getPort().getPortValue());

		return paramJson.toJSONString();
	}

	// 从单元加从回切
	private TaskEntity buildRecoverSlaveUnitTask(UnitEntity unit, OperateLogEntity operateLog) {

		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(unit.getSubServ().getServ().getOrder().getArea().getSite());
		task.setObjType("unit");
		task.setObjId(unit.getId());
		task.setObjName(unit.getRelateName());
		task.setObj(unit);
		task.setActionType("recover_slave");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();// 操作人
		String username = user.getUsername();
		task.setOwner(unit.getSubServ().getServ().getOrder().getOwner()); // 租户，数据属主
		task.setCreateUserLoginName(username); // 操作人登陆名
		task.setStatus("recover_slave_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildRecoverSlaveUnitSubTasks(unit, task.getStartDateTime());

		task.setSubTasks(subTasks);

		return task;
	}

	/**
	 * Synchronous, with no URL or start time. The timeout is the socket timeout plus 10000.
	 */
	private List<SubTaskEntity> buildRecoverSlaveUnitSubTasks(UnitEntity unit, Date date) {

		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);

		// 从单元加从回切
		SubTaskEntity subTask_recoverSlave = new SubTaskEntity();
		subTasks.add(subTask_recoverSlave);
		subTask_recoverSlave.setId(PrimaryKeyUtils.uniqueId());
		subTask_recoverSlave.setObjType("unit");
		subTask_recoverSlave.setObjId(unit.getId());
		subTask_recoverSlave.setObjName(unit.getRelateName());
		subTask_recoverSlave.setObj(unit);
		subTask_recoverSlave.setActionType("recover_slave");
		subTask_recoverSlave.setAsync(false); // 非异步
		String socketTimeout = HttpClientUtils.resource.getString("http.socket.timeout");
		subTask_recoverSlave.setTimeout(Integer.parseInt(socketTimeout) + 10000);
		// Unlike every other subtask built here it starts as "notRun" rather than "running".
		subTask_recoverSlave.setStatus("notRun");
		subTask_recoverSlave.setMethodType("POST");
		subTask_recoverSlave.setPriority(1);

		return subTasks;
	}
}
