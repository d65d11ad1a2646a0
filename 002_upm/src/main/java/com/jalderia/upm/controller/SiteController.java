/*
 * Handles the site resource under v1.0/sites: listing and fetching sites, and registering and
 * deregistering them. Each handler calls SiteService and copies the status carried by the returned
 * RespJson onto the servlet response. If the service throws APIException, the handler sets status
 * 500 and returns a RespJson built from the exception message. The two write operations carry
 * @Auth with value admin; the two reads do not.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.SiteService;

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

@Controller
@RequestMapping("v1.0/sites")
public class SiteController {

	@Resource
	private SiteService siteService;
    
    @RequestMapping(method = RequestMethod.GET)
	@ResponseBody
    public RespJson listSite(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		// Every path assigns this variable before the return, either from the service or from the
		// error branch.
		RespJson respJson = null;
		try {
			Map<String, Object>  searchParamMap = new HashMap<>();
			respJson = siteService.list(searchParamMap);
			// The service's RespJson decides the HTTP status, so the body and the status line stay
			// consistent.
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			// Only APIException is caught here; any other exception leaves the method and is
			// handled by Spring.
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
    @RequestMapping(value = "/{site}", method = RequestMethod.GET)
	@ResponseBody
    public RespJson getSite(@PathVariable(value = "site") String siteId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = siteService.get(siteId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
	@Auth(value = "admin")
    @RequestMapping(method = RequestMethod.POST)
	@ResponseBody
    public RespJson registerSite(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The JSON request body is passed to the service as an untouched map, so any field
			// checks happen in the service.
			respJson = siteService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
    
	@Auth(value = "admin")
    @RequestMapping(value = "/{site}", method = RequestMethod.DELETE)
	@ResponseBody
    public RespJson deregisterSite(@PathVariable(value = "site") String siteId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = siteService.remove(siteId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
}
