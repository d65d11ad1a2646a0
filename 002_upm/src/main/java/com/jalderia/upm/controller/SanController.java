/*
 * Manages SAN records and their nested RG records under /v1.0/sans, with one service for each
 * level. SAN list, create and delete go to SanService. Routes under /{san}/rgs go to RgService,
 * and each of them passes along the SAN id from the path. Every handler mirrors the status of the
 * returned RespJson onto the HTTP response and turns an APIException into a 500 RespJson carrying
 * the message. The class-level @Auth("admin") annotation sits over all eight handlers.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.RgService;
import com.jalderia.upm.service.SanService;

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
@RequestMapping("/v1.0/sans")
public class SanController {
	
	@Resource
	private SanService sanService;

	/**
	 * Used only by the nested /{san}/rgs routes.
	 */
	@Resource
	private RgService rgService;

	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listSan(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			// "site" is renamed to "siteId", and every other query parameter is ignored.
			if(paramMap.containsKey("site")) {
				searchParamMap.put("siteId", paramMap.get("site"));
			}
			respJson = sanService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch(APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public RespJson saveSan(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = sanService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{san}", method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeSan(@PathVariable("san") String sanId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = sanService.remove(sanId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	
	@RequestMapping(value="/{san}/rgs", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listRg(@PathVariable("san") String sanId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The SAN id from the path is the only filter, so query parameters on this route are
			// never read.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			searchParamMap.put("sanId", sanId);
			respJson = rgService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch(APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{san}/rgs", method=RequestMethod.POST)
	@ResponseBody
	public RespJson saveRg(@PathVariable("san") String sanId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The SAN id from the path overwrites any "sanId" in the body, which ties the new RG
			// to the SAN named in the URL.
			paramMap.put("sanId", sanId);
			respJson = rgService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{san}/rgs/{rg}/enable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson enableRg(@PathVariable("san") String sanId, @PathVariable("rg") String mgmRgId,HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The arguments run in the order RG id, flag, SAN id, not in the order they appear in
			// the path. Swapping the two ids would go unnoticed at compile time because both are
			// Strings.
			respJson = rgService.enable(mgmRgId, true, sanId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{san}/rgs/{rg}/disable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson disableRg(@PathVariable("san") String sanId, @PathVariable("rg") String mgmRgId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// This is the same call as enableRg, with false to disable.
			respJson = rgService.enable(mgmRgId, false, sanId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{san}/rgs/{rg}", method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeRG(@PathVariable("san") String sanId, @PathVariable("rg") String mgmRgId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The RG id comes first and the SAN id second, the reverse of their order in the path.
			respJson = rgService.remove(mgmRgId, sanId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
}
