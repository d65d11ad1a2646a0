/*
 * Manages ports under /v1.0/ports: a filtered list, creation, bulk enable and disable, and bulk
 * delete. Each handler calls the injected PortService and mirrors the RespJson status onto the
 * HTTP response. An APIException is turned into a 500 RespJson. The bulk operations name a site
 * with a required "site" query parameter and list the ports as a JSON array of ints in the request
 * body. Enable and disable share one service method and differ only in the boolean they pass.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.PortService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Auth("admin")
@Controller
@RequestMapping("/v1.0/ports")
public class PortController {
	
	@Resource
	private PortService portService;
	
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listPort(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// "site" becomes "siteId", and "used" passes through as its raw string. Any other
			// parameter is dropped.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			if(paramMap.containsKey("site")) {
				searchParamMap.put("siteId", paramMap.get("site"));
			}
			
			// "limit", "start" and "end" are converted to Integer; for example limit=20 is stored
			// as 20. A value that is not a number makes parseInt throw NumberFormatException,
			// which is not an APIException and so is not caught by this handler.
			if(paramMap.containsKey("limit")) {
				searchParamMap.put("limit", Integer.parseInt((String)paramMap.get("limit")));
			}
			if(paramMap.containsKey("start")) {
				searchParamMap.put("start", Integer.parseInt((String)paramMap.get("start")));
			}
			if(paramMap.containsKey("end")) {
				searchParamMap.put("end", Integer.parseInt((String)paramMap.get("end")));
			}
			if(paramMap.containsKey("used")) {
				searchParamMap.put("used", paramMap.get("used"));
			}
			respJson = portService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch(APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public RespJson savePort(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = portService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value = "enable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson enablePort(@RequestParam(value="site",required=true) String siteId, @RequestBody(required=true) int[] portValues, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = portService.enable(siteId,portValues, true);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/disable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson disablePort(@RequestParam(value="site",required=true) String siteId, 
			@RequestBody(required=true) int[] portValues, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// This is the same service call as enablePort, with false.
			respJson = portService.enable(siteId, portValues, false);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	/**
	 * DELETE uses the base path and reads the port list from the request body, with the site given
	 * in the required query parameter.
	 */
	@RequestMapping(method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removePort(@RequestParam(value="site",required=true) String siteId, 
			@RequestBody(required=true) int[] portValues, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = portService.remove(siteId,portValues);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	

}
