/*
 * Handles login and logout under /v1.0 by delegating to LoginService; an APIException from either
 * call becomes a 500 response carrying its message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.LoginService;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0")
public class LoginController {

    @Resource
    private LoginService loginService;

    @RequestMapping(value = "login", method = RequestMethod.POST)
    @ResponseBody
    public RespJson login(@RequestBody Map<String, Object> param, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // The credentials map from the request body goes straight to the service, and its
            // status, success or failure, becomes the HTTP status.
            respJson = loginService.login(param);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "logout", method = RequestMethod.GET)
    @ResponseBody
    public RespJson logout(HttpServletRequest request, HttpServletResponse response) {
        // The success body is built up front, so logout answers with the standard OK result unless
        // the service throws.
        RespJson respJson = RespJsonFactory.buildOK();
        try {
            // The whole request is passed so the service can reach the caller's session or headers
            // to end the login.
            loginService.logout(request);
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

}
