/*
 * Reads scale definitions from the database, maps each to a display DTO holding CPU count, memory
 * size, IO weight, sequence and default flag, and returns them in an OK response without calling
 * MGM.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.dto.ScaleDto;
import com.jalderia.upm.entity.DefinitionSubServUnitScaleEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ScaleService extends BaseService {
	
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray retJsonArray = new JSONArray();

			List<DefinitionSubServUnitScaleEntity> scales = definitionSubServUnitScaleDao.list(paramMap);
			// Entities are mapped in the order the DAO returns them, and an empty result gives an
			// empty array with status OK.
			for(DefinitionSubServUnitScaleEntity scale : scales){
				ScaleDto scaleDto = buildShowDto(scale, false);
				retJsonArray.add(scaleDto);
			}
			return RespJsonFactory.buildOK(retJsonArray);
		}catch (Exception e){
			// Any failure is logged and rethrown as an APIException that carries the original
			// message.
			logger.error("规模查询异常", e);
			throw new APIException("架构查询异常:"+e.getMessage());
		}
	}

	private ScaleDto buildShowDto(DefinitionSubServUnitScaleEntity scale, boolean showDetail) {
		ScaleDto scaleDto = new ScaleDto();
		scaleDto.setId(scale.getId());
		scaleDto.setName(scale.getName());
		scaleDto.setSequence(scale.getSequence());
		scaleDto.setCpuNum(scale.getCpuNum());
		scaleDto.setMemSize(scale.getMemSize());
		scaleDto.setIoWeight(scale.getIoWeight());
		scaleDto.setDefaults(scale.getDefaults());
		
		return scaleDto;
	}
}
