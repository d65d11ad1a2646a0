package com.jalderia.upm.constant;

/**
 * 编排子任务字典常量类
 */
public class SubTaskDictConstants {

    /**
     * SubTask的objType
     */
    //软件镜像
    public static final String OBJ_TYPE_SOFTWARE_IMAGE = "software_image";
    //主机
    public static final String OBJ_TYPE_HOST = "host";
    //子服务
    public static final String OBJ_TYPE_SUBSERV = "subserv";
    //unit
    public static final String OBJ_TYPE_UNIT = "unit";


    /**
     * SubTask的actionType
     */
    //创建
    public static final String ACTION_TYPE_CREATE = "create";

    //重建
    public static final String ACTION_TYPE_REBUILD = "rebuild";

    //扩容
    public static final String ACTION_TYPE_SCALE_UP = "scale_up";

    //镜像升级
    public static final String ACTION_TYPE_IMAGE_UPDATE = "image_update";

    //入库
    public static final String ACTION_TYPE_INPUT = "input";

    //出库
    public static final String ACTION_TYPE_OUTPUT = "output";

    //启用
    public static final String ACTION_TYPE_ENABLE = "enable";

    //停用
    public static final String ACTION_TYPE_DISABLE = "disable";

    //用户创建
    public static final String ACTION_TYPE_USE_RCREATE = "user_create";

    //链接
    public static final String ACTION_TYPE_LINK = "link";

    // 启动
    public static final String ACTION_TYPE_START = "start";

    // 停止
    public static final String ACTION_TYPE_STOP = "stop";

    // 删除
    public static final String ACTION_TYPE_REMOVE = "remove";

    //备份
    public static final String ACTION_TYPE_BACKUP = "backup";

    //恢复
    public static final String ACTION_TYPE_RESTORE = "restore";

    // 故障主机已有实例迁移
    public static final String ACTION_TYPE_MIGRATE = "migrate";

    // 隔离
    public static final String ACTION_TYPE_ISOLATE = "isolate";

    // 故障主机单个实例恢复
    public static final String ACTION_TYPE_RECOVER = "recover";

    /**
     * 为某实例添加从节点
     */
    public static final String ACTION_TYPE_ADD_SLAVE = "add_slave";

    /**
     * 恢复从节点
     */
    public static final String ACTION_TYPE_RECOVER_SLAVE = "recover_slave";

    /**
     * SubTask的status
     */
    //未执行
    public static final String STATUS_NOTRUN = "notRun";
    //执行中
    public static final String STATUS_RUNNING = "running";
    //成功
    public static final String STATUS_SUCCESS = "success";
    //失败
    public static final String STATUS_FAILURE = "failure";
    //未知
    public static final String STATUS_UNKNOWN = "unknown";

    /**
     * 子任务的状态转换对应关系
     */
    //创建
    public static final int RELATE_STATUS_CREATE = 1;

    /**
     * 运行中
     */
    public static final int RELATE_STATUS_RUNNING = 2;

    /**
     * 停止的
     */
    public static final int RELATE_STATUS_STOP = 3;

    //取消
    public static final int RELATE_STATUS_CANCEL = 4;

    /**
     * 完成
     */
    public static final int RELATE_STATUS_DONE = 5;

    //超时
    public static final int RELATE_STATUS_TIMEOUT = 6;

    //失败
    public static final int RELATE_STATUS_FAILE = 7;

    //切换
    public static final int RELATE_STATUS_SWITCH = 8;
}
