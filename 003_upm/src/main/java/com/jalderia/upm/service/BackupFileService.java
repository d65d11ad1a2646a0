/*
 * Lists and deletes backup files held by a site's MGM interface, and turns MGM's JSON records into
 * BackupFileDto objects. list picks one scope from the request and resolves it through the DAOs to
 * a site id and MGM service ids. It collects the raw arrays from listBackupFileInfoFromMGM and
 * maps each record through buildShowDto. remove sends an HTTP DELETE to the same backupfiles
 * endpoint, and both paths rethrow any failure as an APIException.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dto.BackupFileDto;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BackupFileService extends BaseService {
	
	/**
	 * Only one scope is used, checked in the order subServId, servId, siteId; if none of these
	 * keys is present, no request is sent and an OK response with an empty array comes back.
	 */
	public RespJson list(Map<String,Object> paramMap) throws APIException{		
		
		try{
			
			JSONArray retJsonArray=new JSONArray();
			
			JSONArray mgmBackupFiles=new JSONArray();
			
			Map<String, Object> mgmSearchMap=new HashMap<String, Object>();
			
			if(paramMap.containsKey("subServId")){
			
				String subServId=(String)paramMap.get("subServId");
				
				SubServEntity subServ=subServDao.get(subServId);

				if(subServ==null){
					return RespJsonFactory.build(410, "该子服务不存在");
				}
				
				mgmSearchMap.put("mgmServId", subServ.getRelateId());
				
				String siteId=subServ.getServ().getOrder().getArea().getSite().getId();			
				
				JSONArray mgmBackupfiles=listBackupFileInfoFromMGM(siteId, mgmSearchMap);
				if(mgmBackupfiles!=null){
					mgmBackupFiles.addAll(mgmBackupfiles);
				}							
			}else if(paramMap.containsKey("servId")){
				
				String servId=(String)paramMap.get("servId");
				ServEntity serv=servDao.getBase(servId);
				if(serv==null){
					return RespJsonFactory.build(410, "该服务不存在");
				}
				
				String siteId=serv.getOrder().getArea().getSite().getId();	

				List<SubServEntity> subServs=serv.getSubServs();
				// Only sub-services whose definition allows backup are queried, one MGM call each
				// against the parent service's site; the shared search map has its mgmServId
				// replaced on each pass, and this branch never sends an owner.
				for(SubServEntity subServ:subServs){
					
					if(subServ.getSubOrder().getDefinitionSubServ().getCanBackup()){
						
						mgmSearchMap.put("mgmServId", subServ.getRelateId());												
											
						JSONArray mgmBackupfiles=listBackupFileInfoFromMGM(siteId, mgmSearchMap);
						if(mgmBackupfiles!=null){
							mgmBackupFiles.addAll(mgmBackupfiles);
						}					
						
					}						
				}							
									
			}else if(paramMap.containsKey("siteId")){
				
				String siteId=(String)paramMap.get("siteId");
				
				// Owner filtering exists only for the site-wide query and goes to MGM as the tag
				// parameter.
				if(paramMap.containsKey("owner")){
					mgmSearchMap.put("owner", paramMap.get("owner"));
				}
				
				JSONArray mgmBackupfiles=listBackupFileInfoFromMGM(siteId, mgmSearchMap);
				if(mgmBackupfiles!=null){
					mgmBackupFiles.addAll(mgmBackupfiles);
				}			
				
			}
			
			for(int i=0;i<mgmBackupFiles.size();i++){
				
				JSONObject mgmBackupFileInfo=mgmBackupFiles.getJSONObject(i);
				
				BackupFileDto backupFileDto=buildShowDto(mgmBackupFileInfo);
				
				retJsonArray.add(backupFileDto);						
			}
			
			return RespJsonFactory.buildOK(retJsonArray);			
			
		}catch(Exception e){
			// This also catches the APIException that listBackupFileInfoFromMGM raises for a
			// non-200 reply, and rethrows it with this prefix.
			logger.error("服务备份文件查询异常", e);
			throw new APIException("服务备份文件查询异常:"+e.getMessage());
		} 		

	}	
	
	/**
	 * Only status 204 counts as success; any other status becomes an APIException, which rolls the
	 * transaction back.
	 */
	@Transactional(rollbackFor=APIException.class)	
	public RespJson remove(String id, String siteId) throws APIException{
		
		String operateAcion="remove";
		String operateAcionText=dictTypeCache.getTextFromCache("operate_action", operateAcion);		
		
		try{
						
			String urlPattern="/{0}/backupfiles?id={1}";
			String url=MessageFormat.format(urlPattern, "v1.0", id);
			
			RespJson httpRespJson=sendHttpDelete(siteId, 
					"interface_type_mgm", 
					url);	
			
			if(httpRespJson.getStatus()!=204){
				throw new APIException(httpRespJson.getMsg());
			}			
			
			return RespJsonFactory.buildNoContent();
			
		}catch(Exception e){
			logger.error("服务备份文件"+operateAcionText+"异常", e);
			throw new APIException("服务备份文件"+operateAcionText+"异常"+e.getMessage());
		}		
	}
	
	/**
	 * Appends key=value& pairs and then trims the leftover separator: with only mgmServId abc,
	 * /v1.0/backupfiles?service=abc& becomes /v1.0/backupfiles?service=abc, and with neither key
	 * the bare ? is cut to leave /v1.0/backupfiles.
	 */
	private JSONArray listBackupFileInfoFromMGM(String siteId, Map<String, Object> paramMap) throws APIException{		

		String urlPattern="/{0}/backupfiles?";
		String url=MessageFormat.format(urlPattern, "v1.0");
		
		if(paramMap.containsKey("mgmServId")){
			url+="service="+paramMap.get("mgmServId")+"&";
		}
		
		if(paramMap.containsKey("owner")){
			url+="tag="+paramMap.get("owner")+"&";
		}
		
		if(url.endsWith("?")){
			url=url.substring(0, url.lastIndexOf("?"));
		}
		if(url.endsWith("&")){
			url=url.substring(0, url.lastIndexOf("&"));
		}
		
		RespJson httpRespJson=sendHttpGet(siteId, 
				"interface_type_mgm", 
				url);	
		
		if(httpRespJson.getStatus()==200){
			return (JSONArray)httpRespJson.getData();
		}else{
			throw new APIException(httpRespJson.getMsg());
		}
		
	}
	
	private BackupFileDto buildShowDto(JSONObject mgmBackupFileInfo){
		
		BackupFileDto dto=new BackupFileDto();
		dto.setId(mgmBackupFileInfo.getString("id"));
		String path=mgmBackupFileInfo.getString("path");
		// The name is the text after the last slash, so /data/bk/a.tar gives a.tar; a path with no
		// slash gives index -1+1=0 and is kept whole.
		dto.setName(path.substring(path.lastIndexOf("/")+1));
		
		String backupType=mgmBackupFileInfo.getString("type");
		// Two-step lookup: the MGM type is first mapped to a definition code, then that code to
		// its backup_type display text.
		String backupTypeDictCode=definitionCache.getDefinitionCodeFromCache("backup_type", backupType);
		dto.setBackupType(dictTypeCache.getTextFromCache("backup_type", backupTypeDictCode));
		
		dto.setSize(mgmBackupFileInfo.getLong("size"));
		
		Date createdAt=DateUtils.parseGoDate(mgmBackupFileInfo.getString("created_at"));
		dto.setCreateDateTime(DateUtils.dateTimeToString(createdAt));
		
		Date finishedAt=DateUtils.parseGoDate(mgmBackupFileInfo.getString("finished_at"));
		// Duration in milliseconds: a start at 10:00:00 and a finish at 10:05:00 give 300000.
		dto.setUptime(finishedAt.getTime()-createdAt.getTime());
		
		Date retention=DateUtils.parseGoDate(mgmBackupFileInfo.getString("retention"));
		dto.setExpire(DateUtils.dateTimeToString(retention));
		
		dto.setOwner(mgmBackupFileInfo.getString("tag"));
		dto.setRemark(mgmBackupFileInfo.getString("remark"));
		
		return dto;
	}	
}
