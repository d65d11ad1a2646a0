/*
 * Reports component and container status under /v1.0/monitor/component by passing site, cluster or
 * host ids from the query string to MonitorComponentService. Each endpoint copies the service's
 * status onto the response. Any exception becomes a 500 body with the exception's message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.MonitorComponentService;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0/monitor/component")
public class MonitorComponentController {

    @Resource
    private MonitorComponentService monitorComponentService;

    @RequestMapping(value = "system", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getAllComponent(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Map.get gives null when "site" is absent, so the service then receives a null site
            // id rather than the request being rejected.
            String stieId = (String) paramMap.get("site");
            respJson = monitorComponentService.getAllComponent(stieId);
            response.setStatus(respJson.getStatus());
        } catch (Exception e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "hosts", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getAllHostComponent(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Both filters are optional and stay null when their parameter is absent, so the
            // service gets whichever combination of site and cluster was supplied.
            String clusterId = null;
            String siteId = null;
            if (paramMap.containsKey("cluster")) {
                // Request parameters bound into this map arrive as strings, so the cast matches
                // what Spring puts there.
                clusterId = (String) paramMap.get("cluster");
            }
            if (paramMap.containsKey("site")) {
                siteId = (String) paramMap.get("site");
            }
            respJson = monitorComponentService.getAllHostComponent(siteId, clusterId);
            response.setStatus(respJson.getStatus());
        } catch (Exception e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "host/containers", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getAllHostContainersStatus(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // A missing "host" parameter passes null to the service; whatever the service does
            // with it surfaces here as its status or as a caught exception.
            String hostId = (String) paramMap.get("host");
            respJson = monitorComponentService.getAllHostContainersStatus(hostId);
            response.setStatus(respJson.getStatus());
        } catch (Exception e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }
}
