/*
 * Decides whether a task may be cancelled. It returns a fresh CheckResult, setting an HTTP status
 * and error message only when cancellation is refused, so a result left as constructed means the
 * cancel may proceed.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.TaskEntity;

import java.text.MessageFormat;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * 任务检查
 */
@Service
public class TaskCheck extends BaseCheck {

	/**
	 * 检查取消备份任务
	 */
	public CheckResult checkCancel(TaskEntity task) {
		CheckResult chkRS = new CheckResult();

		// A missing task gets 410 Gone rather than 404, the same convention the unit checks use.
		if (task == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			String msg = MessageFormat.format("该{0}不存在", "任务");
			chkRS.setErrorMsg(msg);
		} else {
			// 只有备份任务才可以取消
			if (("serv".equals(task.getObjType()) && "backup".equals(task.getActionType())) ||
			    ("unit".equals(task.getObjType()) && "backup".equals(task.getActionType()))) {
				// 已经结束不能取消
				if (task.getEndDateTime() != null) {
					// A backup task counts as finished once it has any end time, so only backups
					// still running can be cancelled.
					chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
					chkRS.setErrorMsg("已完成任务不能取消");
				}
			} else {
				// Any other pairing, such as objType serv with a non-backup action, is refused
				// with 400.
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg("只有备份任务才可以取消");
			}
		}
		return chkRS;
	}

}
