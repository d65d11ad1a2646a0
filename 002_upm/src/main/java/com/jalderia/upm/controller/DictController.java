/*
 * Manages dictionary entries under /v1.0/dicts, addressing each entry by its dict_type_code query
 * parameter together with its code path segment; creation is the only case that takes everything
 * from the request body. Handlers pass their input to DictService and copy the returned RespJson
 * status onto the HTTP response. An APIException becomes a 500 whose body carries the exception
 * message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.DictService;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Auth("admin")
@Controller
@RequestMapping("/v1.0/dicts")
public class DictController {

	@Resource
	private DictService dictService;

	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listDict(
			@RequestParam(value = "dict_type_code", required = true) String dictTypeCode,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Because dict_type_code is required, Spring rejects a request without it before this
			// method runs, and the list is limited to that one type code.
			respJson = dictService.list(dictTypeCode);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{code}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getDict(
			@RequestParam(value = "dict_type_code", required = true) String dictTypeCode,
			@PathVariable("code") String code, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = dictService.get(dictTypeCode, code);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public RespJson saveDict(@RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The body map is passed through unchanged, so key names and any checks on them are
			// left to the service.
			respJson = dictService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{code}", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateDict(
			@RequestParam(value = "dict_type_code", required = true) String dictTypeCode,
			@PathVariable("code") String code,
			@RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// These values are written after the body is read, so they replace any dictTypeCode or
			// code in the body; for example body {code:x} sent to PUT /y?dict_type_code=t reaches
			// the service with code=y and dictTypeCode=t.
			paramMap.put("dictTypeCode", dictTypeCode);
			paramMap.put("code", code);
			respJson = dictService.update(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{code}", method = RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeDict(
			@RequestParam(value = "dict_type_code", required = true) String dictTypeCode,
			@PathVariable("code") String code, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Removal also needs the type code from the query string, and no request body is read.
			respJson = dictService.remove(dictTypeCode, code);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
}
