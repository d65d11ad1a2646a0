/*
 * Manages network segments, each stored in the local database through networkingDao and mirrored
 * on a per-site management service reached with sendHttpGet, sendHttpPost and sendHttpDelete under
 * the "interface_type_mgm" interface type. Reads merge each stored row with the remote record that
 * has the same id, so they can report how many IPs the segment holds and how many are assigned.
 * Writes check their input through networkingCheck, change the row, and then record an operation
 * log entry. Each public method turns any exception into APIException, and the writes are
 * transactional on that exception, so in save and remove a failed remote call also undoes the
 * database change made just before it.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.NetworkingCheck;
import com.jalderia.upm.dto.NetworkingDto;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.NetworkingEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NetworkingService extends BaseService {
    
    /**
     * Validates input and current state before each write; an error result is passed back to the
     * caller with its own status and message, and nothing is written.
     */
    @Resource
    private NetworkingCheck networkingCheck;
    
    /**
     * Returns every stored segment that matches the filter map, each enriched with its remote IP
     * counts and without detail.
     */
    public RespJson list(Map<String, Object> paramMap) throws APIException {
        try {
            JSONArray results = new JSONArray();
            
            List<NetworkingEntity> networkings = this.networkingDao.list(paramMap);
            // The remote list is fetched only when there are stored rows, and only once for all of
            // them rather than once per row. Its siteId comes from the same filter map, so that
            // key decides which site's management service is asked.
            if (networkings.size() > 0) {
                String siteId = (String) paramMap.get("siteId");
                JSONArray mgmNetworkingInfos = this.listNetworkingInfoFromMGM(siteId);
                
                for (NetworkingEntity networking : networkings) {
                    // A row with no matching remote entry gets null here, and buildShowDto then
                    // reports zero IPs for it.
                    JSONObject mgmNetworkingInfo = this.findNetworkingInfoFromMGM(mgmNetworkingInfos, networking.getId());
                    NetworkingDto networkingDto = this.buildShowDto(networking, false, mgmNetworkingInfo);
                    results.add(networkingDto);
                }
            }
            return RespJsonFactory.buildOK(results);
        } catch (Exception e) {
            this.logger.error("网段查询异常", e);
            throw new APIException("网段查询异常");
        }
    } 
    
    /**
     * Returns one segment with detail, or status 410 when the id is unknown, which avoids reading
     * the site of a null row.
     */
    public RespJson get(String networkingId) throws APIException {
        try {
            NetworkingEntity networking = this.networkingDao.get(networkingId);
            if (networking == null) {
                this.logger.warn("该网段不存在");
                return RespJsonFactory.build(410, "该网段不存在");
            }
            
            String siteId = networking.getSite().getId();
            // Asks the remote service for this single id. A non-200 reply throws, so the segment
            // cannot be shown without its remote record.
            JSONObject mgmNetworkingInfo = this.getNetworkingInfoFromMGM(siteId, networking.getId());
            NetworkingDto networkingDto = this.buildShowDto(networking, true, mgmNetworkingInfo);
            return RespJsonFactory.buildOK(networkingDto);
        } catch (Exception e) {
            this.logger.error("网段获取异常", e);
            throw new APIException("网段获取异常");
        }
    }

    /**
     * rollbackFor makes Spring roll back whenever APIException leaves the method. Because the
     * catch turns every exception into APIException, any failure after the insert undoes it. A
     * failed check returns normally before any write, so in that case there is nothing to roll
     * back.
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson save(Map<String, Object> paramMap) throws APIException {
        String operateAcion = "add";
        // The action's display text is looked up before the try so that the catch can name the
        // action in its error message.
        String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try {
            CheckResult chkRS = this.networkingCheck.checkSave(paramMap);
            if (chkRS.isError()) {
                this.logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }
            
            // The row is inserted first and the remote POST follows. If the POST does not return
            // 201, the thrown APIException rolls the insert back, so the database and the remote
            // service stay in step.
            NetworkingEntity networking = this.buildNetworking(paramMap);
            this.networkingDao.save(networking);
            
            String siteId = networking.getSite().getId();
            this.saveNetworkingToMGM(siteId, networking);
            
            // The log reuses the segment's own creation time, so the log entry and the row carry
            // the same timestamp.
            this.saveOperateLog("networking", operateAcion, networking.getId(), networking.getName(), networking.getCreateDateTime());
            return RespJsonFactory.buildCreated();
        } catch (Exception e) {
            this.logger.error("网段" + operateAcionText + "异常", e);
            throw new APIException("网段" + operateAcionText + "异常");
        }
    }
    
    @Transactional(rollbackFor = APIException.class)
    public RespJson update(Map<String, Object> paramMap) throws APIException {
        String operateAcion = "update";
        String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
        
        try {
            CheckResult chkRS = this.networkingCheck.checkUpdate(paramMap);
            if (chkRS.isError()) {
                this.logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }
            
            // Only name and description can change, and only locally. This method does not contact
            // the remote service.
            NetworkingEntity networking = this.buildNetworkingToUpdate(paramMap);
            this.networkingDao.update(networking);
            this.saveOperateLog("networking", operateAcion, networking.getId(), networking.getName());
            
            return RespJsonFactory.buildOK();
        } catch (Exception e) {
            this.logger.error("网段" + operateAcionText + "异常", e);
            throw new APIException("网段" + operateAcionText + "异常");
        }
    }
    
    @Transactional(rollbackFor = APIException.class)
    public RespJson enable(String id, boolean enable) throws APIException {
        // The action code chosen here is used both for the dictionary text and for the log entry.
        String operateAcion = "disable";
        if (enable) {
            operateAcion = "enable";
        }
        String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
        
        try {
            // The row is loaded first so that the matching check can judge its current state. The
            // flag is then written through updateEnabled rather than a full update.
            NetworkingEntity networking = this.networkingDao.get(id);
            CheckResult chkRS = null;
            if (enable) {
                chkRS = this.networkingCheck.checkEnable(networking);
            } else {
                chkRS = this.networkingCheck.checkDisable(networking);
            }
            
            if (chkRS.isError()) {
                this.logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }
            
            networking.setEnabled(enable);
            this.networkingDao.updateEnabled(networking);
            this.saveOperateLog("networking", operateAcion, networking.getId(), networking.getName());
            return RespJsonFactory.buildOK();
        } catch (Exception e) {
            this.logger.error("网段" + operateAcionText + "异常", e);
            throw new APIException("网段" + operateAcionText + "异常");
        }
    }
    
    @Transactional(rollbackFor = APIException.class)
    public RespJson remove(String id) throws APIException {
        String operateAcion = "remove";
        String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
        
        try {
            NetworkingEntity networking = this.networkingDao.get(id);
            CheckResult chkRS = this.networkingCheck.checkRemove(networking);
            if (chkRS.isError()) {
                this.logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
            }
            
            // The row is deleted locally first. A remote DELETE that does not return 204 throws,
            // and the local delete is rolled back. The entity loaded above still provides the
            // site, id and name after the delete.
            this.networkingDao.remove(id);
            
            String siteId = networking.getSite().getId();            
            this.removeNetworkingFromMGM(siteId, networking.getId());
            
            this.saveOperateLog("networking", operateAcion, networking.getId(), networking.getName());
            return RespJsonFactory.buildNoContent();
        } catch (Exception e) {
            this.logger.error("网段" + operateAcionText + "异常", e);
            throw new APIException("网段" + operateAcionText + "异常");
        }
    }
    
    /**
     * Fetches every segment the site's management service holds, from "/v1.0/networkings". It
     * returns the data array on status 200 and otherwise throws with the remote message.
     */
    private JSONArray listNetworkingInfoFromMGM(String siteId) throws APIException {
        String urlPattern = "/{0}/networkings";
        String url = MessageFormat.format(urlPattern, new Object[] {"v1.0"});
        RespJson httpRespJson = this.sendHttpGet(siteId, "interface_type_mgm", url);
        if (httpRespJson.getStatus() == 200) {
            return (JSONArray) httpRespJson.getData();
        }
        throw new APIException(httpRespJson.getMsg());
    }
    
    /**
     * Linear search of the remote list by its "networking_id" field. The first match wins, and a
     * null list or no match gives null.
     */
    private JSONObject findNetworkingInfoFromMGM(JSONArray mgmNetworkingInfos, String networkingId) {
        if (mgmNetworkingInfos == null) {
            return null;
        }
        
        for (int i = 0; i < mgmNetworkingInfos.size(); i++) {
            JSONObject jsonObject = mgmNetworkingInfos.getJSONObject(i);
            if (jsonObject.getString("networking_id").equals(networkingId)) {
                return jsonObject;
            } 
        }
        
        return null;
    }
    
    /**
     * Builds the path from the version and the id, for example id "n1" gives
     * "/v1.0/networkings/n1". Only status 200 yields the data object; any other status throws with
     * the remote message.
     */
    public JSONObject getNetworkingInfoFromMGM(String siteId, String networkingId) throws APIException {
        String urlPattern = "/{0}/networkings/{1}";
        String url = MessageFormat.format(urlPattern, new Object[] {"v1.0", networkingId});
        RespJson httpRespJson = this.sendHttpGet(siteId, "interface_type_mgm", url);
        if (httpRespJson.getStatus() == 200) {
            return (JSONObject) httpRespJson.getData();
        }
        throw new APIException(httpRespJson.getMsg());
    }

    /**
     * Sends start, end, prefix, gateway and vlan_id as a JSON body to
     * "/v1.0/networkings/{id}/ips", keyed by the locally generated id. Only status 201 counts as
     * success.
     */
    private JSONObject saveNetworkingToMGM(String siteId, NetworkingEntity networking) throws APIException {
        JSONObject param = new JSONObject();
        param.put("start", networking.getStartIp());
        param.put("end", networking.getEndIp());
        param.put("prefix", networking.getPrefix());
        param.put("gateway", networking.getGateway());
        param.put("vlan_id", networking.getVlanId());
        
        String urlPattern = "/{0}/networkings/{1}/ips";
        String url = MessageFormat.format(urlPattern, new Object[] {"v1.0", networking.getId()});
        RespJson httpRespJson = this.sendHttpPost(siteId, "interface_type_mgm", url, param.toJSONString());
        if (httpRespJson.getStatus() == 201) {
            return (JSONObject) httpRespJson.getData();
        }
        throw new APIException(httpRespJson.getMsg());
    }
    
    /**
     * Issues DELETE on the same "/ips" path used by saveNetworkingToMGM. Any status other than 204
     * throws with the remote message.
     */
    private void removeNetworkingFromMGM(String siteId, String networkingId) throws APIException {
        String urlPattern = "/{0}/networkings/{1}/ips";
        String url = MessageFormat.format(urlPattern, new Object[] {"v1.0", networkingId});
        RespJson httpRespJson = this.sendHttpDelete(siteId, "interface_type_mgm", url);
        if (httpRespJson.getStatus() != 204) {
            throw new APIException(httpRespJson.getMsg());
        }
    }
    
    /**
     * Counts the entries of the remote "IPs" array, for example 5 entries give 5. It gives 0 when
     * the remote info or its array is null.
     */
    private int countIp(JSONObject mgmNetworkingInfo) {
        int ipCount = 0;
        if (mgmNetworkingInfo != null) {
            JSONArray ipJsonArr = mgmNetworkingInfo.getJSONArray("IPs");
            if (ipJsonArr != null) {
                ipCount = ipJsonArr.size();
            }
        }
        return ipCount;
    }
    
    /**
     * Counts the IP entries whose "unit_id" is non-blank. For example, entries with unit_id "u1",
     * with "", and with no unit_id at all give 1, because blank and missing both count as free.
     */
    private int countUsedIp(JSONObject mgmNetworkingInfo) {
        int ipUsedCount = 0;
        if (mgmNetworkingInfo != null) {
            JSONArray ipJsonArr = mgmNetworkingInfo.getJSONArray("IPs");
            
            if (ipJsonArr != null) {
                for (int i=0; i<ipJsonArr.size(); i++) {
                    if (StringUtils.isNotBlank(ipJsonArr.getJSONObject(i).getString("unit_id"))) {
                        ipUsedCount++;
                    }
                }
                return ipUsedCount;
            }
        }
        return ipUsedCount;
    }
    
    /**
     * Copies the segment, its site and its optional cluster and area into a display DTO. VLAN id
     * and prefix are turned into strings.
     */
    private NetworkingDto buildShowDto(NetworkingEntity networking, boolean showDetail, JSONObject mgmNetworkingInfo) {
        NetworkingDto networkingDto = new NetworkingDto();
        
        SiteEntity site = networking.getSite();
        networkingDto.setSiteId(site.getId());
        networkingDto.setSiteName(site.getName());
        networkingDto.setId(networking.getId());
        networkingDto.setName(networking.getName());
        networkingDto.setStartIp(networking.getStartIp());
        networkingDto.setEndIp(networking.getEndIp());
        networkingDto.setVlanId(String.valueOf(networking.getVlanId()));
        networkingDto.setPrefix(String.valueOf(networking.getPrefix()));
        networkingDto.setGateway(networking.getGateway());
        
        int ipCount = this.countIp(mgmNetworkingInfo);
        networkingDto.setIpCount(ipCount);
        // The used count is computed only when there are IPs. With zero IPs it stays at whatever
        // default the DTO holds.
        if (ipCount != 0) {
            networkingDto.setIpUsedCount(this.countUsedIp(mgmNetworkingInfo));
        }
        
        networkingDto.setEnabled(networking.getEnabled());
        // The enabled flag, turned into text, is the key into the "status_enabled" dictionary.
        networkingDto.setEnabledText(this.dictTypeCache.getTextFromCache("status_enabled", String.valueOf(networking.getEnabled())));
        
        ClusterEntity cluster = networking.getCluster();
        // Cluster, and the area read from it, are filled only for segments bound to a cluster.
        if (cluster != null) {
            networkingDto.setClusterId(cluster.getId());
            networkingDto.setClusterName(cluster.getName());
            networkingDto.setAreaId(cluster.getArea().getId());
            networkingDto.setAreaName(cluster.getArea().getName());
        }
        
        networkingDto.setDescription(networking.getDescription());
        networkingDto.setCreateDateTime(DateUtils.dateTimeToString(networking.getCreateDateTime()));
        networkingDto.setCreateLoginUserName(networking.getCreateUserLoginName());
        
        return networkingDto;
    }
    
    /**
     * Builds a new segment from request values. It has a fresh unique id, a site that carries only
     * its id, and trimmed text fields.
     */
    private NetworkingEntity buildNetworking(Map<String, Object> paramMap) {
        NetworkingEntity networking = new NetworkingEntity();
        networking.setId(PrimaryKeyUtils.uniqueId());
                
        SiteEntity site = new SiteEntity();
        site.setId((String) paramMap.get("site"));
        networking.setSite(site);
        networking.setName(StringUtils.trim((String) paramMap.get("name")));
        networking.setStartIp(StringUtils.trim((String) paramMap.get("startIp")));
        networking.setEndIp(StringUtils.trim((String) paramMap.get("endIp")));
        // prefix and vlanId must arrive as Integer. Any other type throws ClassCastException,
        // which save reports as its generic failure.
        networking.setPrefix((Integer) paramMap.get("prefix"));
        networking.setGateway(StringUtils.trim((String) paramMap.get("gateway")));
        networking.setVlanId((Integer) paramMap.get("vlanId"));        
        // New segments always start enabled.
        networking.setEnabled(true);
        
        // Description is set only when its key is present. A present null value stays null after
        // trim.
        if (paramMap.containsKey("description")) {
            networking.setDescription(StringUtils.trim((String) paramMap.get("description")));
        }
        
        /**新建的操作设置 创建时间为系统当前时间**/
        networking.setCreateDateTime(this.systemDao.getCurrentDateTime());

        // The creator recorded on the row is the login name of the current user.
        UserEntity user = this.getUser();
        
        String username = user.getUsername();
        networking.setCreateUserLoginName(username);
        
        return networking;
    }
    
    /**
     * Loads the stored row and overlays only name and description, each only when its key is
     * present. A key present with a null value clears the field, because trimming null gives null.
     */
    private NetworkingEntity buildNetworkingToUpdate(Map<String, Object> paramMap) {
        String networkingId = (String) paramMap.get("networkingId");
        NetworkingEntity networking = this.networkingDao.get(networkingId);
        
        if (paramMap.containsKey("name")) {
            networking.setName(StringUtils.trim((String) paramMap.get("name")));
        }
        
        if (paramMap.containsKey("description")) {
             networking.setDescription(StringUtils.trim((String) paramMap.get("description")));
        }

        return networking;
    }
}
