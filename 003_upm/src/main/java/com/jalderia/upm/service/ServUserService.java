/*
 * Manages the proxy users of a service through the HTTP API of its switch-manager sub-services,
 * using Smlib for the calls. Each public method follows the same path. It loads the service
 * through servDao and answers 410 if the service is missing. It answers 400 unless the service
 * definition is upsql_upproxy_swm. It then resolves the site, and for every "switch_manager"
 * sub-service with a relate id it gets addresses from listIpAndPortFromMGM and tries them in order
 * until one answers. buildSwmUser turns request parameters into an Smlib User, and buildUserDto
 * turns SWM JSON back into a ServUserDto. Unexpected exceptions become APIException.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.ServUserCheck;
import com.jalderia.upm.dto.ServUserDto;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import smlib.Resp;
import smlib.Smlib;
import smlib.User;

/**
 * 服务用户管理
 *
 */
@Service
public class ServUserService extends BaseService {

    /**
     * Validates the parameter maps of save and update; when it reports an error, its status and
     * message are returned to the caller unchanged.
     */
    @Resource
    private ServUserCheck servUserCheck;
    /**
     * 查询所有用户
     *
     * @return
     * @throws APIException
     */
    public RespJson list(String servId) throws APIException {
        // Collects users from every matching sub-service into one array, asking one reachable
        // address per sub-service for the topology and then each user's details.
        try {
            // Shared across all matching sub-services; if none match, an empty array is returned
            // with OK.
            JSONArray results = new JSONArray();
            ServEntity serv = servDao.getBase(servId);
            if (serv == null) {
                logger.warn("服务不存在");
                return RespJsonFactory.build(410, "服务不存在") ;
            }
            // The getter chains assume order, definition, area and site are present; a null
            // anywhere throws, and the outer catch turns that into an APIException.
            String servType = serv.getOrder().getDefinitionServ().getName();
            if (!"upsql_upproxy_swm".equals(servType)) {
                logger.warn("该类型服务无用户");
                return RespJsonFactory.build(400, "该类型服务无用户") ;
            }
            String siteId = serv.getOrder().getArea().getSite().getId();
            List<SubServEntity> subServs = serv.getSubServs();
            for (SubServEntity subServ : subServs) {
                String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
                // Sub-services of other definitions, or with a blank relate id, are skipped
                // without any response.
                if ("switch_manager".equals(dfServType) && StringUtils.isNotBlank(subServ.getRelateId())) {
                    List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
                    // An empty address list ends the whole request with 410, discarding users
                    // already gathered from earlier sub-services.
                    if (ipAndPorts.size() == 0) {
                        logger.warn("获取不到SWM地址");
                        return RespJsonFactory.build(410, "获取不到SWM地址") ;
                    }
                    Resp resp = null;
                    // Failover loop: a non-200 status or an exception moves on to the next
                    // address, and resp keeps the latest response for the check after the loop.
                    for (Map<String, Object> ipAndPort : ipAndPorts) {
                        String url = new StringBuilder("http://").append((String) ipAndPort.get("ip")).append(":").append(ipAndPort.get("port")).toString();
                        try {
                            logger.info("调用swm拓扑接口");
                            resp = Smlib.GetTopology(url);
                            if (resp.status != 200) {
                                continue;
                            }
                            JSONObject topologyInfo = JSONObject.parseObject(resp.content);
                            // Empty content parses to null; break stops trying other addresses
                            // while resp still reads 200, so this sub-service quietly adds no
                            // users.
                            if (topologyInfo == null) {
                                break;
                            }
                            // Only the keys of proxy_users are used, as usernames; their values
                            // are ignored.
                            JSONObject proxyUsers = topologyInfo.getJSONObject("proxy_users");
                            if (proxyUsers == null) {
                                break;
                            }
                            JSONArray addressUsers = new JSONArray();
                            for (Map.Entry<String, Object> user : proxyUsers.entrySet()) {
                                logger.info("调用swm用户查询接口");
                                // Details are fetched from the same address that returned the
                                // topology, with one call per user.
                                Resp userResp = Smlib.GetUser(url, user.getKey());
                                // A single failed user lookup aborts the whole list with that
                                // status, even though other addresses were not tried.
                                if (userResp.status != 200) {
                                    logger.warn(new StringBuilder("调用swm用户接口异常：").append(userResp.content).toString());
                                    return RespJsonFactory.build(userResp.status, new StringBuilder("调用swm用户接口异常：").append(userResp.content).toString()) ;
                                }
                                JSONObject userInfo = JSONObject.parseObject(userResp.content);
                                // buildUserDto returns null for empty content, so a null entry can
                                // be added.
                                ServUserDto servUser = buildUserDto(userInfo);
                                addressUsers.add(servUser);
                            }
                            // Users are added only after every lookup at this address has
                            // finished, so an exception partway through leaves results untouched
                            // while the next address is tried.
                            results.addAll(addressUsers);
                            // The first address that answers wins; the remaining addresses of this
                            // sub-service are not queried.
                            break;
                        } catch (Exception e) {
                            // The exception is dropped without logging; only the final status
                            // check reports a failure.
                            continue;
                        }
                    }

                    // resp keeps the last response any address returned, since a call that throws
                    // leaves it unchanged. It is null only if every address threw before
                    // answering, which is reported as 500. An exception after a 200 arrived, for
                    // example while parsing, leaves resp at 200, so this check passes without the
                    // users of that address.
                    if (resp == null || resp.status != 200) {
                        int status = 500;
                        String msg = "规定时间内得不到响应";
                        if (resp != null) {
                            status = resp.status;
                            msg = resp.content;
                        }
                        logger.warn(new StringBuilder("调用swm拓扑接口异常：").append(msg).toString());
                        return RespJsonFactory.build(status, new StringBuilder("调用swm拓扑接口异常：").append(msg).toString()) ;
                    }

                }
            }
            return RespJsonFactory.buildOK(results);
        } catch (Exception e) {
            logger.error("用户查询异常", e);
            throw new APIException(new StringBuilder("用户查询异常:").append(e.getMessage()).toString()) ;
        }
    }

