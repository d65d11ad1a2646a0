package com.jalderia.upm.constant;

/**
 * 接口类型相关常量类
 */
public class SysConstants {

    /**
     * 接口类型-mgm接口
     */
    public static final String INTERFACE_TYPE_MGM = "interface_type_mgm";

    /**
     * 接口类型-hs接口
     */
    public static final String INTERFACE_TYPE_HS = "interface_type_hs";

    /**
     * mgm接口版本号
     */
    public static final String  MGM_VERSION = "v1.0";

    /**
     * hs接口版本号
     */
    public static final String  HS_VERSION = "v1";

    /**
     * upsql相关service的服务标识编码
     */
    public static final String  SERV_UPSQL_UPPROXY_SWM_CODE = "upsql_upproxy_swm";

    /**
     * upredis相关service的服务标识编码
     */
    public static final String  SERV_UPREDIS_URPROXY_SENTINEL_CODE = "upredis_urproxy_sentinel";

    /**
     * 子服务标识名称-upsql
     */
    public static final String  SUBSERV_UPSQL_NAME = "upsql";

    /**
     * 子服务标识名称-upproxy
     */
    public static final String  SUBSERV_UPPROXY_NAME = "upproxy";

    /**
     * 子服务标识名称-switch_manager
     */
    public static final String  SUBSERV_SWM_NAME = "switch_manager";

    /**
     * 子服务标识名称-upredis
     */
    public static final String  SUBSERV_UPREDIS_NAME = "upredis";

    /**
     * 子服务标识名称-urproxy
     */
    public static final String  SUBSERV_URPROXY_NAME = "urproxy";

    /**
     * 子服务标识名称-sentinel
     */
    public static final String  SUBSERV_SENTINEL_NAME = "sentinel";

    /**
     * mysql的服务标识编码
     */

    public static final String  SERV_MYSQL_CODE = "mysql";

    /**
     * mysql的子服务标识名称
     */
    public static final String  SUBSERV_MYSQL_NAME = "mysql";

    /**
     * redis的服务标识编码
     */

    public static final String  SERV_REDIS_CODE = "redis";

    /**
     * redis的子服务标识名称
     */
    public static final String  SUBSERV_REDIS_NAME = "redis";
}
