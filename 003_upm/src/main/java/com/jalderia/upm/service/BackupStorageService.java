/*
 * Manages NFS backup storage records through backupStorageDao: listing, fetching, creating,
 * updating, enabling or disabling, and removing them. Each write is first validated by
 * BackupStorageCheck and then recorded by saveOperateLog. buildShowDto builds the display objects
 * and asks the site's MGM interface for each storage's total and free space, so every listed or
 * fetched record costs one remote call. Writes run in transactions that roll back on APIException,
 * and every public method wraps any failure in one, so an MGM error during save also undoes the
 * insert.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.BackupStorageCheck;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.dto.BackupStorageDto;
import com.jalderia.upm.entity.BackupStorageEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BackupStorageService extends BaseService {
	
	/**
	 * Supplies the validation rules for each write; a failed CheckResult gives both the status
	 * code and the message returned to the caller.
	 */
	@Resource
	private BackupStorageCheck backupStorageCheck;	

	/**
	 * paramMap goes to the DAO unchanged as the filter. Because buildShowDto queries MGM for each
	 * row, N storages cost N remote calls, and one failing call fails the whole list.
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		
		try{
		
			JSONArray results=new JSONArray();
			
			List<BackupStorageEntity> backupStorages=backupStorageDao.list(paramMap);	
			
			for(BackupStorageEntity backupStorage:backupStorages){
				
				BackupStorageDto backupStorageDto=buildShowDto(backupStorage, false);
				
				results.add(backupStorageDto);
			}
				
			return RespJsonFactory.buildOK(results);
			
		}catch(Exception e){
			logger.error("备份存储查询异常", e);
			throw new APIException("备份存储查询异常:"+e.getMessage());
		}	
	}
	

	public RespJson get(String backupStorageId) throws APIException {

		try{
			
			BackupStorageEntity backupStorage=backupStorageDao.get(backupStorageId);
			// A missing id gives a 410 response rather than an exception.
			if (backupStorage == null) {
				logger.warn("该备份存储不存在");
				return RespJsonFactory.build(410, "该备份存储不存在");
			}
			
			BackupStorageDto backupStorageDto=buildShowDto(backupStorage, true);
			
			return RespJsonFactory.buildOK(backupStorageDto);
			
		}catch(Exception e){
			logger.error("备份存储获取异常", e);
			throw new APIException("备份存储获取异常:"+e.getMessage());
		}		
	}	
	
	@Transactional(rollbackFor=APIException.class)	
	public RespJson save(Map<String, Object> paramMap) throws APIException{
		String operateAcion="add";
		String operateAcionText=dictTypeCache.getTextFromCache("operate_action", operateAcion);
		
		try{
		
			// Validation failures are returned as a response, not thrown, so they neither reach
			// the catch block nor trigger a rollback.
			CheckResult chkRS=backupStorageCheck.checkSave(paramMap);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());					
			}			
			
			BackupStorageEntity backupStorage=buildBackupStorage(paramMap);		
			
			// The row is saved before the space query below; if that query throws, the
			// APIException raised in the catch block rolls this insert back.
			backupStorageDao.save(backupStorage);
			
			// Query the NFS space so an unreachable storage fails the save
			Map<String, Object> nfsParamMap=new HashMap<String, Object>();
			nfsParamMap.put("nfs_ip", backupStorage.getIp());
			nfsParamMap.put("nfs_dir", backupStorage.getDir());
			nfsParamMap.put("nfs_mount_dir", backupStorage.getMountDir());
			nfsParamMap.put("nfs_mount_opts", backupStorage.getMountOpts());
			String siteId=backupStorage.getSite().getId();
			getNfsBackupSpaceInfoFromMGM(siteId, nfsParamMap);			

			// Unlike the other writes, this log entry also records the creation time.
			saveOperateLog("backup_storage", 
					operateAcion, backupStorage.getId(), 
					backupStorage.getName(), backupStorage.getCreateDateTime());	
			
			return RespJsonFactory.buildCreated();			
			
		}catch(Exception e){
			logger.error("备份存储"+operateAcionText+"异常", e);
			throw new APIException("备份存储"+operateAcionText+"异常"+e.getMessage());
		}		
	}		
	
	@Transactional(rollbackFor=APIException.class)	
	public RespJson update(Map<String, Object> paramMap) throws APIException{
		
		String operateAcion="update";
		String operateAcionText=dictTypeCache.getTextFromCache("operate_action", operateAcion);
		
		try{
			
			CheckResult chkRS=backupStorageCheck.checkUpdate(paramMap);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());					
			}				
			
			// Only name and description can change; the stored entity is reloaded and those values
			// overwrite it.
			BackupStorageEntity backupStorage=buildBackupStorageToUpdate(paramMap);
			backupStorageDao.update(backupStorage);
			saveOperateLog("backup_storage", 
					operateAcion, 
					backupStorage.getId(), 
					backupStorage.getName());
			return RespJsonFactory.buildOK();
			
		}catch(Exception e){
			logger.error("备份存储"+operateAcionText+"异常", e);
			throw new APIException("备份存储"+operateAcionText+"异常"+e.getMessage());
		}
	}	
	
	@Transactional(rollbackFor=APIException.class)	
	public RespJson enable(String id, boolean enable) throws APIException{
		// The action code serves both as the operation-log action and as the key for its display
		// text, so enable true logs enable and false logs disable.
		String operateAcion="disable";
		if(enable){
			operateAcion="enable";
		}
		String operateAcionText=dictTypeCache.getTextFromCache("operate_action", operateAcion);	
		
		try{
			
			// The loaded entity, which may be null, is passed straight to the check for the chosen
			// direction.
			BackupStorageEntity backupStorage=backupStorageDao.get(id);
			
			
			CheckResult chkRS=null;
			if(enable){
				chkRS=backupStorageCheck.checkEnable(backupStorage);
			}else{
				chkRS=backupStorageCheck.checkDisable(backupStorage);
			}			
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());					
			}				
			
			// Only the enabled flag is persisted, through updateEnabled rather than a full update.
			backupStorage.setEnabled(enable);
			backupStorageDao.updateEnabled(backupStorage);
			
			saveOperateLog("backup_storage", 
					operateAcion, backupStorage.getId(), backupStorage.getName());
			
			return RespJsonFactory.buildOK();
			
		}catch(Exception e){
			logger.error("备份存储"+operateAcionText+"异常", e);
			throw new APIException("备份存储"+operateAcionText+"异常"+e.getMessage());
		}		
	}	
	
	@Transactional(rollbackFor=APIException.class)	
	public RespJson remove(String id) throws APIException{
		
		String operateAcion="remove";
		String operateAcionText=dictTypeCache.getTextFromCache("operate_action", operateAcion);		
		
		try{
			
			// Loaded before deletion so the check can inspect it and the log can still read its id
			// and name after the row is removed.
			BackupStorageEntity backupStorage=backupStorageDao.get(id);
			
			CheckResult chkRS=backupStorageCheck.checkRemove(backupStorage);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());					
			}				
			
			backupStorageDao.remove(id);
			
			
			saveOperateLog("backup_storage", 
					operateAcion, backupStorage.getId(), backupStorage.getName());
			
			return RespJsonFactory.buildNoContent();
			
		}catch(Exception e){
			logger.error("备份存储"+operateAcionText+"异常", e);
			throw new APIException("备份存储"+operateAcionText+"异常"+e.getMessage());
		}		
	}		
	
	/**
	 * Fills the pattern's placeholders {1} to {4} from the map in order; for example, ip h1 and
	 * dir /exports give a path beginning /v1.0/nfs_backups/space?nfs_ip=h1&nfs_dir=/exports.
	 * Status 200 returns the reply data as an object, and any other status throws with the reply
	 * message.
	 */
	private JSONObject getNfsBackupSpaceInfoFromMGM(String siteId, Map<String, Object> paramMap) throws APIException{		

		String urlPattern="/{0}/nfs_backups/space?nfs_ip={1}&nfs_dir={2}&nfs_mount_dir={3}&&nfs_mount_opts={4}";
		String url=MessageFormat.format(urlPattern, 
				"v1.0",
				paramMap.get("nfs_ip"),
				paramMap.get("nfs_dir"),
				paramMap.get("nfs_mount_dir"),
				paramMap.get("nfs_mount_opts"));
		
		RespJson httpRespJson=sendHttpGet(siteId, 
				"interface_type_mgm", 
				url);	
		
		if(httpRespJson.getStatus()==200){
			return (JSONObject)httpRespJson.getData();
		}else{
			throw new APIException(httpRespJson.getMsg());
		}
		
	}	
	
	/**
	 * Copies the entity's fields, adds dictionary texts for type and enabled state, then queries
	 * MGM with the storage's own NFS settings; fastjson's getLongValue yields 0 when total_space
	 * or free_space is missing.
	 */
	private BackupStorageDto buildShowDto(BackupStorageEntity backupStorage, boolean showDetail) throws APIException{
		
		BackupStorageDto backupStorageDto=new BackupStorageDto();
		
		SiteEntity site=backupStorage.getSite();
		backupStorageDto.setSiteId(site.getId());
		backupStorageDto.setSiteName(site.getName());	
		
		backupStorageDto.setId(backupStorage.getId());
		backupStorageDto.setName(backupStorage.getName());
		backupStorageDto.setType(backupStorage.getType());
		backupStorageDto.setTypeText(dictTypeCache.getTextFromCache("backup_storage_type", backupStorage.getType()));
		backupStorageDto.setEnabled(backupStorage.getEnabled());
		// The boolean becomes the string true or false to key the status_enabled dictionary.
		backupStorageDto.setEnabledText(dictTypeCache.getTextFromCache("status_enabled", String.valueOf(backupStorage.getEnabled())));
		backupStorageDto.setIp(backupStorage.getIp());
		backupStorageDto.setDir(backupStorage.getDir());
		backupStorageDto.setMountDir(backupStorage.getMountDir());
		backupStorageDto.setMountOpts(backupStorage.getMountOpts());
		backupStorageDto.setDescription(backupStorage.getDescription());
		
		String createDateTime=DateUtils.dateTimeToString(backupStorage.getCreateDateTime());
		backupStorageDto.setCreateDateTime(createDateTime);	
		String createLoginUserName=backupStorage.getCreateUserLoginName();
		backupStorageDto.setCreateLoginUserName(createLoginUserName);	
		
		Map<String, Object> paramMap=new HashMap<String, Object>();
		paramMap.put("nfs_ip", backupStorage.getIp());
		paramMap.put("nfs_dir", backupStorage.getDir());
		paramMap.put("nfs_mount_dir", backupStorage.getMountDir());
		paramMap.put("nfs_mount_opts", backupStorage.getMountOpts());
		String siteId=backupStorage.getSite().getId();
		JSONObject nfsBackupSpaceInfo=getNfsBackupSpaceInfoFromMGM(siteId, paramMap);
		if(nfsBackupSpaceInfo!=null){
			backupStorageDto.setTotalSpace(nfsBackupSpaceInfo.getLongValue("total_space"));
			backupStorageDto.setFreeSpace(nfsBackupSpaceInfo.getLongValue("free_space"));	
		}		
		
		return backupStorageDto;
	}	
		
	/**
	 * Builds a new entity: a fresh unique id, text fields trimmed except type, which is stored as
	 * sent, enabled set to true, creation time from systemDao and creator set to the current
	 * user's username.
	 */
	private BackupStorageEntity buildBackupStorage(Map<String, Object> paramMap){
		
		BackupStorageEntity backupStorage=new BackupStorageEntity();
		
		backupStorage.setId(PrimaryKeyUtils.uniqueId());
		
		backupStorage.setName(StringUtils.trim((String)paramMap.get("name")));		
		backupStorage.setType((String)paramMap.get("type"));
		backupStorage.setIp(StringUtils.trim((String)paramMap.get("ip")));
		backupStorage.setDir(StringUtils.trim((String)paramMap.get("dir")));
		backupStorage.setMountDir(StringUtils.trim((String)paramMap.get("mountDir")));
		backupStorage.setMountOpts(StringUtils.trim((String)paramMap.get("mountOpts")));
		// Description is optional and stays unset when the key is absent.
		if(paramMap.containsKey("description")){
			backupStorage.setDescription(StringUtils.trim((String)paramMap.get("description")));	
		}		
		
		backupStorage.setEnabled(true);
		
		backupStorage.setCreateDateTime(systemDao.getCurrentDateTime());
		UserEntity user=getUser();
		String username=user.getUsername();
		backupStorage.setCreateUserLoginName(username);		
		
		// The site is referenced by id alone, taken from the request's site key.
		SiteEntity site=new SiteEntity();
		site.setId((String)paramMap.get("site"));
		backupStorage.setSite(site);
			
		return backupStorage;
	}
	
	/**
	 * Starts from the stored entity, so fields that are not supplied keep their current values;
	 * this path never changes ip, directories or mount options.
	 */
	private BackupStorageEntity buildBackupStorageToUpdate(Map<String, Object> paramMap){
		
		BackupStorageEntity backupStorage=backupStorageDao.get((String)paramMap.get("backupStorageId"));
		
		if(paramMap.containsKey("name")){
			backupStorage.setName(StringUtils.trim((String)paramMap.get("name")));
		}
		
		if(paramMap.containsKey("description")){
			backupStorage.setDescription(StringUtils.trim((String)paramMap.get("description")));	
		}
		
		return backupStorage;
	}	
}
