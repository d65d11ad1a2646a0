/*
 * Holds the string values stored under dictionary types. The section comments group them into
 * region, compute host, work order, business system, automation, database, backup, service account
 * and monitoring values, and the matching type keys are in DictTypeConstants, such as HOST_STATUS,
 * ORDER_STATUS and SERV_STATUS. Many values share one literal across groups. "passing" and
 * "critical" stand for mgm, hs, service, sub-service and unit status, and "warning" for every one
 * of these except unit status, so a value alone does not tell which group it came from. The order
 * statuses "unapproved" and "unapprove" are distinct values that differ only in their final
 * letter.
 */
package com.jalderia.upm.constant;

/**
 * 字典值常量类
 */
public class DictConstants {

    //区域定位相关

    /**
     * 关系数据库类型
     */
    public static final String DATABASE_TYPE_RDS = "rds";

    /**
     * 数据范围-全部权限
     */
    public static final String DATA_SCOPE_ALL = "all";

    /**
     * 数据范围-仅自己
     */
    public static final String DATA_SCOPE_ONESELF = "oneself";

    /**
     * 状态mgm-正常运行
     */
    public static final String STATUS_MGM_PASSING = "passing";

    /**
     * 状态mgm-警告
     */
    public static final String STATUS_MGM_WARNING = "warning";

    /**
     * 状态mgm-严重
     */
    public static final String STATUS_MGM_CRITICAL = "critical";

    /**
     * 状态hs-正常运行
     */
    public static final String STATUS_HS_PASSING = "passing";

    /**
     * 状态hs-警告
     */
    public static final String STATUS_HS_WARNING = "warning";

    /**
     * 状态hs-严重
     */
    public static final String STATUS_HS_CRITICAL = "critical";

    //计算设备相关

    /**
     * 主机状态-未入库
     */
    public static final String HOST_STATUS_INPUT_NO = "input_no";

    /**
     * 主机状态-启用
     */
    public static final String HOST_STATUS_ENABLE = "enable";

    /**
     * 主机状态-停用
     */
    public static final String HOST_STATUS_DISABLE = "disable";

    //工单

    /**
     * 工单类型-增加
     */
    public static final String ORDER_TYPE_CREATE = "create";

    /**
     * 工单类型-扩容
     */
    public static final String ORDER_TYPE_SCALE_UP = "scale_up";

    /**
     * Work order type for image updates. Like "create" and "scale_up" above it, it uses the same
     * literal as the matching action type in TaskDictConstants, so one string names the operation
     * both as an order type and as a task action.
     */
    public static final String ORDER_TYPE_IMAGE_UPDATE = "image_update";


    /**
     * 工单状态-未审批
     */
    public static final String ORDER_STATUS_UNAPPROVED = "unapproved";

    /**
     * 工单状态-已通过
     */
    public static final String ORDER_STATUS_APPROVED = "approved";

    /**
     * 工单状态-未通过
     */
    public static final String ORDER_STATUS_UNAPPROVE = "unapprove";

    /**
     * 工单状态-已执行
     */
    public static final String ORDER_STATUS_EXECUTED = "executed";

    //业务系统
    /**
     * 服务状态-正常
     */
    public static final String SERV_STATUS_PASSING = "passing";

    /**
     * 服务状态-警告
     */
    public static final String SERV_STATUS_WARNNING = "warning";

    /**
     * 服务状态-严重
     */
    public static final String SERV_STATUS_CRITICAL = "critical";

    /**
     * 服务状态-未知
     */
    public static final String SERV_STATUS_UNKNOWN = "unknown";

    /**
     * 子服务状态-正常
     */
    public static final String SUBSERV_STATUS_PASSING = "passing";

    /**
     * 子服务状态-警告
     */
    public static final String SUBSERV_STATUS_WARNNING = "warning";

    /**
     * 子服务状态-严重
     */
    public static final String SUBSERV_STATUS_CRITICAL = "critical";

    /**
     * 子服务状态-未知
     */
    public static final String SUBSERV_STATUS_UNKNOWN = "unknown";

    /**
     * unit状态-正常
     */
    public static final String UNIT_STATUS_PASSING = "passing";

    /**
     * unit状态-严重
     */
    public static final String UNIT_STATUS_CRITICAL = "critical";

    /**
     * unit状态-未知
     */
    public static final String UNIT_STATUS_UNKNOWN = "unknown";

    //自动化相关
    public static final String STRATEGY_AUTO = "auto";

    /**
     * The second of the two automation strategy values, beside STRATEGY_AUTO; their type key is
     * DictTypeConstants.STRATEGY_TYPE. Unlike the status values, "auto" and "manual" appear
     * nowhere else in these constants, so either one identifies its group on its own.
     */
    public static final String STRATEGY_MANUAL = "manual";


    //数据库
    /**
     * 读写模式
     */
    public static final String MODEL_RW = "rw";

    /**
     * 读写分离模式
     */
    public static final String MODEL_RW_SPLIT = "rw_split";

    /**
     * 只读模式
     */
    public static final String MODEL_READ_ONLY = "read_only";

    //备份策略
    /**
     * 全备份类型
     */
    public static final String BACKUP_TYPE_FULL = "full";

    /**
     * 表备份类型
     */
    public static final String BACKUP_TYPE_TABLES = "tables";

    /**
     * 服务账号访问类型-密码访问
     */
    public static final String SERV_USER_AUTH_TYPE_PASSWORD = "password";

    /**
     * 服务账号访问类型-dbpm代理
     */
    public static final String SERV_USER_AUTH_TYPE_DBPM = "dbpm";


    //监控
    /**
     * 监控指标的类型-主机
     */
    public static final String MONITOR_HOST_CODE = "host";

    /**
     * 监控告警开关
     */
    public static final String MONITOR_ALARM_SWITCH_CODE = "switch";
}
