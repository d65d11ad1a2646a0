/*
 * Lists tasks for display and cancels a task both on its site's remote management interface and in
 * the local database. Cancelling first runs a TaskCheck, then asks the remote side to cancel a
 * running subtask through a PUT, ends that subtask and the task as failed, and saves an operation
 * log. In both public methods any exception is logged and rethrown as an APIException carrying the
 * cause's message.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.TaskCheck;
import com.jalderia.upm.dto.TaskDto;
import com.jalderia.upm.entity.SubTaskEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskService extends BaseService {
	@Resource
	private TaskCheck taskCheck;

	/**
	 * Returns the matched tasks in DAO order, each converted into a DTO whose object type, action
	 * type and status are translated through the dictionary cache.
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			List<TaskEntity> tasks = this.taskDao.list(paramMap);
			for (TaskEntity task : tasks) {
				TaskDto taskDto = buildShowDto(task, false);
				results.add(taskDto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			this.logger.error("任务查询异常", e);
			throw new APIException("任务查询异常:" + e.getMessage());
		}
	}

	/**
	 * The catch block rethrows everything as APIException, for which rollback is declared, so a
	 * failure after a database update undoes it. A failed check returns the check's status and
	 * message and changes nothing.
	 */
	@Transactional(rollbackFor = {APIException.class})
	public RespJson cancel(String id) throws APIException {
		String operateAcion = "cancel";
		String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			TaskEntity task = this.taskDao.get(id);
			CheckResult chkRS = this.taskCheck.checkCancel(task);
			if (chkRS.isError()) {
				this.logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			Date nowDate = this.systemDao.getCurrentDateTime();
			List<SubTaskEntity> subTasks = task.getSubTasks();
			// Only the first subtask whose status is exactly "running" is cancelled remotely and
			// ended as "failure"; the break stops the loop there, and the task is ended even if
			// none was running.
			for (SubTaskEntity subTask : subTasks) {
				if (!"running".equals(subTask.getStatus())) {
					continue;
				}
				cancelTaskFromMGM(task.getSite().getId(), subTask.getRelateTaskId());

				subTask.setStatus("failure");
				subTask.setEndDateTime(nowDate);
				this.subTaskDao.updateToEnd(subTask);
				break;
			}
			task.setEndDateTime(nowDate);
			// Replaces every occurrence of "running", so "running" becomes "failure", while a
			// status without it is kept unchanged.
			task.setStatus(task.getStatus().replace("running", "failure"));
			task.setMsg("任务取消");
			this.taskDao.updateToEnd(task);
			String modelName = "";
			// Object types other than these four leave modelName empty in the operation log.
			switch (task.getObjType()) {
			case "host":
				modelName = "host";
				break;
			case "serv":
				modelName = "serv";
				break;
			case "unit":
				modelName = "unit";
				break;
			case "software_image":
				modelName = "software_image";
				break;
			}

			saveOperateLog(modelName, operateAcion, task.getObjId(), task.getObjName());

			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			this.logger.error("任务" + operateAcionText + "异常", e);
			throw new APIException("任务" + operateAcionText + "异常" + e.getMessage());
		}
	}

	private TaskDto buildShowDto(TaskEntity task, boolean showDetail) {
		TaskDto taskDto = new TaskDto();
		taskDto.setId(task.getId());
		taskDto.setSiteId(task.getSite().getId());
		taskDto.setSiteName(task.getSite().getName());
		taskDto.setObjId(task.getObjId());
		taskDto.setObjType(this.dictTypeCache.getTextFromCache("task_obj_type", task.getObjType()));
		taskDto.setObjName(task.getObjName());
		taskDto.setActionType(this.dictTypeCache.getTextFromCache("task_action_type", task.getActionType()));

		taskDto.setStartDateTime(DateUtils.dateTimeToString(task.getStartDateTime()));
		taskDto.setEndDateTime(DateUtils.dateTimeToString(task.getEndDateTime()));
		taskDto.setStatus(task.getStatus());
		taskDto.setStatusText(this.dictTypeCache.getTextFromCache("task_status", task.getStatus()));
		taskDto.setMsg(task.getMsg());
		taskDto.setOwner(task.getOwner());

		return taskDto;
	}

	/**
	 * For example, mgmTaskId "42" gives "/v1.0/tasks/42/cancel", sent as a PUT with no body; any
	 * status but 200 throws with the remote message, which cancel wraps again.
	 */
	private void cancelTaskFromMGM(String siteId, String mgmTaskId) throws APIException {
		String urlPattern = "/{0}/tasks/{1}/cancel";
		String url = MessageFormat.format(urlPattern, new Object[] { "v1.0", mgmTaskId });
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_mgm", url, null);
		if (httpRespJson.getStatus() != 200) {
			throw new APIException(httpRespJson.getMsg());
		}
	}
}
