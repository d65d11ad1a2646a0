/*
 * Lists entries of definitionSubServArchDao filtered by the caller's parameters and returns them
 * as ArchDto objects inside a JSON array in an OK response. list hands each entity to
 * buildShowDto, which copies fields one to one with nothing derived; any failure is logged and
 * rethrown as APIException with the original message appended.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.dto.ArchDto;
import com.jalderia.upm.entity.DefinitionSubServArchEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ArchService  extends BaseService {
	
	/************************************** 公开 ******************************************/
	
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		// The DAO and logger come from BaseService; a query with no matches still returns OK with
		// an empty array.
		try {
			JSONArray retJsonArray = new JSONArray();
			
			List<DefinitionSubServArchEntity> archs = definitionSubServArchDao.list(paramMap);
			for (DefinitionSubServArchEntity arch : archs) {
				ArchDto archDto = buildShowDto(arch, false);	
				retJsonArray.add(archDto);
			}

			return RespJsonFactory.buildOK(retJsonArray);
		} catch(Exception e) {
			logger.error("架构查询异常", e);
			throw new APIException("架构查询异常:" + e.getMessage());
		}
	}
	
	/************************************** 私有 ******************************************/

	private ArchDto buildShowDto(DefinitionSubServArchEntity arch, boolean showDetail) {
		ArchDto archDto = new ArchDto();
		archDto.setId(arch.getId());
		archDto.setName(arch.getName());
		archDto.setCode(arch.getCode());
		archDto.setType(arch.getType());
		archDto.setUnitNum(arch.getUnitNum());
		archDto.setSequence(arch.getSequence());
		archDto.setHighAvailability(arch.getHighAvailability());
		archDto.setConsistency(arch.getConsistency());
		archDto.setCapability(arch.getCapability());
		archDto.setDefaults(arch.getDefaults());
		archDto.setHasStandBy(arch.getHasStandBy());
		return archDto;
	}
}
