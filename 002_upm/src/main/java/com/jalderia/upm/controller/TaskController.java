/*
 * Lets a caller list the tasks that belong to one object and cancel a task by its id, with both
 * calls going to TaskService. Like the other controllers, it copies the service's RespJson status
 * onto the response and turns an APIException into status 500 with the exception message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.TaskService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0/tasks")
public class TaskController {

	@Resource
	private TaskService taskService;
	
    @RequestMapping(method = RequestMethod.GET)
	@ResponseBody
    public RespJson listTask(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			Map<String, Object>  searchParamMap = new HashMap<>();
			// The obj_id query parameter is renamed to objId. It is put into the map
			// unconditionally, so when it is absent the map holds objId mapped to null rather than
			// lacking the key.
			searchParamMap.put("objId", paramMap.get("obj_id"));
			
			respJson = taskService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    @RequestMapping(value = "/{task_id}/cancel", method = RequestMethod.PUT)
	@ResponseBody
    public RespJson cancelTask(@PathVariable(value = "task_id") String taskId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Cancelling is a PUT on the task's cancel sub-path, and the path id is passed to the
			// service unchanged.
			respJson = taskService.cancel(taskId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
}
