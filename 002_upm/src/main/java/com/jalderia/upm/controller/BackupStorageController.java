/*
 * Manages backup storage records under v1.0/backup_storages with list, get, create, update,
 * enable, disable and delete handlers, all delegating to BackupStorageService. Each handler passes
 * its arguments on and sets the HTTP status from the RespJson the service returns. On APIException
 * it answers 500 with the exception message as the body. The class carries Auth with admin, and
 * both create and update alter the request body map before handing it to the service.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.BackupStorageService;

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
@RequestMapping("v1.0/backup_storages")
public class BackupStorageController {
	@Resource
	private BackupStorageService backupStorageService;
	
	
	// Only site is forwarded, as siteId. Other query parameters are dropped, and an empty query
	// gives an empty search map.
	@RequestMapping(method=RequestMethod.GET)
	@ResponseBody
	public RespJson listBackupStorage(@RequestParam Map<String, Object> paramMap, HttpServletResponse response){
		RespJson respJson = null;
		try{
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
	        if(paramMap.containsKey("site")){
	        	searchParamMap.put("siteId", paramMap.get("site"));
	        }
	        
	        respJson = backupStorageService.list(searchParamMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	// The path segment is passed unchanged as the storage id. How an unknown id is handled is
	// decided by the service and shows up through the returned status.
	@RequestMapping(value="/{backup_storage}", method=RequestMethod.GET)
	@ResponseBody
	public RespJson getBackupStorage(@PathVariable("backup_storage") String backupStorageId, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = backupStorageService.get(backupStorageId);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		
		return respJson;
	}
	
	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public RespJson saveBackupStorage(@RequestBody Map<String, Object> paramMap, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			// A fixed remark is written into the body before saving and replaces any remark the
			// client supplied, so every storage created through this endpoint carries the same
			// remark text.
			paramMap.put("remark", "自动备份");
	        
	        respJson = backupStorageService.save(paramMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	@RequestMapping(value="/{backup_storage}", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson updateBackupStorage(@PathVariable("backup_storage") String backupStorageId, 
			@RequestBody Map<String, Object> paramMap, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			// The path id is stored under backupStorageId and overrides a body field of that name.
			// For example, PUT /backup_storages/4 with {backupStorageId: 8} updates record 4.
			paramMap.put("backupStorageId", backupStorageId);
	        
	        respJson = backupStorageService.update(paramMap);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	// Enable and disable both call BackupStorageService.enable, passing true here and false in
	// disableBackupStorage.
	@RequestMapping(value="/{backup_storage}/enable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson enableBackupStorage(@PathVariable("backup_storage") String backupStorageId, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
			respJson = backupStorageService.enable(backupStorageId, true);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	@RequestMapping(value="/{backup_storage}/disable", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson disableBackupStorage(@PathVariable("backup_storage") String backupStorageId, 
			HttpServletResponse response){
		RespJson respJson = null;
		try{
			
			respJson = backupStorageService.enable(backupStorageId, false);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
	
	
	// Delete needs only the path id; unlike the backup file endpoint, it requires no site
	// parameter.
	@RequestMapping(value="/{backup_storage}", method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeBackupStorage(@PathVariable("backup_storage") String backupStorageId, HttpServletResponse response){
		RespJson respJson = null;
		try{
			
	        respJson = backupStorageService.remove(backupStorageId);
	        
	        response.setStatus(respJson.getStatus());
	        
		}catch(APIException e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		
		return respJson;
	}
}
