/*
 * Reads combos, either all combos for a definition service code or one combo by id, and turns each
 * into a ComboDto with its sub-combos and their architecture, scale, storage and network settings.
 * Device type codes are paired with display text from the cached data_dir_type and log_dir_type
 * dictionaries.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.dto.ComboDto;
import com.jalderia.upm.dto.SubComboDto;
import com.jalderia.upm.entity.ComboEntity;
import com.jalderia.upm.entity.DefinitionSubServArchEntity;
import com.jalderia.upm.entity.DefinitionSubServUnitScaleEntity;
import com.jalderia.upm.entity.SubComboEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 套餐业务
 * 
 */
@Service
public class ComboService extends BaseService {
	
	public RespJson list(String definitionServCode) throws APIException {
		try {
			JSONArray retJsonArray = new JSONArray();
			// Every combo for the code is converted; when nothing matches, the result is an empty
			// array with status OK.
			List<ComboEntity> combos = comboDao.listByDfServCode(definitionServCode);
			for (ComboEntity combo : combos) {
				ComboDto comboDto = buildShowDto(combo);
				retJsonArray.add(comboDto);
			}
			return RespJsonFactory.buildOK(retJsonArray);
		} catch (Exception e) {
			logger.error("套餐查询异常", e);
			throw new APIException("套餐查询异常:" + e.getMessage());
		}
	}
	
	public RespJson get(String comboId) throws APIException {
		try {
			ComboEntity combo = comboDao.get(comboId);
			if(combo == null) {
				logger.warn("该套餐不存在");
				// A missing combo is answered with status 410 rather than with an exception.
				return RespJsonFactory.build(410, "该套餐不存在");
			}
			ComboDto comboDto = buildShowDto(combo);
			return RespJsonFactory.buildOK(comboDto);
		} catch (Exception e) {
			logger.error("套餐获取异常", e);
			throw new APIException("套餐获取异常:" + e.getMessage());
		}
	}
	
	private ComboDto buildShowDto(ComboEntity combo) {
		ComboDto comboDto = new ComboDto();
		comboDto.setId(combo.getId());
		comboDto.setName(combo.getName());
		comboDto.setDescription(combo.getDescription());
		
		List<SubComboEntity> subCombos = combo.getSubCombos();
		List<SubComboDto> subComboDtos = new ArrayList<SubComboDto>(subCombos.size());
		// The list is attached before it is filled; the loop adds to this same list object, so the
		// DTO holds every entry.
		comboDto.setSubCombos(subComboDtos);
		for (SubComboEntity subCombo : subCombos) {
			SubComboDto subComboDto = new SubComboDto();
			subComboDtos.add(subComboDto);
			subComboDto.setId(subCombo.getId());
			
			DefinitionSubServArchEntity arch = subCombo.getArch();
			// The sub-service type shown is the name of the definition sub-service that owns the
			// architecture.
			subComboDto.setSubServType(arch.getDefinitionSubServ().getName());
			subComboDto.setArchId(arch.getId());
			subComboDto.setArchName(arch.getName());
			
			DefinitionSubServUnitScaleEntity scale = subCombo.getScale();
			subComboDto.setScaleId(scale.getId());
			subComboDto.setScaleName(scale.getName());
			
			subComboDto.setDataDirDeviceType(subCombo.getDataDirDeviceType());
			// The raw device type code is kept next to its dictionary text, so callers receive
			// both.
			subComboDto.setDataDirDeviceTypeText(dictTypeCache.getTextFromCache("data_dir_type", subCombo.getDataDirDeviceType()));
			subComboDto.setDataDirSize(subCombo.getDataDirSize());
			
			subComboDto.setLogDirDeviceType(subCombo.getLogDirDeviceType());
			subComboDto.setLogDirDeviceTypeText(dictTypeCache.getTextFromCache("log_dir_type", subCombo.getLogDirDeviceType()));
			subComboDto.setLogDirSize(subCombo.getLogDirSize());
			
			subComboDto.setNetworkBandwidth(subCombo.getNetworkBandwidth());
			
			subComboDto.setMixed(subCombo.getMixed());
			subComboDto.setHighAvailable(subCombo.getHighAvailable());
		}
		
		return comboDto;
	}
}
