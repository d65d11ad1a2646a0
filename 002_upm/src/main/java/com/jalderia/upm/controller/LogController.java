/*
 * Lets a caller change the root log4j logger's level at runtime through PUT /v1.0/logs/{level}.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0/logs")
public class LogController {

    /**
     * 改变日志级别
     */
    @RequestMapping(value = "/{level}", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson changeLogDevel(@PathVariable("level") String logLevel, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Defaults to INFO, so a path value that matches none of the names below still sets
            // the root logger to INFO instead of failing.
            Level level = Level.INFO;
            // Matching ignores case, so "debug", "Debug" and "DEBUG" all select DEBUG.
            if (logLevel.toUpperCase().equals("OFF")) {
                level = Level.OFF;
            } else if (logLevel.toUpperCase().equals("FATAL")) {
                level = Level.FATAL;
            } else if (logLevel.toUpperCase().equals("ERROR")) {
                level = Level.ERROR;
            } else if (logLevel.toUpperCase().equals("WARN")) {
                level = Level.WARN;
            } else if (logLevel.toUpperCase().equals("INFO")) {
                level = Level.INFO;
            } else if (logLevel.toUpperCase().equals("DEBUG")) {
                level = Level.DEBUG;
            } else if (logLevel.toUpperCase().equals("TRACE")) {
                level = Level.TRACE;
            } else if (logLevel.toUpperCase().equals("ALL")) {
                level = Level.ALL;
            }
            // Changing the root logger affects every logger that inherits its level and has none
            // set of its own.
            LogManager.getRootLogger().setLevel(level);
        } catch (Exception e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }
}
