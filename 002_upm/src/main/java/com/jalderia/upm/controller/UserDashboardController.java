/*
 * Serves per-user dashboard data under /v1.0/dashboards/user by turning path variables and query
 * parameters into the keys DashboardService expects. Alarm queries convert millisecond timestamps
 * into "yyyy-MM-dd HH:mm:ss" strings stored as "start" and "end". Service statistics and service
 * lists rename "serv_type" to "definitionServCode". Every search map gets the path owner under
 * "owner". Order and service-status lookups pass null as the first argument and the path user as
 * the second.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.DashboardService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0/dashboards/user")
public class UserDashboardController {

	/**
	 * Single injected dashboard service used by all five handlers.
	 */
	@Resource
	private DashboardService dashboardService;

	/**
	 * 获取用户实例告警信息
	 *
	 * @param owner
	 * @param paramMap start_time、end_time 为毫秒时间戳
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{owner}/alarminfo", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getMonotorAlarmResource(@PathVariable(value = "owner") String owner, @RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// A fresh map is built so that only the translated keys reach the service. Any other
			// query parameters are dropped.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			// A new formatter is created per request, since SimpleDateFormat is not thread-safe.
			// It formats in the JVM default time zone.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (paramMap.containsKey("start_time")) {
				String start_time = (String) paramMap.get("start_time");
				// The parameter arrives as a decimal string of epoch milliseconds and is parsed
				// with new Long. For example, "0" formats to "1970-01-01 00:00:00" when the JVM
				// zone is UTC. A non-numeric value throws NumberFormatException, which is not an
				// APIException and so is not caught by this handler.
				searchParamMap.put("start", format.format(new Long(start_time)));
			}
			// Either bound may be absent. In that case the matching "start" or "end" key is simply
			// not set.
			if (paramMap.containsKey("end_time")) {
				String end_time = (String) paramMap.get("end_time");
				searchParamMap.put("end", format.format(new Long(end_time)));
			}
			// owner is added unconditionally, so the service always receives it even when no time
			// bounds were given.
			searchParamMap.put("owner", owner);
			respJson = dashboardService.getMonotorAlarmResource(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 获取工单信息
	 *
	 * @param user
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "{user}/orders", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getOrderStatus(@PathVariable("user") String user, HttpServletRequest request, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The first argument is passed as null; only the path user identifies whose orders are
			// wanted.
			respJson = dashboardService.getOrderStatus(null, user);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 获取用户相关服务信息
	 *
	 * @param user
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "{user}/serv_status", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getSubServStatus(@PathVariable("user") String user, HttpServletRequest request, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = dashboardService.getServStatus(null, user);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 获取服务统计信息
	 *
	 * @param owner 服务owner
	 * @param paramMap
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "{owner}/serv_statistics", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getServStatistics(@PathVariable("owner") String owner, @RequestParam Map<String, Object> paramMap, HttpServletRequest request, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			Map<String, Object> searchParamMap = new HashMap<String, Object>();

			// Only serv_type is carried over, under its new key. When it is absent, the map holds
			// just the owner.
			if(paramMap.containsKey("serv_type")){
				//如选择了服务类型，服务类型为definitionServCode
				searchParamMap.put("definitionServCode", paramMap.get("serv_type"));
			}
			searchParamMap.put("owner", owner);

			respJson = dashboardService.getServStatistics(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 获取服务列表信息
	 *
	 * @param owner 服务owner
	 * @param paramMap
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "{owner}/serv_infos", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getServInfos(@PathVariable("owner") String owner, @RequestParam Map<String, Object> paramMap, HttpServletRequest request, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			Map<String, Object> searchParamMap = new HashMap<String, Object>();

			if(paramMap.containsKey("serv_type")){
				//如选择了服务类型，服务类型为definitionServCode
				searchParamMap.put("definitionServCode", paramMap.get("serv_type"));
			}
			searchParamMap.put("owner", owner);

			// Same parameter mapping as getServStatistics, but routed to getUserServInfos.
			respJson = dashboardService.getUserServInfos(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
}
