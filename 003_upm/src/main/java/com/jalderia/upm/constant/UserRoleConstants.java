package com.jalderia.upm.constant;

/**
 * 用户相关常量类
 */
public class UserRoleConstants {

    /**
     * 角色编码-普通租户
     */
    public static final String TENANT = "tenant";

    /**
     * 角色编码-管理员
     */
    public static final String ADMIN = "admin";

}