    /**
     * 查询用户
     *
     * @param servId
     * @param username
     * @return
     * @throws APIException
     */
    public RespJson get(String servId, String username) throws APIException {
        // Same lookup path as list, but it returns the first user found rather than collecting
        // results.
        try {
            ServEntity serv = servDao.getBase(servId);
            if (serv == null) {
                logger.warn("服务不存在");
                return RespJsonFactory.build(410, "服务不存在") ;
            }
            String servType = serv.getOrder().getDefinitionServ().getName();
            if (!"upsql_upproxy_swm".equals(servType)) {
                logger.warn("该类型服务无用户");
                return RespJsonFactory.build(400, "该类型服务无用户") ;
            }
            String siteId = serv.getOrder().getArea().getSite().getId();
            List<SubServEntity> subServs = serv.getSubServs();
            for (SubServEntity subServ : subServs) {
                String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
                if ("switch_manager".equals(dfServType) && StringUtils.isNotBlank(subServ.getRelateId())) {
                    List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
                    if (ipAndPorts.size() == 0) {
                        logger.warn("获取不到SWM地址");
                        return RespJsonFactory.build(410, "获取不到SWM地址") ;
                    }
                    Resp resp = null;
                    for (Map<String, Object> ipAndPort : ipAndPorts) {
                        String url = new StringBuilder("http://").append((String) ipAndPort.get("ip")).append(":").append(ipAndPort.get("port")).toString();
                        try {
                            logger.info("调用swm用户查询接口");
                            // Asks the address directly for one user by name, with no topology
                            // call.
                            resp = Smlib.GetUser(url, username);
                            if (resp.status != 200) {
                                continue;
                            }
                            JSONObject userInfo = JSONObject.parseObject(resp.content);
                            ServUserDto servUser = buildUserDto(userInfo);
                            // Returns on the first successful address of the first matching
                            // sub-service; later sub-services are not consulted.
                            return RespJsonFactory.buildOK(servUser);
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    // If parsing throws after a 200, resp stays 200, this check passes, and the
                    // loop goes on to the next sub-service.
                    if (resp == null || resp.status != 200) {
                        int status = 500;
                        String msg = "规定时间内得不到响应";
                        if (resp != null) {
                            status = resp.status;
                            msg = resp.content;
                        }
                        logger.warn(new StringBuilder("调用swm用户接口异常：").append(msg).toString());
                        return RespJsonFactory.build(status, new StringBuilder("调用swm用户接口异常：").append(msg).toString()) ;
                    }

                }
            }
            // Reached when no switch-manager sub-service answered with a user: OK with no body.
            return RespJsonFactory.buildOK();
        } catch (Exception e) {
            logger.error("用户获取异常", e);
            throw new APIException(new StringBuilder("用户获取异常:").append(e.getMessage()).toString()) ;
        }
    }

    /**
     * 新增用户
     *
     * @param paramMap
     * @return
     * @throws APIException
     */
    public RespJson save(Map<String, Object> paramMap) throws APIException {
        // The action key drives both the dictionary text used in error messages and the operate
        // log entry.
        String operateAcion = "add";
        // Evaluated before the try, so a failure here is not wrapped in APIException.
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try {
            // Validation runs before the service is loaded, so malformed input never triggers a
            // database or SWM call.
            CheckResult chkRS = servUserCheck.checkSave(paramMap);
            if (chkRS.isError()) {
                logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg()) ;
            }
            String servId = (String) paramMap.get("servId");
            ServEntity serv = servDao.getBase(servId);
            if (serv == null) {
                logger.warn("服务不存在");
                return RespJsonFactory.build(410, "服务不存在") ;
            }
            String servType = serv.getOrder().getDefinitionServ().getName();
            if (!"upsql_upproxy_swm".equals(servType)) {
                logger.warn("该类型服务无用户");
                return RespJsonFactory.build(400, "该类型服务无用户") ;
            }
            String siteId = serv.getOrder().getArea().getSite().getId();
            List<SubServEntity> subServs = serv.getSubServs();
            for (SubServEntity subServ : subServs) {
                String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
                if ("switch_manager".equals(dfServType) && StringUtils.isNotBlank(subServ.getRelateId())) {
                    List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
                    if (ipAndPorts.size() == 0) {
                        logger.warn("获取不到SWM地址");
                        return RespJsonFactory.build(410, "获取不到SWM地址") ;
                    }
                    // Built once per sub-service from the request and sent unchanged to each
                    // address tried.
                    User user = buildSwmUser(paramMap);
                    // The shard comes from the service order, not from the request.
                    user.setShard(serv.getOrder().getSharding());
                    Resp resp = null;
                    for (Map<String, Object> ipAndPort : ipAndPorts) {
                        String url = new StringBuilder("http://").append((String) ipAndPort.get("ip")).append(":").append(ipAndPort.get("port")).toString();
                        try {
                            logger.info("调用swm新增用户接口");
                            resp = Smlib.AddUser(url, user);
                            // Both 200 and 201 count as success; any other status moves on to the
                            // next address.
                            if (resp.status != 201 && resp.status != 200) {
                                continue;
                            }
                            // Stops after the first success, so each sub-service receives the new
                            // user at one address only.
                            break;
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    // A failing sub-service returns an error, but users already added by earlier
                    // sub-services stay added.
                    if (resp == null || (resp.status != 201 && resp.status != 200)) {
                        int status = 500;
                        String msg = "规定时间内得不到响应";
                        if (resp != null) {
                            status = resp.status;
                            msg = resp.content;
                        }
                        logger.warn(new StringBuilder("调用swm用户接口异常：").append(msg).toString());
                        return RespJsonFactory.build(status, new StringBuilder("调用swm用户接口异常：").append(msg).toString()) ;
                    }
                }
            }
            // Logged only after every matching sub-service succeeded; the username fills both name
            // arguments.
            saveOperateLog("serv_user", operateAcion, (String) paramMap.get("username"), (String) paramMap.get("username"));
            // 201 with no body, even when no switch-manager sub-service existed and nothing was
            // sent.
            return RespJsonFactory.buildCreated() ;
        } catch (Exception e) {
            logger.error(new StringBuilder("服务用户").append(operateAcionText).append("异常").toString(), e);
            throw new APIException(new StringBuilder("服务用户").append(operateAcionText).append("异常").append(e.getMessage()).toString()) ;
        }
    }

    /**
     * 编辑用户
     *
     * @param paramMap
     * @return
     * @throws APIException
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson update(Map<String, Object> paramMap) throws APIException {
        // With rollbackFor APIException, only the thrown path rolls back database work such as the
        // operate log; error responses returned as RespJson do not throw and roll nothing back,
        // and the remote SWM calls are outside the transaction.
        String operateAcion = "update";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try {
            CheckResult chkRS = servUserCheck.checkUpdate(paramMap);
            if (chkRS.isError()) {
                logger.warn(chkRS.getErrorMsg());
                return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg()) ;
            }
            String servId = (String) paramMap.get("servId");
            ServEntity serv = servDao.getBase(servId);
            if (serv == null) {
                logger.warn("服务不存在");
                return RespJsonFactory.build(410, "服务不存在") ;
            }
            String servType = serv.getOrder().getDefinitionServ().getName();
            if (!"upsql_upproxy_swm".equals(servType)) {
                logger.warn("该类型服务无用户");
                return RespJsonFactory.build(400, "该类型服务无用户") ;
            }
            String siteId = serv.getOrder().getArea().getSite().getId();
            List<SubServEntity> subServs = serv.getSubServs();
            for (SubServEntity subServ : subServs) {
                String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
                if ("switch_manager".equals(dfServType) && StringUtils.isNotBlank(subServ.getRelateId())) {
                    List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
                    if (ipAndPorts.size() == 0) {
                        logger.warn("获取不到SWM地址");
                        return RespJsonFactory.build(410, "获取不到SWM地址") ;
                    }
                    // The full user, rebuilt from the request, is sent, so fields missing from
                    // paramMap go out with User's defaults.
                    User user = buildSwmUser(paramMap);
                    user.setShard(serv.getOrder().getSharding());
                    Resp resp = null;
                    for (Map<String, Object> ipAndPort : ipAndPorts) {
                        String url = new StringBuilder("http://").append((String) ipAndPort.get("ip")).append(":").append(ipAndPort.get("port")).toString();
                        try {
                            logger.info("调用swm用户编辑接口");
                            // Same success rule and failover as save: 200 or 201 from the first
                            // address that answers.
                            resp = Smlib.UpdateUser(url, user);
                            if (resp.status != 201 && resp.status != 200) {
                                continue;
                            }
                            break;
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    if (resp == null || (resp.status != 201 && resp.status != 200)) {
                        int status = 500;
                        String msg = "规定时间内得不到响应";
                        if (resp != null) {
                            status = resp.status;
                            msg = resp.content;
                        }
                        logger.warn(new StringBuilder("调用swm用户接口异常：").append(msg).toString());
                        return RespJsonFactory.build(status, new StringBuilder("调用swm用户接口异常：").append(msg).toString()) ;
                    }
                }
            }
            saveOperateLog("serv_user", operateAcion, (String) paramMap.get("username"), (String) paramMap.get("username"));
            // Answers 200 with no body once every matching sub-service accepted the update.
            return RespJsonFactory.buildOK();
        } catch (Exception e) {
            logger.error(new StringBuilder("服务用户").append(operateAcionText).append("异常").toString(), e);
            throw new APIException(new StringBuilder("服务用户").append(operateAcionText).append("异常").append(e.getMessage()).toString()) ;
        }
    }

    /**
     * 移除用户
     *
     * @param servId
     * @param username
     * @return
     * @throws APIException
     */
    @Transactional(rollbackFor = APIException.class)
    public RespJson remove(String servId, String username) throws APIException {
        String operateAcion = "remove";
        String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
        try {
            ServEntity serv = servDao.getBase(servId);
            if (serv == null) {
                logger.warn("服务不存在");
                return RespJsonFactory.build(410, "服务不存在") ;
            }
            String servType = serv.getOrder().getDefinitionServ().getName();
            if (!"upsql_upproxy_swm".equals(servType)) {
                logger.warn("该类型服务无用户");
                return RespJsonFactory.build(400, "该类型服务无用户") ;
            }
            String siteId = serv.getOrder().getArea().getSite().getId();
            List<SubServEntity> subServs = serv.getSubServs();
            for (SubServEntity subServ : subServs) {
                String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
                if ("switch_manager".equals(dfServType) && StringUtils.isNotBlank(subServ.getRelateId())) {
                    List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
                    if (ipAndPorts.size() == 0) {
                        logger.warn("获取不到SWM地址");
                        return RespJsonFactory.build(410, "获取不到SWM地址") ;
                    }
                    // Deletion needs only the username; no other User fields are set.
                    User user = new User();
                    user.setUserName(username);
                    Resp resp = null;
                    for (Map<String, Object> ipAndPort : ipAndPorts) {
                        String url = new StringBuilder("http://").append((String) ipAndPort.get("ip")).append(":").append(ipAndPort.get("port")).toString();
                        try {
                            logger.info("调用swm用户删除接口");
                            // Same 200 or 201 rule and failover as save.
                            resp = Smlib.DeleteUser(url, user);
                            if (resp.status != 201 && resp.status != 200) {
                                continue;
                            }
                            break;
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    // A failure on a later sub-service leaves earlier deletions in place and skips
                    // the operate log.
                    if (resp == null || (resp.status != 201 && resp.status != 200)) {
                        int status = 500;
                        String msg = "规定时间内得不到响应";
                        if (resp != null) {
                            status = resp.status;
                            msg = resp.content;
                        }
                        logger.warn(new StringBuilder("调用swm用户接口异常：").append(msg).toString());
                        return RespJsonFactory.build(status, new StringBuilder("调用swm用户接口异常：").append(msg).toString()) ;
                    }
                }
            }
            saveOperateLog("serv_user", operateAcion, username, username);
            // 204 once every matching sub-service accepted the deletion.
            return RespJsonFactory.buildNoContent();
        } catch (Exception e) {
            logger.error(new StringBuilder("服务用户").append(operateAcionText).append("异常").toString(), e);
            throw new APIException(new StringBuilder("服务用户").append(operateAcionText).append("异常").append(e.getMessage()).toString()) ;
        }
    }

    /**
     * 构建SWM的User对象
     *
     * @param paramMap
     * @return
     */
    private User buildSwmUser(Map<String, Object> paramMap) {
        User user = new User();
        // An unrecognised model falls to default and leaves both flags at User's own defaults; a
        // present but null model makes the String switch throw.
        if (paramMap.containsKey("model")) {
            String model = (String) paramMap.get("model");
            // Model maps to two flags: rw gives neither, rw_split gives only RwSplit, read_only
            // gives only ReadOnly.
            switch (model) {
                case "rw":
                    user.setReadOnly(false);
                    user.setRwSplit(false);
                    break;
                case "rw_split":
                    user.setReadOnly(false);
                    user.setRwSplit(true);
                    break;
                case "read_only":
                    user.setReadOnly(true);
                    user.setRwSplit(false);
                    break;
                default:
                    break;
            }
        }

        if (paramMap.containsKey("authType")) {
            String authType = (String) paramMap.get("authType");
            // The request's auth type is stored as the code that definitionCache maps it to,
            // before branching on the raw value.
            user.setAuthType(definitionCache.getDefinitionCodeFromCache("serv_user_auth_type", authType));
            // Password auth sends the trimmed password; dbpm auth sends the trimmed username as
            // the dbpm name; any other type sends neither.
            if ("password".equals(authType)) {
                if (paramMap.containsKey("password")) {
                    user.setPassword(StringUtils.trim((String) paramMap.get("password")));
                }
            } else if ("dbpm".equals(authType)) {
                if (paramMap.containsKey("username")) {
                    user.setDbpmName(StringUtils.trim((String) paramMap.get("username")));
                }
            }
        }
        // Username is trimmed, so " bob " reaches SWM as "bob".
        if (paramMap.containsKey("username")) {
            user.setUserName(StringUtils.trim((String) paramMap.get("username")));
        }
        if (paramMap.containsKey("whiteIps")) {
            List<String> whiteIps = (List<String>) paramMap.get("whiteIps");
            // An empty list leaves the white list unset rather than sending an empty array; the
            // black list below follows the same rule.
            if (whiteIps.size() > 0) {
                user.setWhiteList(whiteIps.toArray(new String[whiteIps.size()]));
            }
        }
        if (paramMap.containsKey("blackIps")) {
            List<String> blackIps = (List<String>) paramMap.get("blackIps");
            if (blackIps.size() > 0) {
                user.setBlackList(blackIps.toArray(new String[blackIps.size()]));
            }
        }
        if (paramMap.containsKey("dbPrivileges")) {
            // Each database name keeps its list of privileges as an array; e.g. {"db1":
            // ["select","insert"]} becomes db1 -> ["select","insert"]. A value that is not a List
            // throws ClassCastException.
            Map<String, Object> dbPrivileges = (Map<String, Object>) paramMap.get("dbPrivileges");
            Map<String, String[]> privileges = new HashMap<>();
            for (Map.Entry<String, Object> entry : dbPrivileges.entrySet()) {
                List<String> value = (List<String>) entry.getValue();
                privileges.put(entry.getKey(), value.toArray(new String[value.size()]));
            }
            user.setDbPrivileges(privileges);
        }
        return user;
    }

    /**
     * 拼装ServUser
     *
     * @param swmUserInfo
     * @return
     */
    private ServUserDto buildUserDto(JSONObject swmUserInfo) {
        // Returns null when the SWM content was empty and parsed to null.
        if (swmUserInfo == null) {
            return null;
        }
        ServUserDto servUser = new ServUserDto();
        servUser.setUsername(swmUserInfo.getString("UserName"));
        boolean readOnly = swmUserInfo.getBooleanValue("ReadOnly");
        boolean rwSplit = swmUserInfo.getBooleanValue("RwSplit");
        // Reverses buildSwmUser's model flags; if both flags are true no model is set, and the
        // text lookup below receives null.
        if (!readOnly && !rwSplit) {
            servUser.setModel("rw");
        } else if (!readOnly && rwSplit) {
            servUser.setModel("rw_split");
        } else if (readOnly && !rwSplit) {
            servUser.setModel("read_only");
        }
        servUser.setModelText(dictTypeCache.getTextFromCache("serv_user_model", servUser.getModel()));
        String authType = swmUserInfo.getString("AuthType");
        // SWM's auth type code is converted back to the dictionary code, which is then used to
        // look up the display text.
        servUser.setAuthType(definitionCache.getDictCodeFromCache("serv_user_auth_type", authType));
        servUser.setAuthTypeText(dictTypeCache.getTextFromCache("serv_user_auth_type", servUser.getAuthType()));
        JSONArray whites = swmUserInfo.getJSONArray("WhiteList");
        if(whites != null) {
            List<String> whiteIps = new ArrayList<>(whites.size());
            // The list is attached before it is filled; adding to the same reference still fills
            // the DTO's list.
            servUser.setWhiteIps(whiteIps);
            for (int i = 0; i < whites.size(); i++) {
                whiteIps.add(whites.getString(i));
            }
        }
        JSONArray blacks = swmUserInfo.getJSONArray("BlackList");
        if(blacks != null) {
            // An absent BlackList leaves blackIps unset, while an empty one gives an empty list.
            List<String> blackIps = new ArrayList<>(blacks.size());
            servUser.setBlackIps(blackIps);
            for (int i = 0; i < blacks.size(); i++) {
                blackIps.add(blacks.getString(i));
            }
        }
        JSONObject dbPrivilegesInfo = swmUserInfo.getJSONObject("DbPrivilegesMap");
        if(dbPrivilegesInfo != null) {
            Map<String, List<String>> dbPrivileges = new HashMap<>();
            servUser.setDbPrivileges(dbPrivileges);
            for (Map.Entry<String, Object> map : dbPrivilegesInfo.entrySet()) {
                // Each database entry must be a JSON array; any other value type throws
                // ClassCastException.
                JSONArray privilegesInfo = (JSONArray) map.getValue();
                List<String> privileges = new ArrayList<>(privilegesInfo.size());
                dbPrivileges.put(map.getKey(), privileges);
                for (int i = 0; i < privilegesInfo.size(); i++) {
                    privileges.add(privilegesInfo.getString(i));
                }
            }
        }
        // Only the fields read above are copied; other keys in the SWM JSON are dropped.
        return servUser;
    }

}
