/*
 * Provides list, get, create, update and delete for business systems under /v1.0/business_systems,
 * each delegating to BusinessSystemService in the same way. Each handler calls the service and
 * sets the HTTP status from the returned RespJson. On APIException it answers 500 with the
 * exception message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.BusinessSystemService;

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
@RequestMapping("/v1.0/business_systems")
public class BusinessSystemController {
	@Resource
	private BusinessSystemService businessSystemService;
	
	
	/**
	 * No query parameter is forwarded, and the service receives a fresh empty map regardless of
	 * the request's query string.
	 */
	@RequestMapping(method=RequestMethod.GET)
	@ResponseBody
	public RespJson listBusinessSystem(@RequestParam Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			
	        respJson = businessSystemService.list(searchParamMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	
	/**
	 * The path segment is handed to the service unchanged as the business system id.
	 */
	@RequestMapping(value="/{business_system}", method=RequestMethod.GET)
	@ResponseBody
	public RespJson getBusinessSystem(@PathVariable("business_system") String businessSystemId, HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = businessSystemService.get(businessSystemId);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	
	/**
	 * The request body map goes to the service unmodified; no field is checked or added here.
	 */
	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public RespJson saveBusinessSystem(@RequestBody Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = businessSystemService.save(paramMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	
	@RequestMapping(value="/{business_system}", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson updateBusinessSystem(@PathVariable("business_system") String businessSystemId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			
			// The path id is written under businessSystemId after the body is parsed, so the URL
			// wins over the body. For example, PUT /business_systems/2 with {businessSystemId: 6}
			// updates with id 2.
			paramMap.put("businessSystemId", businessSystemId);
			
	        respJson = businessSystemService.update(paramMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	/**
	 * Delete forwards only the path id. The status comes from the service's RespJson, or is fixed
	 * at 500 on APIException.
	 */
	@RequestMapping(value="/{business_system}", method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeBusinessSystem(@PathVariable("business_system") String businessSystemId, HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = businessSystemService.remove(businessSystemId);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	
}
