/*
 * Exposes role management as REST endpoints under /v1.0/roles: list, get, create, update and
 * delete, each handing the request to UserRoleService. Every handler follows the same pattern: the
 * service builds the RespJson, its status is copied onto the HTTP response, and an APIException is
 * turned into a 500 carrying the exception's message. Access is gated by the class-level @Auth,
 * which AuthInterceptor reads before any handler runs.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.annotation.Auth;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.UserRoleService;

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
@RequestMapping("/v1.0/roles")
public class UserRoleController {

    /**
     * Injected by the container; each handler delegates all role logic to it.
     */
    @Resource
    private UserRoleService userRoleService;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public RespJson listRole(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            Map<String, Object> searchParamMap = new HashMap<>();
            respJson = this.userRoleService.list(searchParamMap);
            // The service chooses the status: the one inside the returned RespJson is copied to
            // the servlet response so the header matches the body.
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            // Only APIException is caught; it always yields a fixed 500 and the exception message,
            // whatever status the service might have meant.
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{role}", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getRole(@PathVariable("role") String roleCode, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // The role code is passed to the service exactly as it appears in the path segment.
            respJson = this.userRoleService.get(roleCode);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public RespJson saveRole(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // The JSON body is handed to the service unchanged, so field checks for a new role
            // happen there.
            respJson = this.userRoleService.save(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{role}", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson updateRole(@PathVariable("role") String roleCode,
                               @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // The path value overwrites any "code" in the body, so PUT /v1.0/roles/admin with
            // {"code":"x"} updates with code "admin".
            paramMap.put("code", roleCode);
            respJson = this.userRoleService.update(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

    @RequestMapping(value = "/{role}", method = RequestMethod.DELETE)
    @ResponseBody
    public RespJson removeRole(@PathVariable("role") String roleCode, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Deletion is keyed only by the path code and follows the same status-copy pattern.
            respJson = this.userRoleService.remove(roleCode);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(500);
            respJson = RespJsonFactory.build(500, e.getMessage());
        }
        return respJson;
    }

}
