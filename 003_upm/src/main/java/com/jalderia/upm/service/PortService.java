/*
 * Manages a site's port pool: ports are created as a contiguous range, enabled or disabled as a
 * set, removed as a set, and listed with their usage and owning service. Each write first
 * validates through portCheck and, on error, returns the check's status and message without
 * writing. Otherwise it changes the rows and records one operation log entry for the whole batch.
 * Writes are transactional on APIException, and each public method wraps any failure in one with
 * the cause's message appended, so a failure partway through rolls back the rows already changed.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.PortCheck;
import com.jalderia.upm.dto.PortDto;
import com.jalderia.upm.entity.PortEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PortService extends BaseService {
    
    @Resource
    private PortCheck portCheck;
    
    /**
     * Lists the ports matching the filter map as display DTOs. Any failure becomes an APIException
     * whose text ends with the cause's message.
     */
    public RespJson list(Map<String, Object> paramMap) throws APIException {
        try {
            JSONArray results = new JSONArray();
            List<PortEntity> ports = this.portDao.list(paramMap);
            
            for (PortEntity port : ports) {
                PortDto portDto = this.buildShowDto(port, false);
                results.add(portDto);
            }
            
            return RespJsonFactory.buildOK(results);
        } catch (Exception e) {
            this.logger.error("端口查询异常", e);
            throw new APIException("端口查询异常:" + e.getMessage());
        }
    }
    
    @Transactional(rollbackFor = APIException.class)
    public RespJson save(Map<String, Object> paramMap) throws APIException {
        String operateAcion = "add";
        String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try {
            CheckResult chkRS = this.portCheck.checkSave(paramMap);
            if (chkRS.isError()) {
                this.logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }
            
            // One entity is built per port value in the range, and all of them are inserted in a
            // single batch.
            List<PortEntity> ports = this.buildPorts(paramMap);
            this.portDao.batchInsert(ports);
            
            // A null start or end throws on unboxing, which the catch turns into APIException.
            Integer startPort = (Integer)paramMap.get("startPort");
            Integer endPort = (Integer)paramMap.get("endPort");
            
            // The whole range is logged as one object, for example start 8000 and end 8002 give
            // "8000-8002". The first port's creation time is used as the log time.
            String operateObj = startPort + "-" + endPort;
            this.saveOperateLog("port", operateAcion, operateObj, operateObj, ports.get(0).getCreateDateTime());
            
            return RespJsonFactory.buildCreated();
        } catch (Exception e) {
            this.logger.error("端口" + operateAcionText + "异常", e);
            throw new APIException("端口" + operateAcionText + "异常" + e.getMessage());
        }
    }

    @Transactional(rollbackFor = APIException.class)
    public RespJson enable(String siteId, int[] portValues, boolean enable) throws APIException {
        String operateAcion = "disable";
        if (enable) {
            operateAcion = "enable";
        }
        String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
        
        try {
            List<PortEntity> ports = this.portDao.listBySiteIdAndPortValues(siteId, portValues);
            CheckResult chkRS = null;
            
            if (enable) {
                chkRS = this.portCheck.checkEnable(ports);
            } else {
                chkRS = this.portCheck.checkDisable(ports);
            }
            if (chkRS.isError()) {
                this.logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }
            
            // Each port is updated separately. A failure partway throws, and the transaction
            // undoes the ports already updated.
            for (PortEntity port : ports) {
                port.setEnabled(enable);
                this.portDao.updateEnabled(port);
            }
            
            // The log names the requested values as Arrays.toString prints them, for example
            // "[8000, 8001]".
            this.saveOperateLog("port", operateAcion, Arrays.toString(portValues), Arrays.toString(portValues));
            
            return RespJsonFactory.buildOK();
        } catch (Exception e) {
            this.logger.error("端口" + operateAcionText + "异常", e);
            throw new APIException("端口" + operateAcionText + "异常" + e.getMessage());
        }
    }
    
    @Transactional(rollbackFor = APIException.class)
    public RespJson remove(String siteId, int[] portValues) throws APIException {
        String operateAcion = "remove";
        String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try {
            List<PortEntity> ports = this.portDao.listBySiteIdAndPortValues(siteId, portValues);
            CheckResult chkRS = this.portCheck.checkRemove(ports);
            if (chkRS.isError()) {
                this.logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }
            
            for (PortEntity port : ports) {
                this.portDao.remove(port.getId());
            }
            
            this.saveOperateLog("port", operateAcion, Arrays.toString(portValues), Arrays.toString(portValues));
            
            // Success returns no content, matching a delete.
            return RespJsonFactory.buildNoContent();
        } catch (Exception e) {
            this.logger.error("端口" + operateAcionText + "异常", e);
            throw new APIException("端口" + operateAcionText + "异常" + e.getMessage());
        }
    }
    
    /**
     * Copies the port and its site into a display DTO; the service name is filled only when the
     * port is bound to a sub-service.
     */
    private PortDto buildShowDto(PortEntity port, boolean showDetail) {
        PortDto portDto = new PortDto();
        
        SiteEntity site = port.getSite();
        portDto.setSiteId(site.getId());
        portDto.setSiteName(site.getName());
        portDto.setId(port.getId());
        portDto.setPortValue(port.getPortValue());
        portDto.setUsed(port.isUsed());
        portDto.setEnabled(port.getEnabled());
        // The enabled flag, turned into text, is the key into the "status_enabled" dictionary.
        String enabledText = this.dictTypeCache.getTextFromCache("status_enabled", String.valueOf(port.getEnabled()));
        portDto.setEnabledText(enabledText);
        
        SubServEntity subserv = port.getSubServ();
        if (subserv != null) {
            portDto.setServName(subserv.getServ().getServName());
        }
        
        portDto.setCreateDateTime(DateUtils.dateTimeToString(port.getCreateDateTime()));
        portDto.setCreateLoginUserName(port.getCreateUserLoginName());
        
        return portDto;
    }
    
    /**
     * Builds entities for every value from startPort to endPort inclusive. For example, 8000 to
     * 8002 gives three ports: 8000, 8001 and 8002. Each port gets its own unique id, starts
     * enabled and unused, and belongs to the site given by the "site" key.
     */
    private List<PortEntity> buildPorts(Map<String, Object> paramMap) {
        List<PortEntity> ports = new ArrayList<PortEntity>();
        
        Integer startPort = (Integer)paramMap.get("startPort");
        Integer endPort = (Integer)paramMap.get("endPort");
        for (int i = startPort; i <= endPort; i++) {
            PortEntity port = new PortEntity();
            port.setId(PrimaryKeyUtils.uniqueId());
            
            SiteEntity site = new SiteEntity();
            site.setId((String) paramMap.get("site"));
            port.setSite(site);
            port.setPortValue(i);
            port.setEnabled(true);
            port.setUsed(false);
            
            // Creator and creation time are read inside the loop, once for each port built.
            UserEntity user = this.getUser();
            String username = user.getUsername();
            port.setCreateUserLoginName(username);
            
            port.setCreateDateTime(this.systemDao.getCurrentDateTime());
            
            ports.add(port);
        }
        
        return ports;
    }
}
