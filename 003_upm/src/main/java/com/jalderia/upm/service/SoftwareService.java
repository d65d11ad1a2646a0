/*
 * Lists every software definition as a DTO holding its id, name and major and minor versions as
 * strings, wrapped in one OK response; any failure is logged and rethrown as an APIException.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.dto.DefinitionSubServSoftwareDto;
import com.jalderia.upm.entity.DefinitionSubServSoftwareEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 软件service
 */
@Service
public class SoftwareService extends BaseService {
	public RespJson list() throws APIException {
		try {
			JSONArray results = new JSONArray();
			// A null filter is passed, so the DAO is asked for the unfiltered list.
			List<DefinitionSubServSoftwareEntity> definitionSubServSoftwares = definitionSubServSoftwareDao.list(null);
			for (DefinitionSubServSoftwareEntity software : definitionSubServSoftwares) {
				DefinitionSubServSoftwareDto softwareDto = new DefinitionSubServSoftwareDto();
				softwareDto.setId(software.getId());
				softwareDto.setName(software.getDefinitionSubServName());
				// Versions are turned into strings with String.valueOf, so a major version of 2
				// becomes "2".
				softwareDto.setMajorVersion(String.valueOf(software.getMajorVersion()));
				softwareDto.setMinorVersion(String.valueOf(software.getMinorVersion()));
				results.add(softwareDto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("软件查询异常", e);
			throw new APIException(new StringBuilder("软件查询异常:").append(e.getMessage()).toString());
		}
	}

}
