/*
 * Offers create, read, update, delete and list for user groups under /v1.0/groups. Each handler
 * delegates to UserGroupService and copies the returned RespJson status onto the servlet response.
 * The @Auth("admin") marker sits on the class, covering all five handlers, instead of being placed
 * per method as in UserController. An APIException becomes a 500 whose body carries the exception
 * message, and updates take the group id from the path.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.UserGroupService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Auth("admin")
@Controller
@RequestMapping(value = "/v1.0/groups")
public class UserGroupController {

	/**
	 * Single injected service shared by all group handlers.
	 */
	@Resource
	private UserGroupService userGroupService;

	/**
	 * 获取用户组列表
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listGroup(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The bound query parameters are not copied in, so the service always receives an
			// empty map. Any filter given on the URL therefore has no effect on the list.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();

			respJson = userGroupService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{group}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getGroup(@PathVariable("group") String groupId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The path variable is named "group" but binds to groupId, which is passed to the
			// service as-is.
			respJson = userGroupService.get(groupId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public RespJson saveGroup(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The body goes to save unchanged. Unlike update, no id from the path is involved.
			respJson = userGroupService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{group}", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateGroup(@PathVariable("group") String groupId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The path id replaces any "id" in the body. For example, PUT /groups/7 with
			// {"id":"9"} reaches the service with id "7".
			paramMap.put("id", groupId);
			respJson = userGroupService.update(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{group}", method = RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeGroup(@PathVariable("group") String groupId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Delete needs only the path id; no body is read.
			respJson = userGroupService.remove(groupId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

}
