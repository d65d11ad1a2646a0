/*
 * Serves a read-only listing at GET /v1.0/archs. The handler renames the optional query parameters
 * serv_type, subserv_type and has_standby to the service's search keys and passes them to
 * ArchService.list. It then copies the status carried in the returned RespJson onto the HTTP
 * response. An APIException from the service becomes a 500 status with a RespJson built from the
 * exception message, and other exceptions are not caught here.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.ArchService;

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
@RequestMapping("/v1.0/archs")
public class ArchController {
	@Resource
	private ArchService archService;
	
	
	@RequestMapping(method=RequestMethod.GET)
	@ResponseBody
	public RespJson listArch(@RequestParam Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			
	        // A search key is added only when its query parameter is present, so a missing filter
	        // leaves the key absent. Query parameters other than these three are dropped.
	        if(paramMap.containsKey("serv_type")){
	        	searchParamMap.put("definitionServCode", paramMap.get("serv_type"));
	        }
	        if(paramMap.containsKey("subserv_type")){
	        	searchParamMap.put("definitionSubServName", paramMap.get("subserv_type"));
	        }
	        if(paramMap.containsKey("has_standby")){
	        	searchParamMap.put("hasStandBy", paramMap.get("has_standby"));
	        }
	        
	        respJson = archService.list(searchParamMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
}
