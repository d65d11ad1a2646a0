package com.jalderia.upm.constant;

/**
 * 监控中指标相关常量类
 */
public class MetricConstants {

    /**
     * 状态
     */
    public static final String STATUS = "status";

    /**
     * CPU利用率
     */
    public static final String CPU_USAGE = "cpu_usage";

    /**
     * 内存使用率
     */
    public static final String MEM_USAGE = "mem_usage";

    /**
     * 连接数
     */
    public static final String CONNECTION = "connection";

    /**
     * 命中数
     */
    public static final String HIT = "hit";

    /**
     * QPS
     */
    public static final String QPS = "qps";

    /**
     * SELECT
     */
    public static final String OPS_SELECT = "ops_select";

    /**
     * INSERT
     */
    public static final String OPS_INSERT = "ops_insert";

    /**
     * UPDATE
     */
    public static final String OPS_UPDATE = "ops_update";

    /**
     * DELETE
     */
    public static final String OPS_DELETE = "ops_delete";

}
