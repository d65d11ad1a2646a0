/*
 * Lists dictionary types under /v1.0/dict_types by building a search map from the query parameters
 * and returning DictTypeService's RespJson, with its status copied to the HTTP response. An
 * APIException becomes a 500 carrying its message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.DictTypeService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Auth("admin")
@Controller
@RequestMapping("/v1.0/dict_types")
public class DictTypeController {

	@Resource
	private DictTypeService dictTypeService;

	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listDictType(@RequestParam Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			// Both keys are always put, and each holds null when its parameter is absent; for
			// example ?code=a gives {code=a, name=null}. Any other query parameter is dropped.
			searchParamMap.put("code", paramMap.get("code"));
			searchParamMap.put("name", paramMap.get("name"));
			respJson = dictTypeService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
}
