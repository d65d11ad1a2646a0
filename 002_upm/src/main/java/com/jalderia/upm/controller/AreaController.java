/*
 * Exposes list, get, create, update, enable, disable and delete endpoints for areas under
 * /v1.0/areas, each delegating to AreaService and returning its RespJson as the body. Every
 * handler follows the same path: build or adjust the arguments, call the service, copy the
 * RespJson status onto the HTTP response, and on APIException answer 500 with the exception
 * message. The class carries Auth with admin, which this code does not read itself.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.AreaService;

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

@Auth( { "admin" })
@Controller
@RequestMapping("/v1.0/areas")
public class AreaController {
	@Resource
	private AreaService areaService;
	
	
	// Only the site query parameter is forwarded, renamed to siteId. For example, ?site=7&x=1
	// reaches the service as {siteId=7}, and a request with no parameters gives the service an
	// empty map.
	@RequestMapping(method=RequestMethod.GET)
	@ResponseBody
	public RespJson listArea(@RequestParam Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
	        if(paramMap.containsKey("site")){
	        	searchParamMap.put("siteId", paramMap.get("site"));
	        }
	        
	        respJson = areaService.list(searchParamMap);
	        
	        // The HTTP status comes from the returned RespJson rather than a fixed code, so a
	        // failure the service reports without throwing still reaches the client with the
	        // service's own status.
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			// Only APIException is caught; any other runtime exception propagates out of this
			// handler.
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	@RequestMapping(value="/{area}", method=RequestMethod.GET)
	@ResponseBody
	public RespJson getArea(@PathVariable("area") String areaId, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = areaService.get(areaId);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		
		return respJson;
	}
	
	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public RespJson saveArea(@RequestBody Map<String, Object> paramMap, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = areaService.save(paramMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	@RequestMapping(value="/{area}", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson updateArea(@PathVariable("area") String areaId, 
			@RequestBody Map<String, Object> paramMap, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
			// The path id is written into the parsed body under areaId, replacing any areaId the
			// client sent. For example, PUT /areas/5 with {areaId: 9} updates with areaId 5.
			paramMap.put("areaId", areaId);
			
	        respJson = areaService.update(paramMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		
		return respJson;
	}
	
	// Enable and disable share AreaService.enable and differ only in the boolean flag, which is
	// true here and false in disableArea.
	@RequestMapping(value="/{area}/enable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson enableArea(@PathVariable("area") String areaId, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
			respJson = areaService.enable(areaId, true);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	@RequestMapping(value="/{area}/disable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson disableArea(@PathVariable("area") String areaId, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
			respJson = areaService.enable(areaId, false);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	@RequestMapping(value="/{area}", method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeArea(@PathVariable("area") String areaId, HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = areaService.remove(areaId);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
}
