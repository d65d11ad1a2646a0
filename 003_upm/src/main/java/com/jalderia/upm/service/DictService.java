/*
 * Lists, looks up, creates, updates and deletes dictionary items, reading from dictTypeCache and
 * writing through its saveDict, updateDict and removeDict calls. Writes run a dictCheck first and
 * return the check's status and message on failure, then log the operation on success. Every
 * exception is wrapped into APIException, which is the rollback trigger of the transactional
 * writes.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.DictCheck;
import com.jalderia.upm.dto.DictDto;
import com.jalderia.upm.entity.DictEntity;
import com.jalderia.upm.entity.DictTypeEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DictService extends BaseService{
	
	@Resource
	private DictCheck dictCheck;

	/**
	 * Takes the first cached type whose code equals dictTypeCode and maps its items in list order.
	 * An unknown type code gives an OK response with an empty array rather than an error.
	 */
	public RespJson list(String dictTypeCode)throws APIException{
		try {
			JSONArray results = new JSONArray();
			List<DictTypeEntity> dictTypes = dictTypeCache.listDictTypeFromCache();
			for(DictTypeEntity dictType:dictTypes){
				if(dictType.getCode().equals(dictTypeCode)){
					List<DictEntity> dicts = dictType.getDicts();
					for(DictEntity dict:dicts){
						DictDto dto = new DictDto();
						dto.setCode(dict.getCode());
						dto.setName(dict.getName());
						dto.setSequence(dict.getSequence());
						results.add(dto);
					}
					break;
				}
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("字典类型项查询异常",e);
			throw new APIException("字典类型项查询异常:"+e.getMessage());
		}
	}

	/**
	 * Missing items return status 410 instead of throwing.
	 */
	public RespJson get(String dictTypeCode,String code)throws APIException{
		try {
			DictEntity dict = dictTypeCache.getDictFromCache(dictTypeCode, code);
			if(dict == null){
				logger.warn("该字典类型项不存在");
				return RespJsonFactory.build(410, "该字典类型项不存在");
			}
			DictDto dto = new DictDto();
			dto.setCode(dict.getCode());
			dto.setName(dict.getName());
			dto.setSequence(dict.getSequence());
			return RespJsonFactory.buildOK(dto);
		} catch (Exception e) {
			logger.error("字典类型项查询异常",e);
			throw new APIException("字典类型项查询异常:"+e.getMessage());
		}
	}
	
	@Transactional(rollbackFor=APIException.class)
	public RespJson save(Map<String,Object> paramMap)throws APIException{
        String operateAcion = "add";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			CheckResult chkRS = dictCheck.checkSave(paramMap);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(),chkRS.getErrorMsg());
			}
			// Code and name are trimmed but the type code is not. The sequence must arrive as an
			// Integer; any other type throws ClassCastException, which becomes APIException.
			DictEntity dict = new DictEntity();
			dict.setDictTypeCode((String)paramMap.get("dictTypeCode"));
			dict.setCode(StringUtils.trim(((String)paramMap.get("code"))));
			dict.setName(StringUtils.trim((String)paramMap.get("name")));
			dict.setSequence((Integer)paramMap.get("sequence"));
			dictTypeCache.saveDict(dict);
            saveOperateLog("dict",operateAcion,dict.getCode(),dict.getName());
			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error("字典类型项"+operateAcionText+"异常",e);
			throw new APIException("字典类型项"+operateAcionText+"异常"+e.getMessage());
		}
	}
	
	@Transactional(rollbackFor=APIException.class)
	public RespJson update(Map<String,Object> paramMap)throws APIException{
		String operateAcion = "update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			CheckResult chkRS = dictCheck.checkUpdate(paramMap);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(),chkRS.getErrorMsg());
			}
			// Builds the entity exactly as save does, so the same trimming and Integer cast apply.
			DictEntity dict = new DictEntity();
			dict.setDictTypeCode((String)paramMap.get("dictTypeCode"));
			dict.setCode(StringUtils.trim(((String)paramMap.get("code"))));
			dict.setName(StringUtils.trim((String)paramMap.get("name")));
			dict.setSequence((Integer)paramMap.get("sequence"));
			dictTypeCache.updateDict(dict);
            saveOperateLog("dict",operateAcion,dict.getCode(),dict.getName());
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("字典类型项"+operateAcionText+"异常",e);
			throw new APIException("字典类型项"+operateAcionText+"异常"+e.getMessage());
		}
	}
	
	@Transactional(rollbackFor=APIException.class)
	public RespJson remove(String dictTypeCode,String dictCode)throws APIException{
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action",operateAcion);
		try {
			// Unlike get, this reads the item from dictDao rather than the cache, and passes the
			// result, possibly null, straight to checkRemove.
			DictEntity dict = dictDao.getByDictTypeCodeAndDictCode(dictTypeCode,dictCode);
			CheckResult chkRS = dictCheck.checkRemove(dict);
			if(chkRS.isError()){
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(),chkRS.getErrorMsg());
			}
			dictTypeCache.removeDict(dict);
            saveOperateLog("dict",operateAcion,dict.getCode(),dict.getName());
			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error("字典类型项"+operateAcionText+"异常",e);
			throw new APIException("字典类型项"+operateAcionText+"异常"+e.getMessage());
		}
	}
}
