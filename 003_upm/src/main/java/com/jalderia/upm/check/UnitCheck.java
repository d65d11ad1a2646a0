/*
 * Precondition checks for operations on a unit, each returning a new CheckResult that gets an HTTP
 * status and message from the first rule that fails. After any checks on request parameters, every
 * method applies the same unit rules in the same order: the unit must exist (410), its relateId
 * must be non-blank (400, meaning the unit was not created successfully), then the
 * operation-specific rules run, and finally the unit's latest task must have an end time (409).
 * Some methods take the entity directly, while the map-based ones look the unit up by "unitId"
 * through unitDao. taskDao, unitDao, hostDao and dictTypeCache are inherited from BaseCheck.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.entity.UnitEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * 单元检查
 */
@Service
public class UnitCheck extends BaseCheck {

	/**
	 * 单元启动检查
	 */
	public CheckResult checkStart(UnitEntity unit) {
		// Start and stop apply identical rules and differ only in their messages.
		CheckResult chkRS = new CheckResult();

		if (unit == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			String msg = MessageFormat.format("该{0}不存在", "单元");
			chkRS.setErrorMsg(msg);
		} else {
			if (StringUtils.isBlank(unit.getRelateId())) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg("该单元尚未创建成功，无法启动");
			} else {
				// 当前是否已经有正在执行中的任务
				TaskEntity task = taskDao.getLatestTaskByObjId(unit.getId());
				// Only the most recent task for the unit is consulted. A null result means the
				// unit has no task at all and passes, while a task with a null end time marks the
				// unit as busy.
				if (task != null && task.getEndDateTime() == null) {
					chkRS.setStatus(HttpStatus.CONFLICT.value());
					chkRS.setErrorMsg("该单元任务尚未结束，无法启动");
				}
			}
		}

