/*
 * Serves a read-only listing of operation log entries by turning optional query parameters into a
 * search map for OperateLogService. Start and end times arrive as epoch-millisecond strings and
 * are reformatted as "yyyy-MM-dd HH:mm:ss" text before the service sees them. This handler catches
 * every Exception, and it sets the HTTP status only when the service reports something other than
 * 200.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.OperateLogService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0/opelatelog")
public class OperateLogController {
	
	@Resource
	private OperateLogService operateLogService;
	
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson list(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// A new formatter is made on each request because SimpleDateFormat is not thread-safe.
			// It formats in the JVM's default time zone.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			if(paramMap.containsKey("start_time")) {
				String start_time = (String) paramMap.get("start_time");
				// The value must be a whole number of milliseconds. A value such as "abc" makes
				// new Long throw NumberFormatException, and the catch below turns that into a 500
				// carrying the exception message.
				searchParamMap.put("start", format.format(new Long(start_time)));
			}
			if(paramMap.containsKey("end_time")) {
				String end_time = (String) paramMap.get("end_time");
				searchParamMap.put("end", format.format(new Long(end_time)));
			}
			// "model" and "user" pass through under the same key and keep their raw string values.
			if(paramMap.containsKey("model")) {
				searchParamMap.put("model", paramMap.get("model"));
			}
			if(paramMap.containsKey("user")) {
				searchParamMap.put("user", paramMap.get("user"));
			}
			respJson = operateLogService.list(searchParamMap);
			// When the result is 200 the status is left alone, so the servlet's default status
			// stays in place.
			if (respJson.getStatus() != 200) {
				response.setStatus(respJson.getStatus());
			}
		} catch (Exception e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

}
