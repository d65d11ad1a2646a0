package com.jalderia.upm.constant;

/**
 * 字典类型常量类
 */
public class DictTypeConstants {

    //区域定位相关
    /**
     * 数据操作权限
     */
    public static final String DATA_SCOPE = "data_scope";

    /**
     * 区域
     */
    public static final String REGION = "region";

    /**
     * mgm状态
     */
    public static final String STATUS_MGM = "status_mgm";

    /**
     * hs状态
     */
    public static final String STATUS_HS = "status_hs";

    /**
     * 启用状态
     */
    public static final String STATUS_ENABLED= "status_enabled" ;

    //计算设备相关

    /**
     * 主机状态
     */
    public static final String HOST_STATUS = "host_status";

    //基础资源配置相关

    /**
     * 备份存储介质类型
     */
    public static final String BACKUP_STORAGE_TYPE = "backup_storage_type";

    /**
     * 存储介质类型
     */
    public static final String STORAGE_TYPE = "storage_type";

    /**
     * 网络带宽
     */
    public static final String NETWORK_BANDWIDTH = "network_bandwidth";

    /**
     * 数据根目录存储介质
     */
    public static final String DATA_DIR_TYPE = "data_dir_type";

    /**
     * 日志目录存储介质
     */
    public static final String LOG_DIR_TYPE = "log_dir_type";

    /**
     * 字符集
     */
    public static final String CHARACTER_SET = "character_set";

    //工单类型
    /**
     * 工单类型
     */
    public static final String ORDER_TYPE = "order_type";

    /**
     * 工单状态
     */
    public static final String ORDER_STATUS = "order_status";

    //服务相关

    /**
     * 服务状态
     */
    public static final String SERV_STATUS = "serv_status";

    /**
     * 子服务状态
     */
    public static final String SUBSERV_STATUS = "subserv_status";

    /**
     * unit状态
     */
    public static final String UNIT_STATUS = "unit_status";

    /**
     * 备份数据类型
     */
    public static final String BACKUP_TYPE = "backup_type";

    /**
     * 自动化策略
     */
    public static final String STRATEGY_TYPE = "strategy_type";

    //数据库相关

    /**
     * 模型方式
     */
    public static final String SERV_USER_MODEL = "serv_user_model";

    /**
     * 业务账号访问类型
     */

    public static final String SERV_USER_AUTH_TYPE = "serv_user_auth_type";

    //监控相关
    /**
     * 监控通用阈值指标
     */
    public static final String MONITOR_THRESHOLD = "monitor_threshold";

    /**
     * 监控告警方式
     */
    public static final String MONITOR_ALARM = "monitor_alarm";
}
