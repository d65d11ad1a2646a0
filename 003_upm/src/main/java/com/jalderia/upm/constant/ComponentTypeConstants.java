package com.jalderia.upm.constant;

/**
 * 检测组件类型常量类
 */
public class ComponentTypeConstants {

    /**
     * mgm
     */
    public static final String MGM_TYPE = "mgm";

    /**
     * 热备服务接口
     */
    public static final String POLYMERIZER_TYPE = "polymerizer";

    /**
     * 服务注册中心
     */
    public static final String REGISTRY_TYPE = "registry";

    /**
     * docker-swarm插件可用性检测
     */
    public static final String DOCERK_PLUGIN_STATUS = "docker_plugin_status";

    /**
     * swarm-agent可用性检测
     */
    public static final String SWARM_AGENT_STATUS = "swarm_agent_status";

    /**
     * docker可用性检测
     */
    public static final String DOCKER_STATUS = "docker_status";

    /**
     * mgm检测组件状态标识-正常运行
     */
    public static final String STATUS_PASSING = "passing";

    /**
     * mgm检测组件状态标识-不可用
     */
    public static final String STATUS_CRITICAL = "critical";

    /**
     * mgm检测组件状态标识-未知
     */
    public static final String STATUS_UNKNOWN = "unknown";



}
