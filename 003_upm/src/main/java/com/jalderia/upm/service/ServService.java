/*
 * Builds the service views and runs the service actions: a list and a detail view with live
 * status, lifecycle actions (start, stop, backup, scale-up, image update, redo, remove), ownership
 * transfer, password reset and an Excel export. The read paths join DAO entities with service info
 * from listServInfosFromMGM, monitor samples from listUnitMonitorInfoFromHS over the last 120
 * seconds, and topology JSON. They reduce these to passing, critical, warning or unknown through
 * getServStatus, getAvailableStatus and getReplicationStatus. The write paths first run a
 * servCheck rule. They then save an operate log and a task with prioritised subtasks inside a
 * REQUIRES_NEW transaction, commit it, and only then call startTask, so a task is never started
 * before it is stored.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.ServCheck;
import com.jalderia.upm.dto.ServDto;
import com.jalderia.upm.dto.SubServDto;
import com.jalderia.upm.dto.UnitDto;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.BusinessSubSystemEntity;
import com.jalderia.upm.entity.BusinessSystemEntity;
import com.jalderia.upm.entity.DefinitionSubTaskConfigEntity;
import com.jalderia.upm.entity.OperateLogEntity;
import com.jalderia.upm.entity.OrderEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubOrderEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.SubTaskEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.excel.ExcelUtil;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.HttpClientUtils;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import smlib.Resp;
import smlib.Smlib;
import smlib.User;

@Service
public class ServService extends BaseService {
	/**
	 * Validation rules run before each action; an error result is returned to the caller as its
	 * status and message, and nothing is written.
	 */
	@Resource
	private ServCheck servCheck;
	@Resource
	private OrderService orderService;
	/**
	 * Supplies the per-sub-service pieces: MGM service info lookups, sub-service DTO building and
	 * the sub-service status roll-up used by getServStatus.
	 */
	@Resource
	private SubServService subServService;
	@Resource
	private MonitorSubServService monitorSubServService;
	
	
	/**
	 * Uses the current user's role code, which buildSubServsDto receives; download calls the
	 * two-argument form so it can pass a role explicitly.
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		String roleCode = getUser().getUserRole().getCode();
		return list(paramMap, roleCode);
	}

	/**
	 * Loads the matching services, then gathers every distinct site and sub-service type, so each
	 * remote lookup runs once per site or per site and type rather than once per service. It then
	 * builds one ServDto per service with its health, availability, replication and sub-service
	 * details. Any exception is logged and rethrown as an APIException carrying the original
	 * message.
	 */
	public RespJson list(Map<String, Object> paramMap, String roleCode) throws APIException {
		try {
			JSONArray results = new JSONArray();
			// An empty result returns at once; this also means getTopology below is never called
			// with an empty list.
			List<ServEntity> servs = servDao.list(paramMap);
			if (servs.size() == 0) {
				return RespJsonFactory.buildOK(results);
			}
			// Site ids are de-duplicated with a linear contains check, so three services on one
			// site give a single entry.
			List<String> siteIds = new ArrayList<>();
			for (ServEntity serv : servs) {
				String siteId = serv.getOrder().getArea().getSite().getId();
				if (!siteIds.contains(siteId)) {
					siteIds.add(siteId);
				}
			}
			// Type names come from each sub-order's definition; they key both the MGM lookups and
			// the metric cache below.
			List<String> subServTypes = new ArrayList<>(); // 所有服务包含的子服务类型
			for (ServEntity serv : servs) {
				List<SubServEntity> subServs = serv.getSubServs();
				for(SubServEntity subServ : subServs) {
					String dfSubServName = subServ.getSubOrder().getDefinitionSubServ().getName();
					if (!subServTypes.contains(dfSubServName)) {
						subServTypes.add(dfSubServName);
					}
				}
			}
			// Service info from all sites goes into one array; buildSubServsDto later picks out
			// the entries for each service.
			JSONArray mgmServInfos = new JSONArray();
			for (String siteId : siteIds) {
				mgmServInfos.addAll(subServService.listServInfosFromMGM(siteId, subServTypes));
			}
			// 1、获取单元状态监控
			JSONArray unitStatusMonitors = new JSONArray();
			JSONArray unitReplicationStatusMonitors = new JSONArray();
			// The window is in seconds and covers the last 120 seconds; for example, endTime
			// 1000120 gives startTime 1000000.
			long endTime = System.currentTimeMillis()/1000;
			long startTime = endTime - 120;
			for (String siteId : siteIds) {
				for (String subServType : subServTypes) {
					String statusMetric = definitionMetricCache.getMetric(subServType, "status");
					// A failed status query is only logged, so one unreachable site or type leaves
					// those units without samples instead of failing the whole list.
					try {
						unitStatusMonitors.addAll(listUnitMonitorInfoFromHS(siteId, startTime, endTime, statusMetric));
					} catch (Exception e) {
						logger.warn("状态监控查询异常");
					}
					// 复制关系状态监控
					if ("upsql".equals(subServType) || "upredis".equals(subServType)) {
						// Only upsql and upredis have a replication metric; getReplicationStatus
						// counts units of these same two types.
						String replicationStatusMetric = definitionMetricCache.getMetric(subServType, "replication_status");
						try {
							unitReplicationStatusMonitors.addAll(listUnitMonitorInfoFromHS(siteId, startTime, endTime, replicationStatusMetric));
						} catch (Exception e) {
							logger.warn("复制关系状态监控查询异常");
						}
					}
				}
			}
			// Both series are reduced to the latest sample per unit, grouped by sub-service relate
			// id. They are also stored under the keys "status" and "replication_status", the
			// layout buildSubServsDto expects.
			Map<String, Map<String, JSONObject>> unitStatusMonitor_latest = getLatestUnitMonitor(unitStatusMonitors);
			Map<String, Map<String, JSONObject>> unitReplicationStatusMonitor_latest = getLatestUnitMonitor(unitReplicationStatusMonitors);
			Map<String, Map<String, Map<String, JSONObject>>> unitMonitor = new HashMap<>();
			unitMonitor.put("status", unitStatusMonitor_latest);
			unitMonitor.put("replication_status", unitReplicationStatusMonitor_latest);
			// 2、获取高可用拓扑关系
			Map<String, JSONObject> topologyMap = getTopology(servs);
			// All users are loaded once and matched in memory by findUser, rather than with one
			// query per service.
			List<UserEntity> users = userDao.list(null);
			for(ServEntity serv : servs) {
				UserEntity user = findUser(users, serv.getOrder().getOwner());
				ServDto servDto = buildShowDto(serv, user);
				// Health comes from unit status samples only; availability comes from topology,
				// and replication from the replication samples.
				String status = getServStatus(serv, unitStatusMonitor_latest);
				servDto.setStatus(status);
				// topologyMap has no entry for a service whose topology lookup failed; the null
				// then yields "unknown".
				String availableStatus = getAvailableStatus(topologyMap.get(serv.getId()), serv.getOrder().getDefinitionServ().getCode());
				servDto.setAvailableStatus(availableStatus);
				String replicationStatus = getReplicationStatus(serv, unitReplicationStatusMonitor_latest);
				servDto.setReplicationStatus(replicationStatus);
				// roleCode is passed through unchanged so the sub-service DTOs follow the caller's
				// role.
				List<SubServDto> subServDtos = subServService.buildSubServsDto(serv, mgmServInfos, unitMonitor, topologyMap.get(serv.getId()), roleCode);
				List<SubServDto> subServMatchDtos = new ArrayList<>();
				// When softwareImageId is given, only sub-services whose image id equals it are
				// kept, and a service with no such sub-service is dropped from the result.
				if (paramMap.containsKey("softwareImageId")) {
					String softwareImageId = (String) paramMap.get("softwareImageId");
					for(SubServDto subServDto : subServDtos) {
						if (StringUtils.isNotBlank(subServDto.getSoftwareImageId()) && subServDto.getSoftwareImageId().equals(softwareImageId)) {
							subServMatchDtos.add(subServDto);
						}
					}
					// continue skips results.add, so services without a matching image never
					// appear, not even with an empty sub-service list.
					if (subServMatchDtos.size() == 0) {
						continue;
					}
				} else {
					subServMatchDtos = subServDtos;
				}
				servDto.setSubServs(subServMatchDtos);
				results.add(servDto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("服务查询异常", e);
			throw new APIException("服务查询异常:" + e.getMessage());
		}
	}

	/**
	 * Same view as one entry of list, but for a single service: it queries MGM by service name and
	 * fetches monitors through getServMonitors instead of by site and type.
	 */
	public RespJson get(String servId) throws APIException {
		try {
			ServEntity serv = servDao.get(servId);
			// A missing service returns status 410 instead of throwing.
			if(serv == null) {
				logger.warn("该服务不存在");
				return RespJsonFactory.build(410, "该服务不存在");
			}
			// Owner lookup by username; a null user just leaves the owner name and company unset
			// in buildShowDto.
			UserEntity user = userDao.getUser(serv.getOrder().getOwner(), null);
			ServDto servDto = buildShowDto(serv, user);
			String siteId = serv.getOrder().getArea().getSite().getId();
			JSONArray mgmServInfos = listServInfosFromMGM(siteId, serv.getServName());
			// The map holds "status" and "replication_status" entries keyed like those built in
			// list, so the same status helpers apply.
			Map<String, Map<String, Map<String, JSONObject>>> unitMonitors = getServMonitors(serv);
			// 状态获取成功之前，服务状态一直为unknown
			String status = getServStatus(serv, unitMonitors.get("status"));
			servDto.setStatus(status);
			// 复制状态
			String replicationStatus = getReplicationStatus(serv, unitMonitors.get("replication_status"));
			servDto.setReplicationStatus(replicationStatus);
			// 拓扑关系
			JSONObject topologyInfo = null;
			// A topology failure is logged and leaves topologyInfo null, so the detail still
			// returns with availability "unknown".
			try {
				topologyInfo = getTopology(serv);
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
			String availableStatus = getAvailableStatus(topologyInfo, serv.getOrder().getDefinitionServ().getCode());
			servDto.setAvailableStatus(availableStatus);
			String roleCode = getUser().getUserRole().getCode();
			List<SubServDto> subServDtos = subServService.buildSubServsDto(serv, mgmServInfos, unitMonitors, topologyInfo, roleCode);
			servDto.setSubServs(subServDtos);
			return RespJsonFactory.buildOK(servDto);
		} catch (Exception e) {
			logger.error("服务获取异常", e);
			throw new APIException("服务获取异常:" + e.getMessage());
		}
	}
	
	/**
	 * Start flow: check, then log and task in a new transaction, commit, then run. The catch rolls
	 * back only when the transaction is still open, so a failure inside startTask, after commit,
	 * leaves the saved log and task in place.
	 */
	public RespJson start(String servId) throws APIException {
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "start";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// getBase is used here, while redo uses get; checkStart receives whatever this
			// returns, including null for an unknown id.
			ServEntity serv = servDao.getBase(servId);
			// 数据检查
			CheckResult chkRS = servCheck.checkStart(serv);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 更新任务
			def = new DefaultTransactionDefinition();
			// REQUIRES_NEW gives this save its own transaction, separate from any caller's, so the
			// commit below is final before the task starts.
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);
			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("serv", operateAcion, serv.getId(), serv.getServName());
			// 生成任务信息
			TaskEntity task = buildStartServTask(serv, operateLog);
			saveTask(task);
			// Committing before startTask means the task and its subtasks exist in storage when
			// execution begins.
			txManager.commit(txStatus);
			// 执行任务
			startTask(task);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			// isCompleted is true after a commit, so errors raised after the commit do not attempt
			// a second completion of the same transaction.
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("服务" + operateAcionText +  "异常", e);
			throw new APIException("服务" + operateAcionText +  "异常" + e.getMessage());
		}
	}
	
	/**
	 * Mirror of start with stop subtasks; the only differences are the check rule, the action name
	 * and buildStopServTask.
	 */
	public RespJson stop(String servId) throws APIException {
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "stop";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			ServEntity serv = servDao.getBase(servId);
			// 数据检查
			CheckResult chkRS = servCheck.checkStop(serv);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 更新任务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);
			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("serv", operateAcion, serv.getId(), serv.getServName());
			// 生成任务信息
			TaskEntity task = buildStopServTask(serv, operateLog);
			saveTask(task);
			txManager.commit(txStatus);
			// 执行任务
			startTask(task);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("服务" + operateAcionText +  "异常", e);
			throw new APIException("服务" + operateAcionText +  "异常" + e.getMessage());
		}
	}
	
	/**
	 * Backup for one service, named by paramMap "servId". checkBackup validates the whole map
	 * before the service is loaded.
	 */
	public RespJson backup(Map<String, Object> paramMap, boolean auto) throws APIException {
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "backup";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = servCheck.checkBackup(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			String servId = (String) paramMap.get("servId");
			ServEntity serv = servDao.getBase(servId);
			// An automatic backup records the order owner as the operator; a manual one records
			// the logged-in user instead.
			String operator = serv.getOrder().getOwner();
			if (!auto) {
				operator = getUser().getUsername();
			}
			// 更新任务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);
			// This overload takes the operator and timestamp explicitly; the task later copies
			// both from this log entry.
			OperateLogEntity operateLog = saveOperateLog("serv", operateAcion, serv.getId(), serv.getServName(), operator, systemDao.getCurrentDateTime());
			// 生成任务信息
			TaskEntity task = buildBackupServTask(serv, paramMap, operateLog);
			saveTask(task);
			txManager.commit(txStatus);
			// 执行任务
			startTask(task);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("服务" + operateAcionText +  "异常", e);
			throw new APIException("服务" + operateAcionText +  "异常" + e.getMessage());
		}
	}
	
	/**
	 * Dispatches a change request: "scale_up" and "image_update" go to their handlers, and a blank
	 * or unknown type gets 400.
	 */
	public RespJson update(Map<String, Object> paramMap, String type) throws APIException {
		if (StringUtils.isBlank(type)) {
			return RespJsonFactory.build(400, "变更类型不存在");
		}
		// 变更
		switch (type) {
			// 扩容
			case "scale_up":
				return scaleUpServ(paramMap);
			// 镜像升级
			case "image_update":
				return updateImageVersion(paramMap);
			default:
				return RespJsonFactory.build(400, "变更类型不存在");
		}
	}
	
	/**
	 * Transfers ownership of a service's order, and of every order reached through the
	 * associateOrderId chain, to username. Every exception is caught and rethrown as an
	 * APIException, which matches rollbackFor, so all writes in this method roll back together.
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson transfer(String servId, String username) throws APIException {
		String operateAcion = "transfer";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// The base order for the service is the head of the chain; associated orders are
			// followed from it below.
			OrderEntity order = orderDao.getBaseByServId(servId);
			// 修改owner
			order.setOwner(username);
			orderDao.updateOwner(order);
			// 业务子系统
			BusinessSubSystemEntity businessSubSystem = order.getBusinessSubSystem();
			// 业务系统
			BusinessSystemEntity businessSystem = businessSubSystem.getBusinessSystem();
			// 查询同名业务系统
			BusinessSystemEntity businessSystem_target = businessSystemDao.getByNameAndOwner(businessSystem.getName(), username);
			// The target business system is looked up by the same name under the new owner and
			// created when missing, so repeated transfers reuse one system per name and owner.
			if (businessSystem_target == null) {
				businessSystem_target = new BusinessSystemEntity();
				businessSystem_target.setId(PrimaryKeyUtils.uniqueId());
				businessSystem_target.setName(businessSystem.getName());
				businessSystem_target.setDescription(businessSystem.getDescription());
				businessSystem_target.setCreateDateTime(systemDao.getCurrentDateTime());
				businessSystem_target.setOwner(username);
				businessSystemDao.save(businessSystem_target);
			}
			// 在业务系统下同名业务子系统
			BusinessSubSystemEntity businessSubSystem_target = businessSubSystemDao.getByNameAndBusinessSystemId(businessSubSystem.getName(), businessSystem_target.getId());
			// The sub-system is matched by name under the target business system and created
			// beneath it when absent.
			if (businessSubSystem_target == null) {
				businessSubSystem_target = new BusinessSubSystemEntity();
				businessSubSystem_target.setId(PrimaryKeyUtils.uniqueId());
				businessSubSystem_target.setName(businessSubSystem.getName());
				businessSubSystem_target.setDescription(businessSubSystem.getDescription());
				businessSubSystem_target.setCreateDateTime(systemDao.getCurrentDateTime());
				businessSubSystem_target.setBusinessSystem(businessSystem_target);
				businessSubSystemDao.save(businessSubSystem_target);
			}
			// 修改父工单的业务子系统关系
			order.setBusinessSubSystem(businessSubSystem_target);
			// The old order-to-subsystem link is removed before the new one is saved, so the order
			// keeps one business sub-system link.
			orderDao.removeRelationshipWithBusinessSubSystem(order.getId());
			orderDao.saveRelationshipWithBusinessSubSystem(order);
			// 修改关联工单的owner
			String associateOrderId = order.getAssociateOrderId();
			// The walk follows associateOrderId until it is blank; each visited order gets the new
			// owner and a target system and sub-system ensured for its names.
			while (StringUtils.isNotBlank(associateOrderId)) {
				order = orderDao.getBase(associateOrderId);
				// 修改owner
				order.setOwner(username);
				orderDao.updateOwner(order);
				// 业务子系统
				businessSubSystem = order.getBusinessSubSystem();
				// 业务系统
				businessSystem = businessSubSystem.getBusinessSystem();
				// 查询同名业务系统
				businessSystem_target = businessSystemDao.getByNameAndOwner(businessSystem.getName(), username);
				if (businessSystem_target == null) {
					businessSystem_target = new BusinessSystemEntity();
					businessSystem_target.setId(PrimaryKeyUtils.uniqueId());
					businessSystem_target.setName(businessSystem.getName());
					businessSystem_target.setDescription(businessSystem.getDescription());
					businessSystem_target.setCreateDateTime(systemDao.getCurrentDateTime());
					businessSystem_target.setOwner(username);
					businessSystemDao.save(businessSystem_target);
				}
				// 在业务系统下同名业务子系统
				businessSubSystem_target = businessSubSystemDao.getByNameAndBusinessSystemId(businessSubSystem.getName(), businessSystem_target.getId());
				if (businessSubSystem_target == null) {
					businessSubSystem_target = new BusinessSubSystemEntity();
					businessSubSystem_target.setId(PrimaryKeyUtils.uniqueId());
					businessSubSystem_target.setName(businessSubSystem.getName());
					businessSubSystem_target.setDescription(businessSubSystem.getDescription());
					businessSubSystem_target.setCreateDateTime(systemDao.getCurrentDateTime());
					businessSubSystem_target.setBusinessSystem(businessSystem_target);
					businessSubSystemDao.save(businessSubSystem_target);
				}
				// Reading the next id from the order just loaded advances the walk; a blank id
				// ends the loop.
				associateOrderId = order.getAssociateOrderId();
			}
			// 生成操作日志
			String operateName = getServName(order.getServName(), order.getNo());
			// order now refers to the last order visited in the chain, so the log is written
			// against that order's id and name.
			saveOperateLog("serv", operateAcion, order.getId(), operateName);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("服务" + operateAcionText +  "异常", e);
			throw new APIException("服务" + operateAcionText +  "异常" + e.getMessage());
		}
	}
	
	// 服务变更——扩容
	private RespJson scaleUpServ(Map<String, Object> paramMap) throws APIException {
		// Scale-up saves a new order derived from the current one. Without auto-approval it
		// commits and stops with the order in "unapproved". With auto-approval it marks the order
		// executed, applies the change to the service, and builds and starts a scale-up task, all
		// in the same transaction.
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "scale_up";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// 数据检查
			CheckResult chkRS = servCheck.checkScaleUp(paramMap);
			// The check sees the raw request map; buildChangedOrder relies on it for keys such as
			// "servId" and "definitionSubServs".
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);
			// 保存扩容工单
			OrderEntity scaleUpOrder = buildChangedOrder(paramMap, "scale_up");
			// saveOrderDetail stores the new order and its copied sub-orders, with fresh ids from
			// buildChangedOrder.
			orderService.saveOrderDetail(scaleUpOrder);
			// 生成操作日志
			String servId = (String) paramMap.get("servId");
			String operateName = getServName(scaleUpOrder.getServName(), scaleUpOrder.getNo());
			OperateLogEntity operateLog = saveOperateLog("serv", operateAcion, servId, operateName, scaleUpOrder.getCreateDateTime());
			// 获取审批、执行类型
			boolean autoApprove = orderService.isAutoApprove();
			// The order is saved either way; only auto-approval decides whether execution follows
			// now.
			if (!autoApprove) {	// 非自动处理
				txManager.commit(txStatus);
				return RespJsonFactory.buildOK();
			}
			// 自动审批的工单，自动执行
			scaleUpOrder.setStatus("executed");
			// Status must be "executed" before buildChangedServ and the task are built, so the
			// order never looks unapproved while its task runs.
			orderDao.updateStatusAndMsg(scaleUpOrder);
			// 更新服务信息
			ServEntity serv = orderService.buildChangedServ(scaleUpOrder);
			// The service record is updated to the new scale before the task is built from it.
			orderService.updateServDetail(serv);
			// 生成任务信息
			TaskEntity task = orderService.buildScaleUpServTask(serv, operateLog);
			saveTask(task);
			txManager.commit(txStatus);
			// 执行任务
			startTask(task);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("服务" + operateAcionText +  "异常", e);
			throw new APIException("服务" + operateAcionText +  "异常" + e.getMessage());
		}
	}
	
	// 镜像升级
	private RespJson updateImageVersion(Map<String, Object> paramMap) throws APIException {
		// Same flow as scaleUpServ, but the change is a new software image for matching sub-orders
		// and the task comes from buildUpdateImageVersionTask.
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "image_update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// 数据检查
			CheckResult chkRS = servCheck.checkUpdateImageVersion(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);
			// 保存变更工单
			OrderEntity updateImageVersionOrder = buildChangedOrder(paramMap, "image_update");
			// The order copy keeps all other sub-order settings and only swaps in the requested
			// image.
			orderService.saveOrderDetail(updateImageVersionOrder);
			// 生成操作日志
			String servId = (String) paramMap.get("servId");
			String operateName = getServName(updateImageVersionOrder.getServName(), updateImageVersionOrder.getNo());
			OperateLogEntity operateLog = saveOperateLog("serv", operateAcion, servId, operateName, updateImageVersionOrder.getCreateDateTime());
			// 获取审批、执行类型
			boolean autoApprove = orderService.isAutoApprove();
			// Without auto-approval the unapproved order and its log are committed and no task is
			// created.
			if (!autoApprove) {	// 非自动处理
				txManager.commit(txStatus);
				return RespJsonFactory.buildOK();
			}
			// 自动审批的工单，自动执行
			updateImageVersionOrder.setStatus("executed");
			orderDao.updateStatusAndMsg(updateImageVersionOrder);
			// 更新服务信息
			ServEntity serv = orderService.buildChangedServ(updateImageVersionOrder);
			orderService.updateServDetail(serv);
			// 生成任务信息
			TaskEntity task = orderService.buildUpdateImageVersionTask(serv, operateLog);
			saveTask(task);
			txManager.commit(txStatus);
			// 执行任务
			startTask(task);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("服务" + operateAcionText +  "异常", e);
			throw new APIException("服务" + operateAcionText +  "异常" + e.getMessage());
		}
	}

	/**
	 * Rebuilds a service whose last order failed or stalled, with a task shape chosen by that
	 * order's type in buildRedoServTask.
	 */
	public RespJson redo(String servId) throws APIException {
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "redo";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// The full entity is loaded because the redo subtasks read sub-services, sub-orders
			// and the order type.
			ServEntity serv = servDao.get(servId);
			// 数据检查
			CheckResult chkRS = servCheck.checkRedo(serv);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 更新任务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);
			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("serv", operateAcion, serv.getId(), serv.getServName());
			// 生成重建服务任务
			TaskEntity task = buildRedoServTask(serv, operateLog );
			saveTask(task);
			txManager.commit(txStatus);
			// 执行任务
			startTask(task);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("服务" + operateAcionText + "异常", e);
			throw new APIException("服务" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Removes a service through a task of sequential DELETE subtasks; force is copied into each
	 * request URL.
	 */
	public RespJson remove(String servId, Boolean force) throws APIException {
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// The check runs on the base entity before any transaction is opened, so a rejected
			// removal writes nothing.
			ServEntity serv = servDao.getBase(servId);
			// 数据检查
			CheckResult chkRS = servCheck.checkRemove(serv);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 更新任务
			def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);
			// 生成操作日志
			OperateLogEntity operateLog = saveOperateLog("serv", operateAcion, serv.getId(), serv.getServName());
			// 生成删除服务任务
			TaskEntity task = buildRemoveServTask(serv, operateLog, force);
			// Remove subtasks run one after another and are not async; see buildRemoveSubTasks.
			saveTask(task);
			txManager.commit(txStatus);
			// 执行任务
			startTask(task);
			// Success gives a no-content response, unlike the OK responses of the other actions.
			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("服务" + operateAcionText + "异常", e);
			throw new APIException("服务" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * Fills a template workbook from filePath with one block of rows per service. Columns 0 to 12
	 * hold service fields, merged vertically over the block; columns 13 to 24 hold one unit per
	 * row. Data comes from list(paramMap, roleCode), so the same filters and status values apply.
	 */
	public Workbook download(String filePath, Map<String, Object> paramMap, String roleCode) throws APIException {
		try {
			Workbook workbook = ExcelUtil.getWorkbook(new File(filePath));
			Sheet sheet = workbook.getSheetAt(0);
			RespJson respJson = list(paramMap, roleCode);
			@SuppressWarnings("unchecked")
			List<ServDto> servs = (List<ServDto>) respJson.getData();
			List<UserEntity> users = userDao.list(null);
			// Rows 0 and 1 are headers; row 2 is both the first data row and the template copied
			// into each missing row.
			int titleCnt = 2;
			Row baseRow = sheet.getRow(titleCnt);
			int rowIndex = titleCnt;
			for(ServDto serv : servs) {
				// Service fields go on the row at rowIndex, which is also the first unit row,
				// since rowIndex only advances per unit below.
				Row row = sheet.getRow(rowIndex);
				if (null == row) {// 行不存在时按模板行创建
					row = sheet.createRow(rowIndex);
					ExcelUtil.copyRow(workbook, baseRow, row);
				}
				// Columns: 0 site, 1 owner login, 2 and 3 owner name and company, 4 and 5 business
				// system and sub-system, 6 service name.
				row.getCell(0).setCellValue(serv.getSiteName());
				row.getCell(1).setCellValue(serv.getOwner());
				UserEntity user = findUser(users, serv.getOwner());
				if (user != null) {
					row.getCell(2).setCellValue(user.getName());
					row.getCell(3).setCellValue(user.getCompany());
				}
				row.getCell(4).setCellValue(serv.getBusinessSystemName());
				row.getCell(5).setCellValue(serv.getBusinessSubSystemName());
				row.getCell(6).setCellValue(serv.getServName());
				List<SubServDto> subServs = serv.getSubServs();
				// Shards are the data sub-services of the two sharded types; for example, 4 upsql
				// sub-services under upsql_upproxy_swm give 4.
				int shardingCnt = 0;
				for (SubServDto subServ : subServs) {
					if (("upsql_upproxy_swm".equals(serv.getType()) && "upsql".equals(subServ.getType()))
							|| ("upredis_urproxy_sentinel".equals(serv.getType()) && "upredis".equals(subServ.getType()))) {
						shardingCnt++;
					}
				}
				// The first data sub-service supplies architecture and scale; mysql is matched
				// here but not counted as a shard above.
				for (SubServDto subServ : subServs) {
					if (("upsql_upproxy_swm".equals(serv.getType()) && "upsql".equals(subServ.getType()))
							|| ("upredis_urproxy_sentinel".equals(serv.getType()) && "upredis".equals(subServ.getType()))
							|| ("mysql".equals(serv.getType()) && "mysql".equals(subServ.getType()))	) {
						String arch = subServ.getArchName();
						// A sharded service shows its shard count after the architecture name,
						// e.g. arch plus "(4)分片" for four shards.
						if (serv.getSharding()) {
							arch = arch + "(" + shardingCnt + ")分片";
						}
						row.getCell(7).setCellValue(arch);
						row.getCell(8).setCellValue(subServ.getScaleName());
						break;
					}
				}
				row.getCell(9).setCellValue(serv.getStatus());
				// Availability in column 10 is written only for upsql_upproxy_swm, the only type
				// getAvailableStatus evaluates.
				if ("upsql_upproxy_swm".equals(serv.getType())) {
					row.getCell(10).setCellValue(serv.getAvailableStatus());
				}
				// Backup sizes are summed in bytes; null sizes are skipped.
				long servBackupFileSumSize = 0;
				for(SubServDto subServ : subServs) {
					if (subServ.getBackupFileSumSize() != null) {
						servBackupFileSumSize += subServ.getBackupFileSumSize();
					}
				}
				// Bytes are turned into gigabytes and rounded up, so 1.5 GiB is shown as 2.
				row.getCell(11).setCellValue(Math.ceil(servBackupFileSumSize / 1024.0 / 1024.0 / 1024.0));
				row.getCell(12).setCellValue(serv.getCreateDateTime());
				// unitSum counts every unit of the service and sets the height of the merged block
				// below.
				int unitSum = 0;
				for (SubServDto subServ : subServs) {
					List<UnitDto> units = subServ.getUnits();
					unitSum += units.size();
					for(UnitDto unit : units) {
						// The row is fetched again per unit because each unit after the first
						// moves to a new row.
						row = sheet.getRow(rowIndex);
						if (null == row) {// 行不存在时按模板行创建
							row = sheet.createRow(rowIndex);
							ExcelUtil.copyRow(workbook, baseRow, row);
						}
						row.getCell(13).setCellValue(unit.getRelateName());
						row.getCell(14).setCellValue(unit.getType());
						row.getCell(15).setCellValue(unit.getRole());
						row.getCell(16).setCellValue(unit.getSoftwareVersion());
						row.getCell(17).setCellValue(unit.getServerIp());
						if (unit.getPortValue() != null) {
							row.getCell(18).setCellValue(unit.getPortValue());
						}
						if (unit.getCpuCount() != null) {
							row.getCell(19).setCellValue(unit.getCpuCount());
						}
						// 单元内存
						if (unit.getMemSize() != null) {
							// Memory is divided by 1024 three times to give gigabytes.
							row.getCell(20).setCellValue(unit.getMemSize()/1024/1024/1024);
						}
						// 磁盘总大小
						if (unit.getDataDirSize() != null && unit.getLogDirSize() != null) {
							// Disk size is data plus log directory size in gigabytes, written only
							// when both are known.
							row.getCell(21).setCellValue((unit.getDataDirSize() + unit.getLogDirSize()) /1024/1024/1024);
						}
						row.getCell(22).setCellValue(unit.getHostName());
						row.getCell(23).setCellValue(unit.getHostIp());
						row.getCell(24).setCellValue(unit.getClusterName());
						// 长度增加
						rowIndex++;
					}
				}
				/** 合并 **/
				for (int m=0; m<13; m++) {
					// Merges columns 0 to 12 over the unit rows of this service; for example, 3
					// units starting at row 2 leave rowIndex at 5 and merge rows 2 to 4.
					ExcelUtil.mergeCells(sheet, rowIndex - unitSum,  rowIndex - 1,  m, m);
				}
			}
			ExcelUtil.autoSizeColumn(sheet);
			return workbook;
		} catch (Exception e) {
			logger.error("服务下载异常", e);
			throw new APIException("服务下载异常" + e.getMessage());
		}
	}

	/**
	 * Resets a service password in one of two ways by service type. upredis_urproxy_sentinel runs
	 * a script in every unit, but only when the service status is "passing". upsql_upproxy_swm
	 * calls the user update API of each switch_manager sub-service. Other types get 400.
	 */
	public RespJson resetPwd(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "reset_pwd";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// 数据检查
			String servId = (String) paramMap.get("servId");
			ServEntity serv = servDao.getBase(servId);
			CheckResult chkRS = servCheck.checkResetPwd(serv, paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			String siteId = serv.getOrder().getArea().getSite().getId();
			List<SubServEntity> subServs = serv.getSubServs();
			long endTime = System.currentTimeMillis()/1000;
			long startTime = endTime - 120;
			String servType = serv.getOrder().getDefinitionServ().getName();
			// The type is the definition name here, while list compares definition codes for the
			// same values.
			if ("upredis_urproxy_sentinel".equals(servType)) {
				// 按状态指标对子服务分组
				Map<String, List<String>> statusMetrics = new HashMap<>();
				// Sub-services sharing a status metric are grouped so each metric is queried once
				// with all their relate ids; sub-services without a relate id are left out.
				for(SubServEntity subServ : subServs) {
					if (StringUtils.isNotBlank(subServ.getRelateId())) {
						String subServType = subServ.getSubOrder().getDefinitionSubServ().getName();
						String statusMetric = definitionMetricCache.getMetric(subServType, "status");
						if (statusMetrics.containsKey(statusMetric)) {
							statusMetrics.get(statusMetric).add(subServ.getRelateId());
						} else {
							List<String> status_subservs = new ArrayList<>();
							status_subservs.add(subServ.getRelateId());
							statusMetrics.put(statusMetric, status_subservs);
						}
					}
				}
				// Results are merged by relate id; a failed query skips that metric, and those
				// sub-services then have no samples.
				Map<String, Map<String, JSONObject>> unitStatusMonitors = new HashMap<>();
				for(Map.Entry<String, List<String>> entry : statusMetrics.entrySet()) {
					String metric = entry.getKey();
					List<String> value = entry.getValue();
					String[] subServRelateIds = value.toArray(new String[value.size()]);
					try {
						JSONArray subserv_unitMonitors = listUnitMonitorInfoFromHS(siteId, startTime, endTime, subServRelateIds, metric);
						unitStatusMonitors.putAll(getLatestUnitMonitor(subserv_unitMonitors));
					} catch (Exception e) {
						continue;
					}
				}
				// The change goes ahead only when getServStatus says every sub-service is passing,
				// so no unit is left with the old password.
				String status = getServStatus(serv, unitStatusMonitors);
				if (!"passing".equals(status)) {
					return RespJsonFactory.build(400, "单元状态异常，无法变更密码，请检查所有单元状态");
				}
				// 重置密码
				for(SubServEntity subServ : subServs) {
					// Each unit is sent the reset script and the new password as a command,
					// addressed by the unit relate id inside its sub-service.
					List<UnitEntity> units = subServ.getUnits();
					for(UnitEntity unit : units) {
						JSONObject paramInfo = new JSONObject();
						paramInfo.put("nameOrID", unit.getRelateId());
						JSONArray cmdInfos = new JSONArray();
						paramInfo.put("cmd", cmdInfos);
						cmdInfos.add("/root/reset_password.sh");
						cmdInfos.add((String) paramMap.get("password"));
						executeMgmExec(siteId, subServ.getRelateId(), paramInfo.toJSONString());
					}
				}
			} else if ("upsql_upproxy_swm".equals(servType)) {
				for(SubServEntity subServ : subServs) {
					String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
					if ("switch_manager".equals(dfServType) && StringUtils.isNotBlank(subServ.getRelateId())) {
						// Addresses come from the port key of the sub-service definition; none
						// found returns 410 before any call is made.
						List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
						if (ipAndPorts.size() == 0) {
							logger.warn("获取不到SWM地址");
							return RespJsonFactory.build(410, "获取不到SWM地址");
						}
						User user = new User();
						user.setUserName(StringUtils.trim((String) paramMap.get("username")));
						user.setPassword(StringUtils.trim((String) paramMap.get("password")));
						Resp resp = null;
						// Addresses are tried in order until one answers 200 or 201; an exception
						// moves on to the next address.
						for(Map<String, Object> ipAndPort : ipAndPorts) {
							String url = "http://" + (String) ipAndPort.get("ip") + ":" + ipAndPort.get("port");
							try {
								logger.info("调用swm用户编辑接口");
								resp = Smlib.UpdateUser(url, user);
								if (resp.status == 201 || resp.status == 200) {
									break;
								}
							} catch (Exception e) {
								continue;
							}
						}
						// resp holds the last response received, so its status and content are
						// passed back; with no response at all the result is 500.
						if (resp == null || (resp.status != 201 && resp.status != 200)) {
							int status = 500;
							String msg = "规定时间内得不到响应";
							if (resp != null) {
								status = resp.status;
								msg = resp.content;
							}
							logger.warn("调用swm用户接口异常：" + msg);
							return RespJsonFactory.build(status, "调用swm用户接口异常：" + msg);
						}
					}
				}
			} else {
				return RespJsonFactory.build(400, "不支持重置密码");
			}
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("服务" + operateAcionText + "异常", e);
			throw new APIException("服务" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	/**
	 * Copies the display fields of the service, its order, area and site into a DTO; status fields
	 * are filled in later by the caller.
	 */
	private ServDto buildShowDto(ServEntity serv, UserEntity user) {
		ServDto servDto = new ServDto();
		servDto.setId(serv.getId());
		AreaEntity area = serv.getOrder().getArea();
		servDto.setSiteId(area.getSite().getId());
		servDto.setSiteName(area.getSite().getName());
		servDto.setAreaName(area.getName());
		BusinessSubSystemEntity businessSubSystem = serv.getOrder().getBusinessSubSystem();
		// A service without a business sub-system leaves both business system names unset.
		if (businessSubSystem != null) {
			servDto.setBusinessSystemName(businessSubSystem.getBusinessSystem().getName());
			servDto.setBusinessSubSystemName(businessSubSystem.getName());
		}
		servDto.setServName(serv.getServName());
		servDto.setType(serv.getOrder().getDefinitionServ().getCode());
		servDto.setOwner(serv.getOrder().getOwner());
		if (user != null) {
			servDto.setOwnerName(user.getName());
			servDto.setOwnerCompany(user.getCompany());
		}
		servDto.setSharding(serv.getOrder().getSharding());
		servDto.setCreateDateTime(DateUtils.dateTimeToString(serv.getCreateDateTime()));
		servDto.setCreateSuccessFlg(serv.getCreateSuccessFlg());
		List<TaskEntity> tasks = serv.getTasks();
		// The first task in the list supplies the task id and status, and the status text comes
		// from the "task_status" dictionary.
		if (tasks != null &&tasks.size() > 0) {
			servDto.setTaskId(tasks.get(0).getId());
			servDto.setTaskStatus(tasks.get(0).getStatus());
			servDto.setTaskStatusText(dictTypeCache.getTextFromCache("task_status", servDto.getTaskStatus()));
		}
		return servDto;
	}

	/**
	 * Derives a change order from the current order of the service: it reuses the loaded entity,
	 * gives it a new id, links it back through associateOrderId and resets it to "unapproved"
	 * under the current user. Each sub-order also gets a new id and keeps its old one in
	 * associateSubOrderId.
	 */
	private OrderEntity buildChangedOrder(Map<String, Object> paramMap, String type) {
		String servId = (String) paramMap.get("servId");
		OrderEntity order = orderDao.getByServId(servId);
		String orderId = order.getId();
		// The old id is kept in orderId before being overwritten, so the new order can point back
		// to it.
		order.setId(PrimaryKeyUtils.uniqueId());
		order.setType(type);
		order.setAssociateOrderId(orderId);
		order.setStatus("unapproved");
		UserEntity user = getUser();
		String username = user.getUsername();
		order.setCreateDateTime(systemDao.getCurrentDateTime());
		order.setCreateUserLoginName(username);
		List<SubOrderEntity> subOrders = order.getSubOrders();
		// The old sub-order id must be copied before the new id is set, or the back link would
		// point at the new id.
		for(SubOrderEntity subOrder : subOrders) {
			subOrder.setAssociateSubOrderId(subOrder.getId());
			subOrder.setId(PrimaryKeyUtils.uniqueId());
			// The request must carry a "definitionSubServs" list; entries match sub-orders by
			// definition name, and a sub-order without a match is copied unchanged.
			List<Map<String, Object>> dfSubServs_input = (List<Map<String, Object>>) paramMap.get("definitionSubServs");
			for(Map<String, Object> map : dfSubServs_input) {
				if (subOrder.getDefinitionSubServ().getName().equals(map.get("name"))) {
					// 扩容：更改方案，数据目录空间，网络带宽，其它不变
					if ("scale_up".equals(type)) {
						// Scale-up changes only the keys present: the scale, the data directory
						// size and the network bandwidth.
						if (map.containsKey("scale")) {
							subOrder.setDefinitionSubServUnitScale(definitionSubServUnitScaleDao.get((String) map.get("scale")));
						}
						if (map.containsKey("dataDirSize")) {
							// Going through Number accepts any numeric JSON type for dataDirSize,
							// e.g. an Integer 10240 becomes 10240L.
							subOrder.setDataDirSize(((Number) map.get("dataDirSize")).longValue());
						}
						if (map.containsKey("networkBandwidth")) {
							// networkBandwidth is cast directly, so the value must arrive as an
							// Integer.
							subOrder.setNetworkBandwidth((Integer) map.get("networkBandwidth"));
						}
					} 
					// 镜像升级：升级后的镜像版本，其它不变
					else if ("image_update".equals(type)) {
						// Image update always replaces the image with the id from "softwareImage"
						// for each matched sub-order.
						subOrder.setSubServSoftwareImage(subServSoftwareImageDao.get((String) map.get("softwareImage")));
					}
				}
			}
		}
		return order;
	}

	/**
	 * Builds the start task for the service, owned by the order owner and created by the current
	 * user. The start time is taken from the operate log so both share one timestamp.
	 */
	private TaskEntity buildStartServTask(ServEntity serv, OperateLogEntity operateLog) {
		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(serv.getOrder().getArea().getSite());
		task.setObjType("serv");
		task.setObjId(serv.getId());
		task.setObjName(serv.getServName());
		task.setObj(serv);
		task.setActionType("start");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();
		String username = user.getUsername();
		task.setOwner(serv.getOrder().getOwner());
		task.setCreateUserLoginName(username);
		task.setStatus("start_running");
		task.setStartDateTime(operateLog.getCreateDateTime());
		List<SubTaskEntity> subTasks = buildStartServSubTasks(serv, task.getStartDateTime());
		task.setSubTasks(subTasks);
		return task;
	}

	/**
	 * Makes one POST start subtask per sub-service that has a relate id, in ascending priority
	 * order. Only the first runs now; the rest wait as "notRun". priority counts only included
	 * sub-services, so 3 sub-services with one lacking a relate id give priorities 1 and 2.
	 */
	private List<SubTaskEntity> buildStartServSubTasks(ServEntity serv, Date date) {
		List<SubServEntity> subServs = serv.getSubServs();
		List<SubTaskEntity> subTasks = new ArrayList<>(subServs.size());
		// Sorting changes the order of the service's own sub-service list, which later callers
		// then see.
		sortByPriorityASC(subServs);
		int priority = 1;
		for(SubServEntity subServ : subServs) {
			// A sub-service with a blank relate id has no remote service to start, so it gets no
			// subtask.
			if (!StringUtils.isNotBlank(subServ.getRelateId())) {
				continue;
			}
			SubTaskEntity subTask = new SubTaskEntity();
			subTasks.add(subTask);
			subTask.setId(PrimaryKeyUtils.uniqueId());
			subTask.setObjType("subserv");
			subTask.setObjId(subServ.getId());
			subTask.setObjName(subServ.getSubOrder().getDefinitionSubServ().getName());
			subTask.setObj(subServ);
			subTask.setActionType("start");
			subTask.setAsync(true);
			DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
			subTask.setTimeout(dfSubTaskConfig.getTimeout());
			// Only priority 1 gets "running" and the start time; later subtasks keep "notRun"
			// until the executor reaches them.
			if (priority == 1) {
				subTask.setStatus("running");
				subTask.setStartDateTime(date);
			} else {
				subTask.setStatus("notRun");
			}
			// Start is a POST to the service path built from the relate id, with no body.
			String url = "/v1.0/services/" + subServ.getRelateId() + "/start";
			subTask.setUrl(url);
			subTask.setMethodType("POST");
			subTask.setParam(null);
			subTask.setPriority(priority);
			priority++;
		}
		return subTasks;
	}
	
	/**
	 * Builds the stop task with the same fields as the start task, but with action "stop" and
	 * status "stop_running".
	 */
	private TaskEntity buildStopServTask(ServEntity serv, OperateLogEntity operateLog) {
		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(serv.getOrder().getArea().getSite());
		task.setObjType("serv");
		task.setObjId(serv.getId());
		task.setObjName(serv.getServName());
		task.setObj(serv);
		task.setActionType("stop");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();
		String username = user.getUsername();
		task.setOwner(serv.getOrder().getOwner());
		task.setCreateUserLoginName(username);
		task.setStatus("stop_running");
		task.setStartDateTime(operateLog.getCreateDateTime());
		List<SubTaskEntity> subTasks = buildStopServSubTasks(serv, task.getStartDateTime());
		task.setSubTasks(subTasks);
		return task;
	}
	
	
	/**
	 * Like the start subtasks, but sub-services are sorted in descending priority, so they stop in
	 * the reverse of their start order.
	 */
	private List<SubTaskEntity> buildStopServSubTasks(ServEntity serv, Date date) {
		List<SubServEntity> subServs = serv.getSubServs();
		List<SubTaskEntity> subTasks = new ArrayList<>(subServs.size());
		// Descending sort means the highest-priority sub-service stops first.
		sortByPriorityDESC(subServs);
		int priority = 1;
		for(SubServEntity subServ : subServs) {
			if (!StringUtils.isNotBlank(subServ.getRelateId())) {
				continue;
			}
			SubTaskEntity subTask = new SubTaskEntity();
			subTasks.add(subTask);
			subTask.setId(PrimaryKeyUtils.uniqueId());
			subTask.setObjType("subserv");
			subTask.setObjId(subServ.getId());
			subTask.setObjName(subServ.getSubOrder().getDefinitionSubServ().getName());
			subTask.setObj(subServ);
			subTask.setActionType("stop");
			subTask.setAsync(true);
			DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
			subTask.setTimeout(dfSubTaskConfig.getTimeout());
			if (priority == 1) {
				subTask.setStatus("running");
				subTask.setStartDateTime(date);
			} else {
				subTask.setStatus("notRun");
			}
			String url = "/v1.0/services/" + subServ.getRelateId() + "/stop";
			subTask.setUrl(url);
			subTask.setMethodType("POST");
			subTask.setParam(null);
			subTask.setPriority(priority);
			priority++;
		}
		return subTasks;
	}
	
	/**
	 * Builds the backup task; the creator comes from the operate log, so an automatic backup is
	 * recorded under the owner.
	 */
	private TaskEntity buildBackupServTask(ServEntity serv, Map<String, Object> paramMap, OperateLogEntity operateLog) throws Exception {
		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(serv.getOrder().getArea().getSite());
		task.setObjType("serv");
		task.setObjId(serv.getId());
		task.setObjName(serv.getServName());
		task.setObj(serv);
		task.setActionType("backup");
		task.setOperateLog(operateLog);
		task.setOwner(serv.getOrder().getOwner());
		// Unlike start and stop, this does not read the current user, which is why it also works
		// for automatic backups.
		task.setCreateUserLoginName(operateLog.getCreateUserLoginName());
		task.setStatus("backup_running");
		task.setStartDateTime(operateLog.getCreateDateTime());
		List<SubTaskEntity> subTasks = buildBackupServSubTasks(serv, paramMap, task.getStartDateTime());
		task.setSubTasks(subTasks);
		return task;
	}
	
	// 备份
	// 优先级放到单元上
	private List<SubTaskEntity> buildBackupServSubTasks(ServEntity serv, Map<String, Object> paramMap, Date date) throws Exception {
		// Picks one unit per backup-capable sub-service. A "tables" backup uses the normal master,
		// a "full" backup the normal standby, and a blank type counts as "full". The subtasks
		// target units, are all "running" at once and carry increasing priorities.
		String type = (String) paramMap.get("type");
		if (StringUtils.isBlank(type)) {
			type = "full";
		}
		// Both maps are keyed by datanode_group entry key and map to a unit relate name, or to
		// null when no normal unit of that role exists.
		Map<String, String> masterMap = new HashMap<>();
		Map<String, String> standbyMap = new HashMap<>();
		String servType = serv.getOrder().getDefinitionServ().getName();
		// Only upsql_upproxy_swm fills the maps from topology; for other types they stay empty, so
		// a "tables" or "full" backup ends in the exception below.
		if ("upsql_upproxy_swm".equals(servType)) {
			JSONObject topologyInfo = getTopology(serv);
			if (topologyInfo != null) {
				JSONObject groupInfo = topologyInfo.getJSONObject("datanode_group");
				if (groupInfo != null) {
					for(Map.Entry<String, Object> subServ : groupInfo.entrySet()) {
						String masterUnitRelateName = null;
						String standyUnitRelateName = null;
						JSONObject subServInfo = (JSONObject) subServ.getValue();
						for(Map.Entry<String, Object> unit : subServInfo.entrySet()) {
							JSONObject unitInfo = (JSONObject) unit.getValue();
							if ("normal".equals(unitInfo.getString("status"))) {
								if ("master".equals(unitInfo.getString("type"))) {
									masterUnitRelateName = unit.getKey();
									// A group with a single unit uses its master as the standby
									// too, so a one-unit group can still take a full backup.
									if (subServInfo.entrySet().size() == 1) {
										standyUnitRelateName = unit.getKey();
									}
								} else if ("standby".equals(unitInfo.getString("type"))) {
									standyUnitRelateName = unit.getKey();
								}
							}
						}
						// Every group is stored even when no unit matched, with null as the value.
						masterMap.put(subServ.getKey(), masterUnitRelateName);
						standbyMap.put(subServ.getKey(), standyUnitRelateName);
					}
				}
			}
		}
		// At least one group must have a master for a tables backup, or the request fails before
		// any subtask is built.
		if ("tables".equals(type)) {
			boolean exist = false;
			for(Map.Entry<String, String> entry : masterMap.entrySet()) {
				if (StringUtils.isNotBlank(entry.getValue())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				throw new APIException("没有主节点");
			}
		} else if ("full".equals(type)) {
			// A full backup likewise needs at least one group with a standby.
			boolean exist = false;
			for(Map.Entry<String, String> entry : standbyMap.entrySet()) {
				if (StringUtils.isNotBlank(entry.getValue())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				throw new APIException("没有备节点");
			}
		}
		List<SubTaskEntity> subTasks = new ArrayList<>();
		List<SubServEntity> subServs = serv.getSubServs();
		int priority = 1;
		for(SubServEntity subServ : subServs) {
			// Only sub-services whose definition allows backup get a subtask.
			if (subServ.getSubOrder().getDefinitionSubServ().getCanBackup()) {
				String relateName = null;
				// The lookup uses the sub-service relate id as the map key, so it relies on group
				// keys being relate ids; a missing unit is only logged here.
				if ("tables".equals(type)) {
					relateName = masterMap.get(subServ.getRelateId());
					if (StringUtils.isBlank(relateName)) {
						logger.warn(subServ.getId() + "没有主节点");
					}
				} else if ("full".equals(type)) {
					relateName = standbyMap.get(subServ.getRelateId());
					if (StringUtils.isBlank(relateName)) {
						logger.warn(subServ.getId() + "没有备节点");
					}
				}
				// The unit is loaded by its relate name to get its id and its sub-service for the
				// URL.
				UnitEntity unit = unitDao.getByRelateName(relateName);
				SubTaskEntity subTask = new SubTaskEntity();
				subTasks.add(subTask);
				subTask.setId(PrimaryKeyUtils.uniqueId());
				subTask.setObjType("unit");
				subTask.setObjId(unit.getId());
				subTask.setObjName(unit.getRelateName());
				subTask.setObj(unit);
				subTask.setActionType("backup");
				subTask.setAsync(true);
				DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
				subTask.setTimeout(dfSubTaskConfig.getTimeout());
				// Backup subtasks all start as "running" at the task start time, unlike the start
				// or stop chain where only the first one runs.
				subTask.setStatus("running");
				subTask.setStartDateTime(date);
				// The request goes to the owning sub-service's path, while the body names the
				// unit.
				String url = "/v1.0/services/" + unit.getSubServ().getRelateId() + "/backup";
				subTask.setUrl(url);
				subTask.setMethodType("POST");
				// The body carries the unit relate id, the backup type, the table list, retention,
				// the owner tag and a remark.
				subTask.setParam(buildBackupServParam(unit, paramMap));
				subTask.setPriority(priority);
				priority ++;
			}
		}
		return subTasks;
	}
	
	/**
	 * Builds the JSON body for one unit backup. The request type is mapped through the
	 * "backup_type" definition cache, so the value sent can differ from the one received.
	 */
	private String buildBackupServParam(UnitEntity unit, Map<String, Object> paramMap) {
		JSONObject param = new JSONObject();
		param.put("nameOrID", unit.getRelateId());
		String type = (String) paramMap.get("type");
		if (StringUtils.isBlank(type)) {
			type = "full";
		}
		String mgmBackupType = definitionCache.getDefinitionCodeFromCache("backup_type", type);
		param.put("type", mgmBackupType);
		// For a tables backup every name is prefixed with the database, e.g. dbName "db1" and
		// "a,b" become "db1.a,db1.b".
		if ("tables".equals(type)) {
			String dbName = (String) paramMap.get("dbName");
			String tableNames = (String) paramMap.get("tableNames");
			String[] arr = tableNames.split(",");
			for(int i=0;i<arr.length;i++) {
				arr[i] = dbName + "." + arr[i];
			}
			param.put("tables", StringUtils.join(arr, ","));
		}
		// Retention defaults to 7 when absent; it must arrive as an Integer.
		Integer retention = (Integer) paramMap.get("retention");
		if (retention == null) {
			retention = 7;
		}
		param.put("backup_files_retention", retention);
		// The tag is the owner of the service order, reached from the unit through its sub-service
		// and service.
		param.put("tag", unit.getSubServ().getServ().getOrder().getOwner());
		param.put("remark", (String) paramMap.get("remark"));
		return param.toJSONString();
	}

	/**
	 * 生成重建服务任务
	 */
	private TaskEntity buildRedoServTask(ServEntity serv, OperateLogEntity operateLog) {
		// The task status is chosen from the order type of the service, so a redo repeats the step
		// that order stood for.
		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(serv.getOrder().getArea().getSite());
		task.setObjType("serv");
		task.setObjId(serv.getId());
		task.setObjName(serv.getServName());
		task.setObj(serv);
		task.setActionType("redo");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();
		String username = user.getUsername();
		task.setOwner(serv.getOrder().getOwner());
		task.setCreateUserLoginName(username);
		// Any other order type leaves the status null.
		String status = null;
		switch (serv.getOrder().getType()) {
			case "create":
				status = "create_running";
				break;
			case "scale_up":
				status = "scale_up_running";
				break;
			case "image_update":
				status = "image_update_running";
				break;
			default:
				status = null;
		}
		task.setStatus(status);
		task.setStartDateTime(operateLog.getCreateDateTime());
		// Subtasks are built for the same order type; see buildRedoSubTasks.
		List<SubTaskEntity> subTasks = buildRedoSubTasks(serv, task.getStartDateTime());
		task.setSubTasks(subTasks);
		return task;
	}

	/**
	 * 生成重建子任务
	 */
	private List<SubTaskEntity> buildRedoSubTasks(ServEntity serv, Date date) {
		// For a create order, the redo first removes every sub-service and then creates them
		// again. Scale-up and image-update orders reuse the order service's subtask builders. Any
		// other type yields an empty list.
		List<SubTaskEntity> subTasks = new ArrayList<>();
		switch (serv.getOrder().getType()) {
			case "create":
				// force is false here, so the removal runs without the force flag.
				List<SubTaskEntity> removeSubTasks = buildRemoveSubTasks(serv, date, false);
				subTasks.addAll(removeSubTasks);
				int maxPriority = 0;
				for(SubTaskEntity subTask : removeSubTasks) {
					if (subTask.getPriority() > maxPriority) {
						maxPriority = subTask.getPriority();
					}
				}
				// Create subtasks start one above the highest remove priority; three remove
				// subtasks at 1 to 3 make creation start at 4.
				List<SubTaskEntity> createSubTasks = orderService.buildCreateServSubTasks(serv, date, maxPriority + 1);
				subTasks.addAll(createSubTasks);
				break;
			case "scale_up":
				// These branches replace the list outright rather than adding to it.
				subTasks = orderService.buildScaleUpServSubTasks(serv, date);
				break;
			case "image_update":
				subTasks = orderService.buildUpdateImageVersionSubTasks(serv, date);
				break;
			default:
				break;
		}
		return subTasks;
	}

	/**
	 * 生成删除服务任务
	 */
	private TaskEntity buildRemoveServTask(ServEntity serv, OperateLogEntity operateLog, Boolean force) {
		// Builds the removal task; force goes to every subtask URL.
		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(serv.getOrder().getArea().getSite());
		task.setObjType("serv");
		task.setObjId(serv.getId());
		task.setObjName(serv.getServName());
		task.setObj(serv);
		task.setActionType("remove");
		task.setOperateLog(operateLog);
		UserEntity user = getUser();
		String username = user.getUsername();
		task.setOwner(serv.getOrder().getOwner());
		task.setCreateUserLoginName(username);
		task.setStatus("remove_running");
		task.setStartDateTime(operateLog.getCreateDateTime());
		List<SubTaskEntity> subTasks = buildRemoveSubTasks(serv, task.getStartDateTime(), force);
		task.setSubTasks(subTasks);
		return task;
	}

	/**
	 * 生成删除子任务
	 */
	private List<SubTaskEntity> buildRemoveSubTasks(ServEntity serv, Date date, Boolean force) {
		// Makes a DELETE subtask for every sub-service, in descending priority, with the first
		// "running" and the rest "notRun". These are not async.
		List<SubServEntity> subServs = serv.getSubServs();
		List<SubTaskEntity> subTasks = new ArrayList<>(subServs.size());
		sortByPriorityDESC(subServs);
		int priority = 1;
		// Unlike start and stop, sub-services without a relate id still get a subtask, only
		// without a URL.
		for(SubServEntity subServ : subServs) {
			SubTaskEntity subTask = new SubTaskEntity();
			subTasks.add(subTask);
			subTask.setId(PrimaryKeyUtils.uniqueId());
			subTask.setObjType("subserv");
			subTask.setObjId(subServ.getId());
			subTask.setObjName(subServ.getSubOrder().getDefinitionSubServ().getName());
			subTask.setObj(subServ);
			subTask.setActionType("remove");
			subTask.setAsync(false);
			// The timeout is the configured HTTP socket timeout plus 10000; a socket timeout of
			// 30000 gives 40000.
			String socketTimeout = HttpClientUtils.resource.getString("http.socket.timeout");
			subTask.setTimeout(Integer.parseInt(socketTimeout) + 10000);
			if (priority == 1) {
				subTask.setStatus("running");
				subTask.setStartDateTime(date);
			} else {
				subTask.setStatus("notRun");
			}
			// relateId为空时不生成请求地址
			if (StringUtils.isNotBlank(subServ.getRelateId())) {
				// force becomes a query value, for example "?force=true".
				String url = "/v1.0/services/" + subServ.getRelateId() + "?force=" + force;
				subTask.setUrl(url);
			}
			subTask.setMethodType("DELETE");
			subTask.setParam(null);
			subTask.setPriority(priority);
			priority++;
		}
		return subTasks;
	}
	
	/**
	 * Rolls sub-service status up to service status. It is "passing" when every sub-service
	 * passes, otherwise "critical" if any is critical, "unknown" if all are unknown, and "warning"
	 * in any other case. Two passing plus one unknown gives "warning"; a service with no
	 * sub-services counts as "passing", since 0 equals 0.
	 */
	public String getServStatus(ServEntity serv, Map<String, Map<String, JSONObject>> unitStatusMonitor) {
		String status = "unknown";
		int subServPassingCnt = 0;
		int subServCriticalCnt = 0;
		int subServUnknownCnt = 0;
		List<SubServEntity> subServs = serv.getSubServs();
		for(SubServEntity subServ : subServs) {
			// Samples are looked up by sub-service relate id; a missing entry gives null, which
			// getSubServStatus receives together with the unit count.
			Map<String, JSONObject> subserv_unitStatusMonitor = unitStatusMonitor.get(subServ.getRelateId());
			String subServStatus = subServService.getSubServStatus(subServ.getUnits().size(), subserv_unitStatusMonitor);
			switch (subServStatus) {
				case "passing":
					subServPassingCnt++;
					break;
				case "critical":
					subServCriticalCnt++;
					break;
				case "unknown":
					subServUnknownCnt++;
					break;
			}
		}
		// The passing test comes first, so one critical sub-service outweighs any number of
		// passing ones only when not all pass.
		int subServCnt = subServs.size();
		if (subServPassingCnt == subServCnt) {
			status = "passing";
		} else if (subServCriticalCnt > 0) {
			status = "critical";
		} else if (subServUnknownCnt == subServCnt) {
			status = "unknown";
		} else {
			status = "warning";
		}
		return status;
	}
	
	/**
	 * Fetches the topology of every service in parallel, one pool thread per service, and waits
	 * for all to finish. A service whose lookup throws has no entry in the map, so callers get
	 * null for it.
	 */
	public Map<String, JSONObject> getTopology(List<ServEntity> servs) {
		// 多个线程同时写入，需同步
		Map<String, JSONObject> topologyMap = Collections.synchronizedMap(new HashMap<String, JSONObject>());
		// The latch starts at the service count and each task counts down in finally, so await
		// returns even when lookups fail.
		final CountDownLatch mDoneSignal = new CountDownLatch(servs.size());
		// The pool size equals the service count; list returns early on an empty list, so it never
		// calls this with zero services.
		ExecutorService executor = Executors.newFixedThreadPool(servs.size());
		for(ServEntity serv : servs) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject topologyInfo = getTopology(serv);
						// Worker threads write at the same time, which is why the map is
						// synchronized.
						topologyMap.put(serv.getId(), topologyInfo);
					} catch (Exception e) {
						logger.warn(e.getMessage());
					} finally {
						mDoneSignal.countDown();// 减1
					}
				}
			});
		}
		try {
			// If interrupted, the wait ends early and the map may hold only part of the results.
			mDoneSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		executor.shutdown();
		return topologyMap;
	}
	
	/**
	 * Availability from topology, evaluated only for upsql_upproxy_swm; any other type, and a
	 * missing topology or group section, give "unknown".
	 */
	public String getAvailableStatus(JSONObject topologyInfo, String servType) throws Exception {
		String status = "unknown";
		int passingCnt = 0;
		int criticalCnt = 0;
		int subServCnt = 0;
		switch (servType) {
			case "upsql_upproxy_swm":
				if (topologyInfo != null) {
					JSONObject groupInfo = topologyInfo.getJSONObject("datanode_group");
					if (groupInfo != null) {
						// Each datanode_group entry is one sub-service whose value maps unit names
						// to their status.
						subServCnt = groupInfo.entrySet().size();
						for(Map.Entry<String, Object> subServ : groupInfo.entrySet()) {
							JSONObject subServInfo = (JSONObject) subServ.getValue();
							int normalCnt = 0;
							int abnormalCnt = 0;
							for(Map.Entry<String, Object> unit : subServInfo.entrySet()) {
								JSONObject unitInfo = (JSONObject) unit.getValue();
								if ("normal".equals(unitInfo.getString("status"))) {
									normalCnt++;
								} else if ("abnormal".equals(unitInfo.getString("status"))) {
									abnormalCnt++;
								}
							}
							// A group is passing when all its units are "normal" and critical when
							// all are "abnormal"; a mix counts as neither and ends as "warning".
							// Two groups, one all normal and one mixed, give "warning".
							if (normalCnt == subServInfo.entrySet().size()) {
								passingCnt ++;
							} else if (abnormalCnt == subServInfo.entrySet().size()) {
								criticalCnt ++;
							}
						}
					}
				}
				// With no groups subServCnt stays 0 and the status stays "unknown".
				if (subServCnt != 0) {
					if (passingCnt == subServCnt) {
						status = "passing";
					} else if (criticalCnt > 0) {
						status = "critical";
					} else {
						status = "warning";
					}
				}
				break;
			default:
				break;
		}
		return status;
	}
	
	/**
	 * Replication health over the units of upsql and upredis sub-services that have a relate id.
	 * It gives "passing" if every such unit reports "yes", "critical" if every one reports "no",
	 * and "warning" for a mix. With 4 units, 3 yes and 1 no it is "warning"; 3 yes and one unit
	 * missing leave it "unknown".
	 */
	private String getReplicationStatus(ServEntity serv, Map<String, Map<String, JSONObject>> unitReplicationStatusMonitor) {
		String status = "unknown";
		// unitCnt comes from the entities, not from the samples, so a unit without a sample keeps
		// the total short.
		int unitCnt = 0;
		int yesCnt = 0;
		int noCnt = 0;
		List<SubServEntity> subServs = serv.getSubServs();
		for(SubServEntity subServ : subServs) {
			if (StringUtils.isNotBlank(subServ.getRelateId())) {
				String subServType = subServ.getSubOrder().getDefinitionSubServ().getName();
				if ("upsql".equals(subServType) || "upredis".equals(subServType)) {
					unitCnt += subServ.getUnits().size();
				}
			}
		}
		// Values are compared in lower case, so "Yes" and "YES" count the same; other values count
		// as neither.
		for(SubServEntity subServ : subServs) {
			if (StringUtils.isNotBlank(subServ.getRelateId())) {
				String subServType = subServ.getSubOrder().getDefinitionSubServ().getName();
				if (("upsql".equals(subServType) || "upredis".equals(subServType)) && unitReplicationStatusMonitor != null) {
					Map<String, JSONObject> subserv_unitReplicationStatusMonitor = unitReplicationStatusMonitor.get(subServ.getRelateId());
					if (subserv_unitReplicationStatusMonitor != null) {
						for(Map.Entry<String, JSONObject> unit : subserv_unitReplicationStatusMonitor.entrySet()) {
							JSONObject monitor = unit.getValue();
							if (monitor != null) {
								String replicationSlaveRunning = monitor.getString("replication_slave_running");
								if (StringUtils.isNotBlank(replicationSlaveRunning)) {
									if ("yes".equals(replicationSlaveRunning.toLowerCase())) {
										yesCnt ++;
									} else if ("no".equals(replicationSlaveRunning.toLowerCase())) {
										noCnt ++;
									}
								}
							}
						}
					}
				}
			}
		}
		// A status is given only when every expected unit gave a yes or no, and never when there
		// are no such units.
		if (unitCnt != 0 && unitCnt == yesCnt + noCnt) {
			if (unitCnt == yesCnt) {
				status = "passing";
			} else if (unitCnt == noCnt) {
				status = "critical";
			} else {
				status = "warning";
			}
		}
		return status;
	}

	/**
	 * Returns the first user whose username equals the given one exactly, or null when the list is
	 * null or nothing matches.
	 */
	private UserEntity findUser(List<UserEntity> users, String username) {
		if (users == null) {
			return null;
		}
		for(UserEntity user : users) {
			if (user.getUsername().equals(username)) {
				return user;
			}
		}
		return null;
	}
	
    public static void main(String[] args) {
	}
}
