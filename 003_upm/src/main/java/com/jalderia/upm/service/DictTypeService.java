/*
 * Lists cached dictionary types as code and name pairs, filtered by optional code and name
 * parameters.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.dto.DictTypeDto;
import com.jalderia.upm.entity.DictTypeEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DictTypeService extends BaseService{

	public RespJson list(Map<String,Object> paramMap)throws APIException{
		try {
			JSONArray results = new JSONArray();
			List<DictTypeEntity> dictTypes = match(dictTypeCache.listDictTypeFromCache(),paramMap);
			for(DictTypeEntity dictType:dictTypes){
				DictTypeDto dto = new DictTypeDto();
				dto.setCode(dictType.getCode());
				dto.setName(dictType.getName());
				results.add(dto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("字典类型查询异常",e);
			throw new APIException("字典类型查询异常:"+e.getMessage());
		}
	}
	
	/**
	 * A type is kept only if it passes both filters: a non-blank code must equal the type's code
	 * exactly, and a non-blank name must be a substring of the type's name. Blank or absent
	 * filters match everything; for example, name 'set' keeps a type named 'character set'
	 * whatever its code.
	 */
	private List<DictTypeEntity> match(List<DictTypeEntity> dictTypes,Map<String,Object> paramMap){
		List<DictTypeEntity> list = new ArrayList<>();
		for(DictTypeEntity dictType:dictTypes){
			String code = (String)paramMap.get("code");
			String name = (String)paramMap.get("name");
			if((StringUtils.isNotBlank(code) && !dictType.getCode().equals(code)) 
					|| (StringUtils.isNotBlank(name) && !dictType.getName().contains(name))){
				continue;
			}
			list.add(dictType);
		}
		return list;
	}
}
