/*
 * Marks running sub-tasks that have timed out, and their parent tasks, as ended with status
 * "unknown". The timeout test is the inherited isTimeout, and one database time is used as the end
 * time throughout a run.
 */
package com.jalderia.upm.task;

import com.jalderia.upm.entity.SubTaskEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.service.BaseService;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class TaskMonitorTask extends BaseService {

	public void doTaskMonitor() {
		try {
			logger.info("执行更新任务状态(因服务器宕机/网络传输失败)定时任务");
			List<SubTaskEntity> subTasks = this.subTaskDao.listRunning();
			Date nowDate = systemDao.getCurrentDateTime();
			for (SubTaskEntity subTask : subTasks) {
				if(isTimeout(subTask)) {// 任务超时
					subTask.setEndDateTime(nowDate);
					subTask.setStatus("unknown");
					// Each timed-out sub-task also ends its parent, so a task with several
					// timed-out sub-tasks is written once per sub-task.
					this.subTaskDao.updateToEnd(subTask);
					
					TaskEntity task = subTask.getTask();
					task.setEndDateTime(nowDate);
					task.setStatus("unknown");
					task.setMsg("服务器宕机/网络传输失败");
					taskDao.updateToEnd(task);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
