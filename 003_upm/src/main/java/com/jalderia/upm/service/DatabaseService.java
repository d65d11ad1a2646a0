/*
 * Lists, inspects, creates, alters and drops databases in a service by sending script commands to
 * the master unit of each rds sub-service through executeMgmExec. Each public method loads the
 * service and maps each sub-service relate id to its master unit name with
 * getMasterUnitRelateName. It then builds a JSON command with buildParamForExec for each
 * qualifying rds sub-service. Reads parse the script's line-and-comma text output into DTOs.
 * Writes send the same command to every rds sub-service and then record an operate log. Every
 * exception is logged and rethrown as APIException, which is also the rollback trigger of the
 * transactional writes.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.DatabaseCheck;
import com.jalderia.upm.dto.DatabaseDto;
import com.jalderia.upm.dto.TableDto;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DatabaseService extends BaseService {
	
	/**
	 * Validates the parameters for save and update, and the loaded service for remove; an error
	 * result goes back to the caller as a status and message instead of an exception.
	 */
	@Resource
	private DatabaseCheck databaseCheck;
	
	/**
	 * The service must exist (else 410) and contain an rds sub-service (else 400), and existMaster
	 * must accept the master map; otherwise an APIException is thrown, which the catch below wraps
	 * again with its own prefix.
	 */
	public RespJson list(String servId)throws APIException{
		try {
			JSONArray results = new JSONArray();
			ServEntity serv = servDao.getBase(servId);
			if(serv == null){
				logger.warn("该服务不存在");
				return RespJsonFactory.build(410,"该服务不存在");
			}
			List<SubServEntity> subServs = serv.getSubServs();
			boolean canSave = false;
			for(SubServEntity subServ:subServs){
				if("rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())){
					canSave = true;
					break;
				}
			}
			if(!canSave){
				logger.warn("该类型服务无数据库");
				return RespJsonFactory.build(400,"该类型服务无数据库");
			}
			Map<String,String> masterMap = getMasterUnitRelateName(serv);
			boolean existMasterUnit = existMaster(masterMap);
			if(!existMasterUnit){
				throw new APIException("获取不到主单元");
			}
			String siteId = serv.getOrder().getArea().getSite().getId();
			// Only the first rds sub-service with a non-blank master unit name is queried, because
			// the break ends the loop after it whether or not it printed anything; with shards A
			// and B, only the databases of A are listed.
			for(SubServEntity subServ:subServs){
				if(!"rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())){
					continue;
				}
				String unitRelateName = masterMap.get(subServ.getRelateId());
				if(!StringUtils.isNotBlank(unitRelateName)){
					continue;
				}
				String param = buildParamForExec("list",unitRelateName);
				String databaseInfo = executeMgmExec(siteId,subServ.getRelateId(),param);
				if(StringUtils.isNotBlank(databaseInfo)){
					// Each output line is name,characterSet; for example, 'orders,utf8' gives name
					// orders, character set utf8, and that set's display text from the
					// character_set dictionary. Blank lines are skipped, and a line without a
					// comma throws ArrayIndexOutOfBoundsException, which is wrapped into
					// APIException.
					String[] databaseArr = databaseInfo.split("\\n");
					for(int i = 0;i < databaseArr.length;i++){
						if(StringUtils.isNotBlank(databaseArr[i]))	{
							String[] arr = databaseArr[i].split(",");
							DatabaseDto databaseDto = new DatabaseDto();
							databaseDto.setName(arr[0]);
							databaseDto.setCharacterSet(arr[1]);
							databaseDto.setCharacterSetText(dictTypeCache.getTextFromCache("character_set",arr[1]));
							results.add(databaseDto);
						}
					}
				}
				break;
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("数据库查询异常",e);
			throw new APIException("数据库查询异常:"+e.getMessage());
		}
	}
	
	/**
	 * Unlike list, this gathers tables from every rds sub-service that has a master unit name. The
	 * DTO is named from the argument, so when no output comes back the response is still OK, with
	 * an empty table list.
	 */
	public RespJson get(String servId,String dbName)throws APIException{
		try {
			ServEntity serv = servDao.getBase(servId);
			if(serv == null){
				logger.warn("该服务不存在");
				return RespJsonFactory.build(410,"该服务不存在");
			}
			List<SubServEntity> subServs = serv.getSubServs();
			boolean canSave = false;
			for(SubServEntity subServ:subServs){
				if("rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())){
					canSave = true;
					break;
				}
			}
			if(!canSave){
				logger.warn("该类型服务无数据库");
				return RespJsonFactory.build(400,"该类型服务无数据库");
			}
			Map<String,String> masterMap = getMasterUnitRelateName(serv);
			boolean existMasterUnit = existMaster(masterMap);
			if(!existMasterUnit){
				throw new APIException("获取不到主单元");
			}
			DatabaseDto databases = new DatabaseDto();
			databases.setName(dbName);
			List<TableDto> tables = new ArrayList<>();
			databases.setTables(tables);
			// De-duplicates tables by name across sub-services: if two shards both report table
			// t1, only the first report and its size are kept, and the sizes are not summed.
			List<String> tableNames = new ArrayList<>();
			String siteId = serv.getOrder().getArea().getSite().getId();
			for(SubServEntity subServ:subServs){
				if("rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())){
					String unitRelateName = masterMap.get(subServ.getRelateId());
					if(!StringUtils.isNotBlank(unitRelateName)){
						continue;
					}
					String param = buildParamForExec("list_tab",unitRelateName,dbName);
					String tableInfo = executeMgmExec(siteId,subServ.getRelateId(),param);
					if(StringUtils.isNotBlank(tableInfo)){
						// Each line needs at least three comma-separated fields, with the table
						// name second and the size third; for example, 'orders,t1,16384' adds t1
						// with size 16384. A non-numeric size or a short line throws, and the
						// catch wraps the exception into APIException.
						String[] tableArr = tableInfo.split("\\n");
						for(int i = 0;i < tableArr.length;i++){
							if(StringUtils.isNotBlank(tableArr[i]))	{
								String[] arr = tableArr[i].split(",");
								String tableName = arr[1];
								String tableSize = arr[2];
								if(!tableNames.contains(tableName)){
									tableNames.add(tableName);
									TableDto table = new TableDto();
									table.setName(tableName);
									table.setSize(Long.parseLong(tableSize));
									tables.add(table);
								}
							}
						}
					}
				}
			}
			return RespJsonFactory.buildOK(databases);
		} catch (Exception e) {
			logger.error("获取数据库异常",e);
			throw new APIException("获取数据库异常:"+e.getMessage());
		}
	}

	/**
	 * A failed check returns a response without throwing, so nothing rolls back in that case. Any
	 * later failure becomes an APIException, matching rollbackFor, but this method sends no
	 * command to undo script calls already made on earlier sub-services.
	 */
	@Transactional(rollbackFor=APIException.class)
	public RespJson save(Map<String,Object> paramMap)throws APIException{
		String operateAcion = "add";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			CheckResult chkRS = databaseCheck.checkSave(paramMap);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(),chkRS.getErrorMsg());
			}
			// Unlike list and get, no null check follows this lookup.
			String servId = (String)paramMap.get("servId");
			ServEntity serv = servDao.getBase(servId);
			Map<String,String> masterMap = getMasterUnitRelateName(serv);
			// Writes need a master unit for every entry, which is stricter than list and get,
			// which skip blank ones. The check finishes before any command is sent, so no shard is
			// changed when another one lacks a master.
			for(Map.Entry<String, String> entry:masterMap.entrySet()){
				if(StringUtils.isBlank(entry.getValue())){//存在分片没有主单元
					throw new APIException("存在分片没有主单元");
				}
			}
			String siteId = serv.getOrder().getArea().getSite().getId();
			List<SubServEntity> subServs = serv.getSubServs();
			for(SubServEntity subServ:subServs){
				if("rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())){
					// Arguments are positional: action, name, character set. A blank name drops
					// out and moves the character set into the name slot.
					String param = buildParamForExec("add",masterMap.get(subServ.getRelateId()),(String)paramMap.get("name"),(String)paramMap.get("characterSet"));
					executeMgmExec(siteId,subServ.getRelateId(),param);
				}
			}
			saveOperateLog("database",operateAcion,(String)paramMap.get("name"),(String)paramMap.get("name"));
			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error("数据库"+operateAcionText+"异常",e);
			throw new APIException("数据库"+operateAcionText+"异常"+e.getMessage());
		}
	}
	
	/**
	 * Same flow as save, but it sends the update action and answers with buildOK instead of
	 * buildCreated.
	 */
	@Transactional(rollbackFor=APIException.class)
	public RespJson update(Map<String,Object> paramMap)throws APIException{
		String operateAcion = "update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			CheckResult chkRS = databaseCheck.checkUpdate(paramMap);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(),chkRS.getErrorMsg());
			}
			String servId = (String)paramMap.get("servId");
			ServEntity serv = servDao.getBase(servId);
			Map<String,String> masterMap = getMasterUnitRelateName(serv);
			for(Map.Entry<String, String> entry:masterMap.entrySet()){
				if(StringUtils.isBlank(entry.getValue())){//存在分片没有主单元
					throw new APIException("存在分片没有主单元");
				}
			}
			String siteId = serv.getOrder().getArea().getSite().getId();
			List<SubServEntity> subServs = serv.getSubServs();
			for(SubServEntity subServ:subServs){
				if("rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())){
					String param = buildParamForExec("update",masterMap.get(subServ.getRelateId()),(String)paramMap.get("name"),(String)paramMap.get("characterSet"));
					executeMgmExec(siteId,subServ.getRelateId(),param);
				}
			}
            saveOperateLog("database",operateAcion,(String)paramMap.get("name"),(String)paramMap.get("name"));
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("数据库"+operateAcionText+"异常",e);
			throw new APIException("数据库"+operateAcionText+"异常"+e.getMessage());
		}
	}
	
	/**
	 * Here the check receives the loaded service, which may be null, instead of the parameters,
	 * and each rds sub-service gets the delete action for databaseName.
	 */
	@Transactional(rollbackFor=APIException.class)
	public RespJson remove(String servId,String databaseName)throws APIException{
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			ServEntity serv = servDao.getBase(servId);
			CheckResult chkRS = databaseCheck.checkRemove(serv);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(),chkRS.getErrorMsg());
			}
			Map<String,String> masterMap = getMasterUnitRelateName(serv);
			for(Map.Entry<String, String> entry:masterMap.entrySet()){
				if(StringUtils.isBlank(entry.getValue())){//存在分片没有主单元
					throw new APIException("存在分片没有主单元");
				}
			}
			String siteId = serv.getOrder().getArea().getSite().getId();
			List<SubServEntity> subServs = serv.getSubServs();
			for(SubServEntity subServ:subServs){
				if("rds".equals(subServ.getSubOrder().getDefinitionSubServ().getType())){
					String param = buildParamForExec("delete",masterMap.get(subServ.getRelateId()),databaseName);
					executeMgmExec(siteId,subServ.getRelateId(),param);
				}
			}
            saveOperateLog("database",operateAcion,databaseName,databaseName);
			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error("数据库"+operateAcionText+"异常",e);
			throw new APIException("数据库"+operateAcionText+"异常"+e.getMessage());
		}
	}

	/**
	 * Used for commands that take a database name but no character set, such as list_tab and
	 * delete.
	 */
	private String buildParamForExec(String type,String masterUnitIdOrName,String databaseName){
		return buildParamForExec(type,masterUnitIdOrName,databaseName,null);
	}
	
	private String buildParamForExec(String type,String masterUnitIdOrName){
		return buildParamForExec(type,masterUnitIdOrName,null);
	}
	
	/**
	 * nameOrID targets the master unit, and cmd is the argument vector for the db_mgm.sh script.
	 * For example, ('add','u1','orders','utf8') gives {nameOrID:u1, cmd:[/root/db_mgm.sh, add,
	 * orders, utf8]}. Blank optional arguments are left out rather than sent as empty strings.
	 */
	private String buildParamForExec(String type,String masterUnitIdOrName,String databaseName,String characterSet){
		JSONObject paramJson = new JSONObject();
		paramJson.put("nameOrID",masterUnitIdOrName);
		JSONArray cmdJsonArr = new JSONArray();
		paramJson.put("cmd",cmdJsonArr);
		cmdJsonArr.add("/root/db_mgm.sh");
		cmdJsonArr.add(type);
		if(StringUtils.isNotBlank(databaseName)){
			cmdJsonArr.add(databaseName);
		}
		if(StringUtils.isNotBlank(characterSet)){
			cmdJsonArr.add(characterSet);
		}
		return paramJson.toJSONString();
	}
}
