/*
 * Gives read-only REST access to combos under /v1.0/combos, asking ComboService either for a list
 * filtered by service type or for one combo by id. Each handler copies the RespJson status onto
 * the HTTP response. An APIException becomes a 500 whose body carries the exception message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.ComboService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0/combos")
public class ComboController {
	@Resource
	private ComboService comboService;
	
	@RequestMapping(method=RequestMethod.GET)
	@ResponseBody
	public RespJson listCombo(@RequestParam(value = "serv_type", required = true) String definitionServCode,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Because serv_type is required, Spring rejects a request without it before this
			// method runs, and its value reaches the service as the service-type code.
			respJson = comboService.list(definitionServCode);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value = "/{combo}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getCombo(@PathVariable("combo") String comboId,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = comboService.get(comboId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
}