		return chkRS;
	}

	/**
	 * 单元停止检查
	 */
	public CheckResult checkStop(UnitEntity unit) {
		CheckResult chkRS = new CheckResult();

		if (unit == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			String msg = MessageFormat.format("该{0}不存在", "单元");
			chkRS.setErrorMsg(msg);
		} else {
			if (StringUtils.isBlank(unit.getRelateId())) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg("该单元尚未创建成功，无法停止");
			} else {
				// 当前是否已经有正在执行中的任务
				TaskEntity task = taskDao.getLatestTaskByObjId(unit.getId());
				if (task != null && task.getEndDateTime() == null) {
					chkRS.setStatus(HttpStatus.CONFLICT.value());
					chkRS.setErrorMsg("该单元任务尚未结束，无法停止");
				}
			}
		}

		return chkRS;
	}

	/**
	 * 单元备份检查
	 */
	public CheckResult checkBackup(Map<String, Object> paramMap) {
		// The backup type is optional. The type checks run only when the "type" key is present:
		// the value must then be non-blank (400) and must exist under backup_type in the
		// dictionary cache (410). A map without the key goes straight to the unit checks.
		CheckResult chkRS = new CheckResult();

		// 检查Type是否有效
		if (paramMap.containsKey("type")) {
			String type = (String) paramMap.get("type");
			if (StringUtils.isBlank(type)) {
				String msg = MessageFormat.format("{0} 不能为空", "备份类型");
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(msg);
				return chkRS;
			}
			// Both type failures return at once, so the unit is never loaded for a bad type.
			if (dictTypeCache.getDictFromCache("backup_type", type) == null) {
				String msg = MessageFormat.format("该{0}不存在", "备份类型");
				chkRS.setStatus(HttpStatus.GONE.value());
				chkRS.setErrorMsg(msg);
				return chkRS;
			}
		}

		// The unit id comes from the same parameter map as the type.
		String unitId = (String) paramMap.get("unitId");
		UnitEntity unit = unitDao.get(unitId);

		if (unit == null) {
			String msg = MessageFormat.format("该{0}不存在", "单元");
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(msg);
		} else {
			if (StringUtils.isBlank(unit.getRelateId())) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg("该单元尚未创建成功，无法备份");
			} else {

				// 不能备份的类型，直接返回
				if (!unit.getSubServ().getSubOrder().getDefinitionSubServ().getCanBackup()) {
					// The canBackup flag is read through the unit's subServ, subOrder and
					// sub-service definition. When it is false, the method returns 400 before the
					// task lookup.
					chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
					chkRS.setErrorMsg("该类型的单元不能备份");
					return chkRS;
				}

				// 当前是否已经有正在执行中的任务
				TaskEntity task = taskDao.getLatestTaskByObjId(unit.getId());
				if (task != null && task.getEndDateTime() == null) {
					chkRS.setStatus(HttpStatus.CONFLICT.value());
					chkRS.setErrorMsg("该单元任务尚未结束，无法备份");
				}
			}
		}

		return chkRS;
	}

	/**
	 * 单元还原检查
	 */
	public CheckResult checkRestore(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		// A blank backupFileId is refused before any database lookup, so such a request never
		// loads the unit.
		String backupFileId = (String) paramMap.get("backupFileId");

		if (StringUtils.isBlank(backupFileId)) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg("必须指定备份文件");
			return chkRS;
		}

		String unitId = (String) paramMap.get("unitId");
		UnitEntity unit = unitDao.get(unitId);

		if (unit == null) {
			String msg = MessageFormat.format("该{0}不存在", "单元");
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(msg);
		} else {
			if (StringUtils.isBlank(unit.getRelateId())) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg("该单元尚未创建成功，无法还原");
			} else {

				// 不能还原的类型，直接返回
				if (!unit.getSubServ().getSubOrder().getDefinitionSubServ().getCanBackup()) {
					// Restore is gated by the same canBackup flag as backup; only the message
					// differs.
					chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
					chkRS.setErrorMsg("该类型的单元不能还原");
					return chkRS;
				}

				// 当前是否已经有正在执行中的任务
				TaskEntity task = taskDao.getLatestTaskByObjId(unit.getId());
				if (task != null && task.getEndDateTime() == null) {
					chkRS.setStatus(HttpStatus.CONFLICT.value());
					chkRS.setErrorMsg("该单元任务尚未结束，无法还原");
				}
			}
		}

		return chkRS;
	}

	/**
	 * 单元迁移检查
	 */
	public CheckResult checkMigrate(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		String unitId = (String) paramMap.get("unitId");
		UnitEntity unit = unitDao.get(unitId);

		if (unit == null) {
			String msg = MessageFormat.format("该{0}不存在", "单元");
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(msg);
		} else {
			if (StringUtils.isBlank(unit.getRelateId())) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg("该单元尚未创建成功，无法迁移");
			} else {
				// The strategy is checked only after the unit passes. Any non-blank value other
				// than "manual" skips host validation and goes straight to the running-task check.
				String strategy = (String) paramMap.get("strategy");

				if (StringUtils.isBlank(strategy)) {
					String msg = MessageFormat.format("{0} 不能为空", "迁移策略");
					chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
					chkRS.setErrorMsg(msg);
					return chkRS;
				}

				if ("manual".equals(strategy)) {
					String hostId = (String) paramMap.get("host");
					if (StringUtils.isBlank(hostId)) {
						chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
						chkRS.setErrorMsg("迁移策略为指定主机时，必须指定主机");
						return chkRS;
					}

					// With the manual strategy, the "host" id must resolve through hostDao to a
					// host whose status is exactly "enable". A missing host and a host in any
					// other status both get 410, with different messages.
					HostEntity host = hostDao.get(hostId);

					if (host == null) {
						String msg = MessageFormat.format("该{0}不存在", "主机");
						chkRS.setStatus(HttpStatus.GONE.value());
						chkRS.setErrorMsg(msg);
						return chkRS;
					} else if (!"enable".equals(host.getStatus())) {
						chkRS.setStatus(HttpStatus.GONE.value());
						chkRS.setErrorMsg("该主机不是启用状态");
						return chkRS;
					}
				}

				// 当前是否已经有正在执行中的任务
				TaskEntity task = taskDao.getLatestTaskByObjId(unit.getId());
				if (task != null && task.getEndDateTime() == null) {
					chkRS.setStatus(HttpStatus.CONFLICT.value());
					chkRS.setErrorMsg("该单元任务尚未结束，无法还原");
				}
			}
		}

		return chkRS;
	}

	/**
	 * 单元重建检查
	 */
	public CheckResult checkRebuild(Map<String, Object> paramMap) {
		// Rebuild applies the same strategy and host rules as migrate, in the same order, with its
		// own message for a blank strategy.
		CheckResult chkRS = new CheckResult();

		String unitId = (String) paramMap.get("unitId");
		UnitEntity unit = unitDao.get(unitId);

		if (unit == null) {
			String msg = MessageFormat.format("该{0}不存在", "单元");
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(msg);
		} else {
			if (StringUtils.isBlank(unit.getRelateId())) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg("该单元尚未创建成功，无法重建");
			} else {
				String strategy = (String) paramMap.get("strategy");

				if (StringUtils.isBlank(strategy)) {
					String msg = MessageFormat.format("{0} 不能为空", "重建策略");
					chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
					chkRS.setErrorMsg(msg);
					return chkRS;
				}

				// Here too, only the literal "manual" triggers the host checks.
				if ("manual".equals(strategy)) {
					String hostId = (String) paramMap.get("host");
					if (StringUtils.isBlank(hostId)) {
						chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
						chkRS.setErrorMsg("迁移策略为指定主机时，必须指定主机");
						return chkRS;
					}

					HostEntity host = hostDao.get(hostId);

					if (host == null) {
						String msg = MessageFormat.format("该{0}不存在", "主机");
						chkRS.setStatus(HttpStatus.GONE.value());
						chkRS.setErrorMsg(msg);
						return chkRS;
					} else if (!"enable".equals(host.getStatus())) {
						chkRS.setStatus(HttpStatus.GONE.value());
						chkRS.setErrorMsg("该主机不是启用状态");
						return chkRS;
					}
				}

				// 当前是否已经有正在执行中的任务
				TaskEntity task = taskDao.getLatestTaskByObjId(unit.getId());
				if (task != null && task.getEndDateTime() == null) {
					chkRS.setStatus(HttpStatus.CONFLICT.value());
					chkRS.setErrorMsg("该单元任务尚未结束，无法还原");
				}
			}
		}

		return chkRS;
	}

	/**
	 * 单元隔离检查
	 */
	public CheckResult checkIsolate(UnitEntity unit) {
		// Isolation is allowed only for a sub-service named upsql inside a service whose
		// definition code is upsql_upproxy_swm. Unlike the start and stop checks, every failure
		// returns immediately.
		CheckResult chkRS = new CheckResult();

		if (unit == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			String msg = MessageFormat.format("该{0}不存在", "单元");
			chkRS.setErrorMsg(msg);
			return chkRS;
		}

		if (StringUtils.isBlank(unit.getRelateId())) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg("该单元尚未创建成功，无法隔离");
			return chkRS;
		}

		// 取得服务类型
		String servType = unit.getSubServ().getServ().getOrder().getDefinitionServ().getCode();

		// 子单元的类型
		String type = unit.getSubServ().getSubOrder().getDefinitionSubServ().getName();

		// swm管理的单元，隔离接口只管理upsql
		if ("upsql_upproxy_swm".equals(servType) && "upsql".equals(type)) {

			// 当前是否已经有正在执行中的任务
			TaskEntity task = taskDao.getLatestTaskByObjId(unit.getId());
			// The running-task check applies only to an eligible unit. An ineligible unit gets 400
			// without its tasks being read.
			if (task != null && task.getEndDateTime() == null) {
				chkRS.setStatus(HttpStatus.CONFLICT.value());
				chkRS.setErrorMsg("该单元任务尚未结束，无法隔离");
				return chkRS;
			}
		} else {
			// For example, an upproxy sub-service in an upsql_upproxy_swm service, or upsql in any
			// other service, lands here.
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg("该类型的单元不能隔离");
		}
		return chkRS;
	}

	/**
	 * 单元回切检查
	 */
	public CheckResult checkRecover(UnitEntity unit) {
		// Recover accepts two service and sub-service pairings: upsql in upsql_upproxy_swm, and
		// upredis in upredis_urproxy_sentinel. Every other combination gets 400.
		CheckResult chkRS = new CheckResult();

		if (unit == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			String msg = MessageFormat.format("该{0}不存在", "单元");
			chkRS.setErrorMsg(msg);
			return chkRS;
		}

		if (StringUtils.isBlank(unit.getRelateId())) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg("该单元尚未创建成功，无法回切");
			return chkRS;
		}

		// 取得服务类型
		String servType = unit.getSubServ().getServ().getOrder().getDefinitionServ().getCode();

		// 子单元的类型
		String type = unit.getSubServ().getSubOrder().getDefinitionSubServ().getName();

		// swm管理的单元只能回切upsql，sentinel管理的单元只能回切upredis
		if (("upsql_upproxy_swm".equals(servType) && "upsql".equals(type)) ||
		    ("upredis_urproxy_sentinel".equals(servType) && "upredis".equals(type))) {

			// 当前是否已经有正在执行中的任务
			TaskEntity task = taskDao.getLatestTaskByObjId(unit.getId());
			// A busy unit returns 409 here; otherwise the result comes back unchanged at the end.
			if (task != null && task.getEndDateTime() == null) {
				chkRS.setStatus(HttpStatus.CONFLICT.value());
				chkRS.setErrorMsg("该单元任务尚未结束，无法回切");
				return chkRS;
			}
		} else {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg("该类型的单元不能回切");
		}
		return chkRS;
	}

	/**
	 * 单元切换检查
	 */
	public CheckResult checkFailover(UnitEntity unit) {
		// Failover accepts only upredis under upredis_urproxy_sentinel, the second of the two
		// pairings that recover allows. The service code comes from the order's service
		// definition, and the type from the sub-order's sub-service definition name.
		CheckResult chkRS = new CheckResult();

		if (unit == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			String msg = MessageFormat.format("该{0}不存在", "单元");
			chkRS.setErrorMsg(msg);
			return chkRS;
		}

		if (StringUtils.isBlank(unit.getRelateId())) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg("该单元尚未创建成功，无法切换");
			return chkRS;
		}

		// 取得服务类型
		String servType = unit.getSubServ().getServ().getOrder().getDefinitionServ().getCode();

		// 子单元的类型
		String type = unit.getSubServ().getSubOrder().getDefinitionSubServ().getName();

		// sentinel管理的单元，切换接口只管理upredis
		if ("upredis_urproxy_sentinel".equals(servType) && "upredis".equals(type)) {

			// 当前是否已经有正在执行中的任务
			TaskEntity task = taskDao.getLatestTaskByObjId(unit.getId());
			if (task != null && task.getEndDateTime() == null) {
				chkRS.setStatus(HttpStatus.CONFLICT.value());
				chkRS.setErrorMsg("该单元任务尚未结束，无法切换");
				return chkRS;
			}
		} else {
			// An upsql unit under upsql_upproxy_swm, which isolate and recover accept, is refused
			// here with 400.
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg("该类型的单元不能切换");
		}
		// The result reaches this return unchanged only when the pairing matched and no unfinished
		// latest task was found.
		return chkRS;
	}

}
