/*
 * Lists monitoring events under /v1.0/monitor/event, turning query parameters into a search map
 * for MonitorEventService. Epoch-millisecond times become formatted date strings and public
 * parameter names are renamed to service keys. Any exception, including a non-numeric time,
 * becomes a 500 response with the message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.MonitorEventService;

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
@RequestMapping("/v1.0/monitor/event")
public class MonitorEventController {

	@Resource
	MonitorEventService monitorEventService;
	
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson list(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			// "site" is always put as "siteId", even when absent, so the map then holds a siteId
			// key with a null value.
			searchParamMap.put("siteId", paramMap.get("site"));
			if (paramMap.containsKey("start_time")) {
				String start_time = (String) paramMap.get("start_time");
				// Parsed as epoch milliseconds and formatted in the server's default time zone; a
				// value that is not a number throws and ends as a 500.
				searchParamMap.put("start", format.format(new Long(start_time)));
			}
			if (paramMap.containsKey("end_time")) {
				String end_time = (String) paramMap.get("end_time");
				searchParamMap.put("end", format.format(new Long(end_time)));
			}
			if (paramMap.containsKey("type")) {
				searchParamMap.put("type", paramMap.get("type"));
			}
			if (paramMap.containsKey("host")) {
				// The query's "host" is passed on as "hostId".
				searchParamMap.put("hostId", paramMap.get("host"));
			}
			if (paramMap.containsKey("owner")) {
				searchParamMap.put("owner", paramMap.get("owner"));
			}
			respJson = monitorEventService.getShowEvent(searchParamMap);
			// The status is set only for non-200 results, so a successful list keeps the default
			// status.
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
