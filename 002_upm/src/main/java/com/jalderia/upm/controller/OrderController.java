/*
 * Exposes order endpoints under /v1.0/orders: list, get, clone, create, update, approve, execute
 * and delete. Each handler calls the injected OrderService and mirrors the status of the returned
 * RespJson onto the HTTP response. When APIException is thrown, the handler builds a 500 RespJson
 * from the exception message instead. Update, approve and execute write the order id from the path
 * into the body map before calling the service. Approve and execute carry @Auth("admin") at method
 * level, while the class itself has no such annotation.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.OrderService;

import java.util.HashMap;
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

@Controller
@RequestMapping("/v1.0/orders")
public class OrderController {
	
	@Resource
	private OrderService orderService;

	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listOrder(@RequestParam Map<String,Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Only four filters reach the service. "site" is renamed to "siteId" and "serv_type"
			// to "definitionServCode", while "type" and "status" keep their names. For example,
			// ?serv_type=db&status=new becomes {definitionServCode=db, status=new}.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			if(paramMap.containsKey("site")) {
				searchParamMap.put("siteId", paramMap.get("site"));
			}
			if(paramMap.containsKey("serv_type")) {
				searchParamMap.put("definitionServCode", paramMap.get("serv_type"));
			}
			if(paramMap.containsKey("type")) {
				searchParamMap.put("type", paramMap.get("type"));
			}
			if(paramMap.containsKey("status")) {
				searchParamMap.put("status", paramMap.get("status"));
			}
			
			respJson = orderService.list(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch(APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{order_id}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getOrder(@PathVariable("order_id") String orderId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = orderService.get(orderId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	

	@RequestMapping(value="/{order_id}/clone", method=RequestMethod.POST)
    @ResponseBody
	public RespJson cloneOrder(@PathVariable("order_id") String orderId, @RequestParam(value="cnt", required=false) Integer cnt, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// "cnt" is optional and falls back to 1, so POST /v1.0/orders/42/clone without it asks
			// for one copy. The value is not range-checked here, so 0 or a negative number reaches
			// the service unchanged.
			if (cnt == null) {
				cnt = 1;
			}
			respJson = orderService.clone(orderId,cnt);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
    }
	
	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public RespJson saveOrder(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = orderService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value="/{order_id}", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson updateOrder(@PathVariable("order_id") String orderId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The path id overwrites any "orderId" in the body, so a client cannot update a
			// different order than the URL names.
			paramMap.put("orderId", orderId);
			respJson = orderService.update(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@Auth("admin")
	@RequestMapping(value="/{order_id}/approve", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson approveOrder(@PathVariable("order_id") String orderId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			paramMap.put("orderId", orderId);
			respJson = orderService.approve(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	@Auth("admin")
	@RequestMapping(value="/{order_id}/execution", method=RequestMethod.PUT)
	@ResponseBody
	public RespJson executeOrder(@PathVariable("order_id") String orderId, @RequestBody(required=false) Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The body is optional here. Spring passes null when it is absent, so an empty map is
			// created to carry the "orderId" key.
			if (paramMap == null) {
				paramMap = new HashMap<String, Object>();
			} 
			paramMap.put("orderId", orderId);
			respJson = orderService.execute(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
	/**
	 * The path variable is named orderId here instead of order_id, but the URL shape,
	 * /v1.0/orders/{id}, stays the same.
	 */
	@RequestMapping(value="/{orderId}", method=RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeOrder(@PathVariable("orderId") String orderId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = orderService.remove(orderId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	
}
