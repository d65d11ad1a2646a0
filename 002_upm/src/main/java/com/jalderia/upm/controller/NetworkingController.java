/*
 * Exposes list, get, create, update, enable, disable and delete endpoints for networking records
 * under /v1.0/networkings. Each handler passes the request data to the injected NetworkingService
 * and copies the status of the returned RespJson onto the HTTP response. On APIException a handler
 * replaces the body with a 500 RespJson that carries the exception message. Only APIException is
 * caught, so any other exception leaves the handler uncaught and goes to Spring's own error
 * handling. The class-level @Auth("admin") annotation sits over all seven handlers.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.NetworkingService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Auth("admin")
@Controller
@RequestMapping("/v1.0/networkings")
public class NetworkingController {
	
	/**
	 * The single service that all seven handlers delegate to; it builds every RespJson except the
	 * ones made in the catch blocks.
	 */
	@Resource
	private NetworkingService networkingService;
	
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listNetworking(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// A fresh search map keeps unrecognised query parameters away from the service. The
			// public name "site" is renamed to the service key "siteId", and every other parameter
			// is dropped; for example ?site=7&foo=x becomes {siteId=7}.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			if(paramMap.containsKey("site")) {
				searchParamMap.put("siteId", paramMap.get("site"));
			}
			respJson = networkingService.list(searchParamMap);
			// The service decides the HTTP status. A RespJson with status 404, for example, gives
			// a 404 response whose body is that same RespJson.
			response.setStatus(respJson.getStatus());
		} catch(APIException e) {
			// The header and the JSON body are both set to 500, so the client sees the same code
			// in both places.
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	
	@RequestMapping(value="/{networking}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getNetworking(@PathVariable("networking") String networkingId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = networkingService.get(networkingId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public RespJson saveNetworking(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = networkingService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{networking}", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson updateNetworking(@PathVariable("networking") String networkingId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The id from the path is written into the body map under "networkingId" and
			// overwrites any value the client sent under that key. This way the URL always decides
			// which record is updated.
			paramMap.put("networkingId", networkingId);
			respJson = networkingService.update(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{networking}/enable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson enableNetworking(@PathVariable("networking") String networkingId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Enable and disable share one service method, and the boolean picks the direction;
			// true enables.
			respJson = networkingService.enable(networkingId, true);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{networking}/disable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson disableNetworking(@PathVariable("networking") String networkingId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// This is the same call as in enableNetworking, but false switches the record off.
			respJson = networkingService.enable(networkingId, false);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{networking}", method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeNetworking(@PathVariable("networking") String networkingId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = networkingService.remove(networkingId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	

}
