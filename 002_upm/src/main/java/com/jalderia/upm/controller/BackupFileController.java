/*
 * Lists and deletes backup files under /v1.0/backupfiles through BackupFileService. Listing maps
 * the optional serv, subserv and site query parameters to servId, subServId and siteId. Deletion
 * takes the file id from the path and a mandatory site query parameter. Both handlers copy the
 * service's RespJson status to the response and turn an APIException into a 500 with its message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.BackupFileService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0/backupfiles")
public class BackupFileController {
	@Resource
	private BackupFileService backupService;
	
	
	@RequestMapping(method=RequestMethod.GET)
	@ResponseBody
	public RespJson listBackupFile(@RequestParam Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			
			// Filters are added only when present. For example, ?site=3 yields {siteId=3}, and an
			// empty query yields an empty search map.
			if(paramMap.containsKey("serv")){
	        	searchParamMap.put("servId", paramMap.get("serv"));
	        }
			
			if(paramMap.containsKey("subserv")){
	        	searchParamMap.put("subServId", paramMap.get("subserv"));
	        }
			
	        if(paramMap.containsKey("site")){
	        	searchParamMap.put("siteId", paramMap.get("site"));
	        }
	        
	        respJson = backupService.list(searchParamMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	/**
	 * Because site is required=true, Spring rejects a delete without it before this method runs.
	 * The service receives both the file id and the site id.
	 */
	@RequestMapping(value="/{backup_file}", method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeBackupFile(@PathVariable("backup_file") String backupFileId, 
			@RequestParam(value="site", required=true) String siteId, HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = backupService.remove(backupFileId, siteId);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
}
