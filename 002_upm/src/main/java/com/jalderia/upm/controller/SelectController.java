/*
 * Serves read-only GET endpoints under v1.0/selections. Each one returns a list of SelectDto
 * option entries fetched from the injected SelectService. Every handler passes its query
 * parameters straight through as service arguments, and the class keeps no state besides the
 * service, so the endpoints need no call order. Most endpoints call a dedicated service method
 * that filters by site, area, cluster, service type, software type or business system. About a
 * dozen call the generic listName method with a fixed category key instead. There is no try/catch
 * here, so any exception from the service reaches Spring's own error handling.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.dto.SelectDto;
import com.jalderia.upm.service.SelectService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * These handlers return the bare list rather than a RespJson wrapper and never set a status, so a
 * successful call gets Spring's default status.
 */
@Controller
@RequestMapping("v1.0/selections")
public class SelectController {

    /**
     * This is the only collaborator, and every handler in the class shares it.
     */
    @Resource
    private SelectService selectService;

    // 获取所有用户角色
    @RequestMapping(value = "roles", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listUserRoles() {
        return selectService.listUserRoleName();
    }

    // 获取所有用户组
    @RequestMapping(value = "groups", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listUserGroups() {
        return selectService.listUserGroupName();
    }


    // 获取所有站点
    @RequestMapping(value = "sites", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listSite() {
        return selectService.listSiteName();
    }

    // 根据站点id, 备份存储启用状态 获取备份存储
    @RequestMapping(value = "backup_storages", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listBackupStorage(@RequestParam(value = "site", required = true) String siteId,
                                             @RequestParam(value = "enabled", required = false) Boolean enabled) {
        // Because enabled is optional, the service receives null rather than false when the query
        // omits it. Site is required, so a request without it is rejected by Spring before this
        // method runs.
        return selectService.listBackupStorageName(siteId, enabled);
    }

    // 根据站点id, 可用区启用状态 获取可用区
    @RequestMapping(value = "areas", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listAreaName(@RequestParam(value = "site", required = true) String siteId,
                                        @RequestParam(value = "enabled", required = false) Boolean enabled) {
        // The enabled flag follows the same rule as in the backup storage lookup: an absent value
        // arrives at the service as null.
        return selectService.listAreaName(siteId, enabled);
    }

    // 根据站点id, 网络启用状态 获取未使用的网络
    @RequestMapping(value = "networkings/unused", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listNetworkingName(@RequestParam(value = "site", required = true) String siteId,
                                              @RequestParam(value = "enabled", required = false) Boolean enabled) {
        // Only the unused networks are asked for here, as the path suffix shows. Site is required
        // and enabled is optional.
        return selectService.listUnusedNetworkingName(siteId, enabled);
    }

    // 根据可用区id, 集群启用状态 获取集群
    @RequestMapping(value = "clusters", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listClusterName(@RequestParam(value = "area", required = true) String areaId,
                                           @RequestParam(value = "enabled", required = false) Boolean enabled) {
        // This lookup filters by area id instead of site id, so a caller can chain areas, then
        // clusters, then hosts.
        return selectService.listClusterName(areaId, enabled);
    }

    // 根据站点id, 集群id 获取宿主机
    @RequestMapping(value = "hosts", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listHostName(@RequestParam(value = "site", required = false) String siteId,
                                        @RequestParam(value = "cluster", required = false) String clusterId) {
        // Both filters are optional, so the service may receive null for site, for cluster, or for
        // both. The result in those cases is decided by the service.
        return selectService.listHostName(siteId, clusterId);
    }

    // 根据站点id 获取sanname
    @RequestMapping(value = "sans", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listSanName(@RequestParam(value = "site", required = false) String siteId) {
        // Site is optional here, unlike most site-filtered endpoints, so a missing value reaches
        // the service as null.
        return selectService.listSanName(siteId);
    }

    // 获取所有软件类型
    @RequestMapping(value = "softwares", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listSoftware() {
        return selectService.listSoftware();
    }

    // 根据软件类型 获取软件主次版本
    @RequestMapping(value = "software/major_minor_versions", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listSoftwareMainVersion(@RequestParam(value = "software_type", required = true) String definitionSubServName) {
        // The software_type query parameter is bound to definitionSubServName, the same argument
        // that archs, aps and scales take from subserv_type. The same value therefore feeds all of
        // these lookups.
        return selectService.listSoftwareMajorAndMinorVersion(definitionSubServName);

    }

    // 获取所有服务类型
    @RequestMapping(value = "serv_types", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listServType() {
        return selectService.listServType();
    }

    // 根据服务类型、软件类型, 获取cpu 架构
    @RequestMapping(value = "archs", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listArch(@RequestParam(value = "serv_type", required = true) String definitionServCode,
                                    @RequestParam(value = "subserv_type", required = true) String definitionSubServName) {
        // Both serv_type and subserv_type are required, and a request missing either is rejected
        // before this runs. The same rule holds for the aps and scales endpoints below.
        return selectService.listArchName(definitionServCode, definitionSubServName);
    }

    // 根据服务类型、软件类型, 获取AP
    @RequestMapping(value = "aps", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listAccessPoint(@RequestParam(value = "serv_type", required = true) String definitionServCode,
                                           @RequestParam(value = "subserv_type", required = true) String definitionSubServName) {
        return selectService.listAccessPointNum(definitionServCode, definitionSubServName);
    }

    // 根据服务类型、软件类型, 获取规模
    @RequestMapping(value = "scales", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listScale(@RequestParam(value = "serv_type", required = true) String definitionServCode,
                                     @RequestParam(value = "subserv_type", required = true) String definitionSubServName) {
        return selectService.listScaleName(definitionServCode, definitionSubServName);
    }

    // 根据站点id, 软件类型, 启用状态 获取软件版本
    @RequestMapping(value = "software/versions", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listVersion(@RequestParam(value = "site", required = true) String siteId,
                                       @RequestParam(value = "software_type", required = true) String definitionSubServName,
                                       @RequestParam(value = "enabled", required = false) Boolean enabled) {
        // This endpoint combines three filters: required site and software type, plus an optional
        // enabled flag that is null when it is omitted.
        return selectService.listVersion(siteId, definitionSubServName, enabled);
    }


    // 获取所有业务系统
    @RequestMapping(value = "business_systems", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listBusinessSystemName() {
        return selectService.listBusinessSystemName();
    }

    // 根据业务系统 获取业务子系统
    @RequestMapping(value = "business_subsystems", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listSubsystem(@RequestParam(value = "business_system", required = true) String businessSystemId) {
        // The business_system id is required, so callers must list business systems first to
        // obtain a valid id.
        return selectService.listBusinessSubSystemName(businessSystemId);
    }

    // 查询san厂商列表
    @RequestMapping(value = "san_vendors", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listSanVendor() {
        return selectService.listSanVendor();
    }

    // 根据服务类型获取套餐
    @RequestMapping(value = "combos", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listCombo(@RequestParam(value = "serv_type", required = true) String definitionServCode) {
        // The required serv_type value is passed to the service as definitionServCode, the same
        // argument that archs, aps and scales receive.
        return selectService.listCombo(definitionServCode);
    }

    // 根据启用状态 获取权限信息
    @RequestMapping(value = "privileges", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listPrivilege(@RequestParam(value = "enabled", required = false) Boolean enabled) {
        // This is the only filter, and it is optional, so an absent enabled parameter hands null
        // to the service.
        return selectService.listPrivilege(enabled);
    }

    // 获取region的列表
    @RequestMapping(value = "regions", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listRegion() {
        // From here down to order_status, each endpoint calls listName with a category key. The
        // key is the path segment without its trailing plural s: for example, regions becomes
        // region and backup_storage_types becomes backup_storage_type. The exceptions are
        // network_bandwidth and order_status, which are passed unchanged. A new category needs a
        // new handler whose key matches what the service looks up.
        return selectService.listName("region");
    }

    // 获取备份存储类型
    @RequestMapping(value = "backup_storage_types", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listBackupStorageType() {
        return selectService.listName("backup_storage_type");
    }

    // 获取存储类型
    @RequestMapping(value = "storage_types", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listStorageType() {
        return selectService.listName("storage_type");
    }

    // 获取网卡带宽
    @RequestMapping(value = "network_bandwidth", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listNetworkBandwidth() {
        return selectService.listName("network_bandwidth");
    }

    // 获取数据目录类型
    @RequestMapping(value = "data_dir_types", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listdataDirType() {
        return selectService.listName("data_dir_type");
    }

    // 获取日志目录类型
    @RequestMapping(value = "log_dir_types", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listLogDirType() {
        return selectService.listName("log_dir_type");
    }

    // 获取数据范围
    @RequestMapping(value = "data_scopes", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listDataScope() {
        return selectService.listName("data_scope");
    }

    // 获取备份类型
    @RequestMapping(value = "backup_types", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listBackupType() {
        return selectService.listName("backup_type");
    }

    // 获取字符集
    @RequestMapping(value = "character_sets", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listCharacterSet() {
        return selectService.listName("character_set");
    }

    // 获取策略类型
    @RequestMapping(value = "strategy_types", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listStrategyType() {
        return selectService.listName("strategy_type");
    }

    // 获取服务用户模式
    @RequestMapping(value = "serv_user_models", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listServUserModel() {
        return selectService.listName("serv_user_model");
    }

    // 获取服务用户认证类型
    @RequestMapping(value = "serv_user_auth_types", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listServUserAuthType() {
        return selectService.listName("serv_user_auth_type");
    }

    // 获取工单状态
    @RequestMapping(value = "order_status", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listOrderStatus() {
        return selectService.listName("order_status");
    }

    // 获取监控项类型
    @RequestMapping(value = "monitor_metric_types", method = RequestMethod.GET)
    @ResponseBody
    public List<SelectDto> listMonitorType() {
        // Monitor metric types do not go through the generic listName keys; they have their own
        // service method.
        return selectService.listMonitorTypeName();
    }

}
