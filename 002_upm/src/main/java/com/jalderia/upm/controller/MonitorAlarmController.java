/*
 * Serves the alarm monitor under /v1.0/monitor/alarm: reading and flipping its on/off switch and
 * listing alarms through filters. Each endpoint calls MonitorAlarmService and returns its
 * RespJson. Any exception, including bad parameter formats, becomes a 500 response with the
 * exception message. The list endpoint turns epoch-millisecond query times into formatted date
 * strings and renames query keys to the names the service reads.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.MonitorAlarmService;

import java.text.SimpleDateFormat;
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
@RequestMapping("/v1.0/monitor/alarm")
public class MonitorAlarmController {

    @Resource
    private MonitorAlarmService monitorAlarmService;

    // 查询告警监控是否已启动
    @RequestMapping(value="switch", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getSwitch(HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = monitorAlarmService.getSwitch();
            response.setStatus(respJson.getStatus());
        } catch (Exception e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    // 将告警监控设置为启动状态
    @RequestMapping(value = "switch/enable", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson switchTurnOn(HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // The switch state is passed as the literal string "on"; switchTurnOff passes "off",
            // so both endpoints write through one service method.
            respJson = monitorAlarmService.updateSwitch("on");
            response.setStatus(respJson.getStatus());
        } catch (Exception e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    // 将告警监控设置为停止状态
    @RequestMapping(value = "switch/disable", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson switchTurnOff(HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = monitorAlarmService.updateSwitch("off");
            response.setStatus(respJson.getStatus());
        } catch (Exception e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public RespJson list(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // A new formatter per request; SimpleDateFormat is not thread-safe, so it is not
            // shared across concurrent requests.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, Object> searchParamMap = new HashMap<String, Object>();
            if (paramMap.containsKey("start_time")) {
                String start_time = (String) paramMap.get("start_time");
                // The parameter is parsed as epoch milliseconds and formatted in the server's
                // default time zone, e.g. "0" becomes "1970-01-01 00:00:00" on a UTC server; a
                // non-numeric value throws NumberFormatException, which the catch turns into a
                // 500.
                searchParamMap.put("start", format.format(new Long(start_time)));
            }

            if (paramMap.containsKey("end_time")) {
                String end_time = (String) paramMap.get("end_time");
                // Same conversion as start_time; the end bound is stored under "end".
                searchParamMap.put("end", format.format(new Long(end_time)));
            }

            if (paramMap.containsKey("type")) {
                searchParamMap.put("type", paramMap.get("type"));
            }

            if (paramMap.containsKey("host")) {
                // The public "host" parameter is renamed to "hostId"; "type", "owner" and "siteId"
                // keep their names.
                searchParamMap.put("hostId", paramMap.get("host"));
            }

            if (paramMap.containsKey("owner")) {
                searchParamMap.put("owner", paramMap.get("owner"));
            }
            if (paramMap.containsKey("siteId")) {
                searchParamMap.put("siteId", paramMap.get("siteId"));
            }

            respJson = monitorAlarmService.getShowAlarm(searchParamMap);
            // As with other list endpoints, the status is copied only when it is not 200, leaving
            // the default status on success.
            if (respJson.getStatus() != 200) {
                response.setStatus(respJson.getStatus());
            }
        } catch (Exception e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }
}
