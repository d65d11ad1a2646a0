/*
 * Exposes unit lifecycle operations as REST endpoints under /v1.0/units/{unit_id}. Each endpoint
 * is a thin wrapper that hands UnitService either the path id alone or a body map with that id
 * added under "unitId". Every handler follows one pattern: call the service, copy the RespJson
 * status onto the servlet response, and return the same object as the JSON body. An APIException
 * from the service becomes a 500 status plus a RespJson built from the exception message, and
 * other exceptions are not caught here. The controller keeps no per-request state and checks
 * nothing about a unit before delegating.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.UnitService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 资源单元实例操作
 */
@Controller
@RequestMapping("/v1.0/units")
public class UnitController {

    @Resource
    private UnitService unitService;


    /**
     * 查看慢查询日志
     *
     * @param unitId
     */
    @RequestMapping(value = "/{unit_id}/slowlog", method = RequestMethod.GET)
    @ResponseBody
    public RespJson slowLog(@PathVariable(value = "unit_id") String unitId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // The service builds the whole response, including its status code. Whatever status it
            // chooses therefore reaches the client unchanged.
            respJson = unitService.slowLog(unitId);
            // @ResponseBody only writes the body. Without this call the client would get the
            // container's default status no matter what status the RespJson carries.
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            // Only APIException is mapped here. Both the servlet status and the body use
            // SC_INTERNAL_SERVER_ERROR, so the two always agree on this path.
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            // The body text is e.getMessage(), which is null when the exception was created
            // without a message.
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 启动实例
     *
     * @param unitId
     */
    @RequestMapping(value = "/{unit_id}/start", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson startUnit(@PathVariable(value = "unit_id") String unitId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // start, stop, isolate, recover, addSlave, recoverSlave and failover all work from the
            // path id alone. None of them reads a request body.
            respJson = unitService.start(unitId);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 停止实例
     *
     * @param unitId
     */
    @RequestMapping(value = "/{unit_id}/stop", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson stopUnit(@PathVariable(value = "unit_id") String unitId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = unitService.stop(unitId);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 备份实例
     *
     * @param unitId
     */
    @RequestMapping(value = "/{unit_id}/backup", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson backupUnit(@PathVariable(value = "unit_id") String unitId, @RequestBody(required = false) Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // The body is optional here (required = false), so Spring passes null when the request
            // has none. A fresh map is created so the id can still be added. Without it, the put
            // below would throw NullPointerException, which the APIException catch does not
            // handle.
            if (paramMap == null) {
                paramMap = new HashMap<String, Object>();
            }
            // put replaces an existing entry, so the path id wins over any "unitId" sent in the
            // body. For example, body {"unitId":"u9"} on /units/u1/backup reaches the service with
            // unitId=u1.
            paramMap.put("unitId", unitId);
            respJson = unitService.backup(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 恢复实例
     *
     * @param unitId
     */
    @RequestMapping(value = "/{unit_id}/restore", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson restoreUnit(@PathVariable(value = "unit_id") String unitId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Unlike backup, the body is required here. Spring rejects a request without one
            // before this method runs, so paramMap is non-null at this point. The path id
            // overrides a body "unitId" just as in backupUnit.
            paramMap.put("unitId", unitId);
            respJson = unitService.restore(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 迁移实例
     *
     * @param unitId
     */
    @RequestMapping(value = "/{unit_id}/migrate", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson migrateUnit(@PathVariable(value = "unit_id") String unitId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // Follows the restore shape: required body, path id stored as "unitId", and the whole
            // map handed to the service. rebuildUnit below does the same.
            paramMap.put("unitId", unitId);
            respJson = unitService.migrate(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 重建实例
     *
     * @param unitId
     */
    @RequestMapping(value = "/{unit_id}/rebuild", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson rebuildUnit(@PathVariable(value = "unit_id") String unitId, @RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            paramMap.put("unitId", unitId);
            respJson = unitService.rebuild(paramMap);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 隔离实例
     *
     * @param unitId
     */
    @RequestMapping(value = "/{unit_id}/isolate", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson isolateUnit(@PathVariable(value = "unit_id") String unitId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = unitService.isolate(unitId);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 恢复隔离实例
     *
     * @param unitId
     */
    @RequestMapping(value = "/{unit_id}/recover", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson recoverUnit(@PathVariable(value = "unit_id") String unitId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // This is a separate service call from restore above. recover takes only the id, while
            // restore takes a body map.
            respJson = unitService.recover(unitId);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 增加备节点实例
     *
     * @param unitId 增加备节点实例的unitId
     */
    @RequestMapping(value = "/{unit_id}/slave", method = RequestMethod.POST)
    @ResponseBody
    public RespJson addSlaveUnit(@PathVariable(value = "unit_id") String unitId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // POST and PUT on the same /{unit_id}/slave path reach different handlers. POST calls
            // addSlave here, and PUT below calls recoverSlave.
            respJson = unitService.addSlave(unitId);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 恢复备节点实例
     *
     * @param unitId 恢复备节点实例的 unitId
     */
    @RequestMapping(value = "/{unit_id}/slave", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson recoverSlaveUnit(@PathVariable(value = "unit_id") String unitId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            respJson = unitService.recoverSlave(unitId);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }

    /**
     * 故障切换
     *
     * @param unitId 故障切换实例的 unitId
     */
    @RequestMapping(value = "/{unit_id}/failover", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson failoverUnit(@PathVariable(value = "unit_id") String unitId, HttpServletResponse response) {
        RespJson respJson = null;
        try {
            // failover is given only the id; any request body is ignored.
            respJson = unitService.failover(unitId);
            response.setStatus(respJson.getStatus());
        } catch (APIException e) {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            respJson = RespJsonFactory.build(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return respJson;
    }
}
