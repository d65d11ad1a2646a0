/*
 * Maps user account operations under /v1.0/users onto UserService: listing, lookup, registration,
 * profile and password changes, password reset, and enable or disable. Handlers share one shape:
 * build or adjust a parameter map or id, call the service, mirror the RespJson status onto the
 * servlet response, and return the RespJson as the body. An APIException becomes a 500 carrying
 * its message. getSessionUser alone skips the service and reads the "user" attribute of the HTTP
 * session instead. Some handlers carry @Auth("admin") and others carry no such marker.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.UserService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v1.0/users")
public class UserController {

	/**
	 * Single injected service shared by every handler in this controller.
	 */
	@Resource
	private UserService userService;

	/**
	 * 查询用户列表
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@Auth("admin")
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listUser(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The bound query parameters are copied into a new HashMap, so the service receives a
			// map separate from the one Spring bound. Every parameter passes through with its
			// string value; for example, ?name=a&page=2 arrives as {name=a, page=2}.
			Map<String, Object> searchParamMap = new HashMap<String, Object>(paramMap);
			respJson = userService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 查看用户详情
	 * @param username
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{username}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getUser(@PathVariable("username") String username, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = userService.get(username);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value = "/session", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getSessionUser(HttpServletRequest request, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// getSession() without an argument creates a session when none exists, so it does not
			// return null. A caller with no prior session gets a new empty one and a null user.
			HttpSession session = request.getSession();
			UserEntity user = (UserEntity) session.getAttribute("user");
			// buildOK wraps the user object as-is. When nothing is stored under "user", the
			// response is still built by buildOK, just with no user in it.
			respJson = RespJsonFactory.buildOK(user);
			response.setStatus(respJson.getStatus());
		} catch (Exception e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 注册用户
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@Auth("admin")
	@RequestMapping(value = "/register", method = RequestMethod.POST)
	@ResponseBody
	public RespJson registerUser(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			
			// The body map goes to save unchanged; the controller adds and checks no field.
			respJson = userService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
	
	/**
	 * Same save call and same admin marker as registerUser. The two endpoints differ only in URL.
	 */
	@Auth("admin")
	@RequestMapping(value = "/sso_register", method = RequestMethod.POST)
	@ResponseBody
	public RespJson registerSSOUser(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			
			respJson = userService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 修改用户信息
	 * @param username
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{username}", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateUser(@PathVariable("username") String username, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The path username replaces any "username" in the body, so the URL selects the
			// account. For example, PUT /users/alice with {"username":"bob"} reaches the service
			// with username=alice.
			paramMap.put("username", username);
			respJson = userService.update(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
	
	/**
	 * 修改密码
	 * @param username
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{username}/pwd", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updatePwd(@PathVariable("username") String username, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Same path-over-body override for the password change. This endpoint has no @Auth
			// marker.
			paramMap.put("username", username);
			respJson = userService.updatePwd(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
	
	/**
	 * 密码重置
	 * @param username
	 * @param response
	 * @return
	 */
	@Auth("admin")
	@RequestMapping(value = "/{username}/reset", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson resetPwd(@PathVariable("username") String username, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// No body is read; the reset works from the username alone.
			respJson = userService.resetPwd(username);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 启用账号
	 * @param username
	 * @param response
	 * @return
	 */
	@Auth("admin")
	@RequestMapping(value = "/{username}/enable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson enableUser(@PathVariable("username") String username, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Enabling and disabling share one service method, told apart by the boolean: true
			// here, false in disableUser.
			respJson = userService.enable(username, true);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 禁用账号
	 * @param username
	 * @param response
	 * @return
	 */
	@Auth("admin")
	@RequestMapping(value = "/{username}/disable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson disableUser(@PathVariable("username") String username, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = userService.enable(username, false);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
	

}
