/*
 * Provides list, get, create, update and delete for business subsystems under
 * /v1.0/business_subsystems, delegating each to BusinessSubSystemService. Every handler copies the
 * status of the returned RespJson onto the HTTP response and turns an APIException into a 500 with
 * the exception message. Unlike the area and backup storage controllers, this class has no Auth
 * annotation.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.BusinessSubSystemService;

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
@RequestMapping("/v1.0/business_subsystems")
public class BusinessSubSystemController {
	@Resource
	private BusinessSubSystemService businessSubSystemService;
	
	
	/**
	 * The query parameters are accepted but none is forwarded. The service always receives a new
	 * empty map, so ?name=x produces the same service call as no query at all.
	 */
	@RequestMapping(method=RequestMethod.GET)
	@ResponseBody
	public RespJson listBusinessSubSystem(@RequestParam Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			
	        respJson = businessSubSystemService.list(searchParamMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			// Only APIException is caught here; other runtime exceptions propagate out of the
			// handler.
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	
	@RequestMapping(value="/{business_subsystem}", method=RequestMethod.GET)
	@ResponseBody
	public RespJson getBusinessSubSystem(@PathVariable("business_subsystem") String businessSubSystemId, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = businessSubSystemService.get(businessSubSystemId);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	
	/**
	 * The parsed body is passed to the service as is, with no keys renamed and no defaults added
	 * here.
	 */
	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public RespJson saveBusinessSystem(@RequestBody Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = businessSubSystemService.save(paramMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	
	@RequestMapping(value="/{business_subsystem}", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson updateBusinessSubSystem(@PathVariable("business_subsystem") String businessSubSystemId, 
			@RequestBody Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			
			// The path id overwrites any businessSubSystemId in the body, so the record named in
			// the URL is the one sent for update even if the body names another.
			paramMap.put("businessSubSystemId", businessSubSystemId);
			
	        respJson = businessSubSystemService.update(paramMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	/**
	 * Delete passes only the path id, and the service's RespJson decides the status the client
	 * sees.
	 */
	@RequestMapping(value="/{business_subsystem}", method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeBusinessSubSystem(@PathVariable("business_subsystem") String businessSubSystemId, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = businessSubSystemService.remove(businessSubSystemId);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	
}
