/*
 * Exposes cluster records over REST under v1.0/clusters for listing, fetching, creating, updating,
 * enabling, disabling and deleting. Every handler has the same shape: it hands its input to the
 * injected ClusterService, copies the status held in the returned RespJson onto the HTTP response,
 * and returns that RespJson as the body. An APIException thrown by the service becomes a 500
 * response whose body RespJsonFactory builds from the exception message. Any other exception is
 * not caught here and leaves the handler.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.ClusterService;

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

@Auth("admin")
@Controller
@RequestMapping("v1.0/clusters")
public class ClusterController {

	/**
	 * Injected by the container; the controller keeps no other state, so handlers share only this
	 * service.
	 */
	@Resource
	private ClusterService clusterService;

	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listCluster(@RequestParam Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			// Only the site query parameter is forwarded, renamed to siteId, and every other query
			// parameter is dropped; for example ?site=7&x=1 yields {siteId=7}, and with no site
			// the service receives an empty map.
			if (paramMap.containsKey("site")) {
				searchParamMap.put("siteId", paramMap.get("site"));
			}
			respJson = clusterService.list(searchParamMap);
			// The service chooses the status, and this copies it onto the response, so the header
			// matches the body instead of defaulting to 200.
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			// Both the header and the body are set to 500, so a client that checks either one sees
			// the failure.
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{cluster}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getCluster(@PathVariable("cluster") String clusterId,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = clusterService.get(clusterId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public RespJson saveCluster(@RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = clusterService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{cluster}", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateCluster(@PathVariable("cluster") String clusterId,
			@RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The path id is written into the body map after the body is read, so it replaces any
			// clusterId the client sent; for example PUT /c1 with body {clusterId:c2} passes
			// clusterId=c1 to the service.
			paramMap.put("clusterId", clusterId);
			respJson = clusterService.update(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{cluster}/enable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson enableCluster(@PathVariable("cluster") String clusterId,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Enable and disable share this one service call and differ only in the boolean flag.
			respJson = clusterService.enable(clusterId, true);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{cluster}/disable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson disableCluster(@PathVariable("cluster") String clusterId,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = clusterService.enable(clusterId, false);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{cluster}", method = RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeCluster(@PathVariable("cluster") String clusterId,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Deletion is driven by the path id alone, and no request body is read.
			respJson = clusterService.remove(clusterId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
}
