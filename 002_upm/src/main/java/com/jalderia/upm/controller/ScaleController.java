/*
 * Lists scale entries under /v1.0/scales by turning two optional query parameters into a search
 * map for ScaleService. The status of the returned RespJson is copied onto the HTTP response, and
 * an APIException becomes a 500 RespJson carrying the exception message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.ScaleService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0/scales")
public class ScaleController {
	
	@Resource
	private ScaleService scaleService;
	
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listScale(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// "serv_type" becomes "definitionServCode" and "subserv_type" becomes
			// "definitionSubServName". Any other parameter is dropped, so ?serv_type=db&x=1 yields
			// {definitionServCode=db}.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			if(paramMap.containsKey("serv_type")) {
				searchParamMap.put("definitionServCode", paramMap.get("serv_type"));
			}
			if(paramMap.containsKey("subserv_type")) {
				searchParamMap.put("definitionSubServName", paramMap.get("subserv_type"));
			}
			respJson = scaleService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch(APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

}
