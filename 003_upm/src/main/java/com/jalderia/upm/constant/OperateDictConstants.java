/*
 * Holds the codes of the operation log dictionary. Model codes name the module an operation
 * concerns, and action codes name what was done; their dictionary type keys are operate_model and
 * operate_action in OperateDictTypeConstants. Several literals repeat across the two sets and
 * across files. "login" is both MODEL_LOGIN and ACTION_LOGIN, and "host" is MODEL_HOST as well as
 * the host object type of tasks and subtasks. Many action codes, such as "scale_up", "rebuild" and
 * "migrate", equal the task action types, so only the dictionary type a code is read with tells
 * what it means.
 */
package com.jalderia.upm.constant;

/**
 * 操作事件模型方式表
 */
public class OperateDictConstants {

    //用户相关
    public static final String MODEL_LOGIN = "login";

    //资源模块
    /**
     * 站点
     */
    public static final String MODEL_SITE = "site";

    /**
     * 备份存储
     */
    public static final String MODEL_BACKUP_STORAGE = "backup_storage";

    /**
     * 区域
     */
    public static final String MODEL_AREA = "area";

    /**
     * 端口
     */
    public static final String MODEL_PORT = "port";

    /**
     * 集群
     */
    public static final String MODEL_CLUSTER = "cluster";

    /**
     * 联网
     */
    public static final String MODEL_NETWORKING = "networking";

    /**
     * 软件镜像
     */
    public static final String MODEL_SOFTWARE_IMAGE = "software_image";

    /**
     * 存储区
     */
    public static final String MODEL_SAN = "san";

    /**
     * 存储区分区
     */
    public static final String MODEL_RG = "rg";


    //计算设备相关
    public static final String MODEL_HOST = "host";

    //业务系统相关
    public static final String MODEL_BUSINESS_SYSTEM = "business_system";
    /**
     * Sits beside MODEL_BUSINESS_SYSTEM, and the two codes differ only by the "sub" in the second
     * word, so each must be matched exactly. It is not the subtask object type "subserv".
     */
    public static final String MODEL_BUSINESS_SUBSYSTEM = "business_subsystem";

    //工单相关
    public static final String MODEL_ORDER = "order";

    //服务相关
    public static final String MODEL_SERV = "serv";

    //数据库相关
    public static final String MODEL_DATABASE = "database";

    /**
     * 业务账号
     */
    public static final String MODEL_SERV_USER = "serv_user";

    /**
     * 业务直接账号
     */
    public static final String MODEL_SERV_DIRECT_USER = "serv_direct_user";

    /**
     * 备份策略
     */
    public static final String MODEL_BACKUP_STRATEGY = "backup_strategy";

    /**
     * unit
     */
    public static final String MODEL_UNIT = "unit";

    //配置管理
    public static final String MODEL_DICT = "dict";

    //用户管理
    public static final String MODEL_USER = "user";


    /**
     * Model code for roles under user management. The role codes themselves, "tenant" and "admin",
     * are kept in UserRoleConstants.
     */
    public static final String MODEL_USER_ROLE = "user_role";

    /**
     * 用户组
     */
    public static final String MODEL_USER_GROUP = "user_group";


    //监控相关
    /**
     * 监控指标
     */
    public static final String MODEL_MONITOR_METRIC_CLASS = "monitor_metric";

    /**
     * 监控事件
     */
    public static final String MODEL_MONITOR_EVENT = "monitor_event";

    //事件动作方式

    //用户相关
    public static final String ACTION_LOGIN = "login";
    /**
     * Its spelling pairs with ACTION_DEREGISTER further down, which sits in the resource module
     * group rather than with the user actions.
     */
    public static final String ACTION_REGISTER = "register";

    /**
     * 新增
     */
    public static final String ACTION_ADD = "add";

    /**
     * 修改
     */
    public static final String ACTION_UPDATE = "update";

    /**
     * 克隆
     */
    public static final String ACTION_CLONE = "clone";

    //资源模块
    /**
     * 转移
     */
    public static final String ACTION_TRANSFER = "transfer";

    /**
     * Same literal as DictConstants.ORDER_TYPE_SCALE_UP and
     * TaskDictConstants.ACTION_TYPE_SCALE_UP, so an order type, a task action and a logged action
     * share one string.
     */
    public static final String ACTION_SCALE_UP = "scale_up";
    /**
     * Same literal as the image update order type and the task and subtask action types, and the
     * task status codes build on it, as in "image_update_running".
     */
    public static final String ACTION_IMAGE_UPDATE = "image_update";

    /**
     * 注销
     */
    public static final String ACTION_DEREGISTER = "deregister";

    /**
     * 移除
     */
    public static final String ACTION_REMOVE = "remove";

    /**
     * Matches ACTION_TYPE_REBUILD in both TaskDictConstants and SubTaskDictConstants, and the task
     * statuses "rebuild_running", "rebuild_success" and "rebuild_failure" build on it.
     */
    public static final String ACTION_REBUILD = "rebuild";

    /**
     * Matches TaskDictConstants.ACTION_TYPE_REDO. SubTaskDictConstants defines no "redo" action
     * type, and TaskDictConstants has no redo status codes.
     */
    public static final String ACTION_REDO = "redo";

    /**
     * 取消
     */
    public static final String ACTION_CANCEL = "cancel";

    /**
     * 启用
     */
    public static final String ACTION_ENABLE = "enable";

    /**
     * 停用
     */
    public static final String ACTION_DISABLE = "disable";

    /**
     * 入库
     */
    public static final String ACTION_INPUT = "input";

    /**
     * 出库
     */
    public static final String ACTION_OUTPUT = "output";

    /**
     * 审批
     */
    public static final String ACTION_APPROVE = "approve";

    /**
     * 执行
     */
    public static final String ACTION_EXECUTE = "execute";

    /**
     * 启动
     */
    public static final String ACTION_START = "start";

    /**
     * 停止
     */
    public static final String ACTION_STOP = "stop";

    /**
     * 备份
     */
    public static final String ACTION_BACKUP = "backup";

    /**
     * 恢复
     */
    public static final String ACTION_RESTORE = "restore";

    /**
     * 故障主机已有实例迁移
     */
    public static final String ACTION_MIGRATE = "migrate";

    /**
     * 隔离
     */
    public static final String ACTION_ISOLATE = "isolate";

    /**
     * 故障主机单个实例恢复
     */
    public static final String ACTION_RECOVER = "recover";

    /**
     * 单个实例容灾
     */
    public static final String ACTION_FAILOVER = "failover";

    /**
     * 为某实例添加从节点
     */
    public static final String ACTION_ADD_SLAVE = "add_slave";

    /**
     * 恢复从节点
     */
    public static final String ACTION_RECOVER_SLAVE = "recover_slave";

    /**
     * A separate code from ACTION_RESET_PWD below, so changing a password and resetting one are
     * distinct action values.
     */
    public static final String ACTION_UPDATE_PWD = "update_pwd";


    /**
     * Has no counterpart among the task or subtask action types, so it exists only as an operation
     * log action.
     */
    public static final String ACTION_RESET_PWD = "reset_pwd";

    /**
     * 发送
     */
    public static final String ACTION_SEND = "send";

    /**
     * 修改指标执行间隔
     */
    public static final String ACTION_UPDATE_INTERVALTIME = "intervaltime_update";

    /**
     * 告警开启
     */
    public static final String ACTION_ALARM_ENABLE = "alarm_enable";

    /**
     * 告警关闭
     */
    public static final String ACTION_ALARM_DISABLE = "alarm_disable";
}
