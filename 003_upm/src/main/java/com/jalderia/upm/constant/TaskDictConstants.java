package com.jalderia.upm.constant;

/**
 * 编排任务字典常量类
 */
public class TaskDictConstants {
    /**
     * Task的objType
     */
    //软件镜像
    public static final String OBJ_TYPE_SOFTWARE_IMAGE = "software_image";
    //主机
    public static final String OBJ_TYPE_HOST = "host";
    //服务
    public static final String OBJ_TYPE_SERV = "serv";
    //unit
    public static final String OBJ_TYPE_UNIT = "unit";


    /**
     * Task的actionType
     */
    //创建
    public static final String ACTION_TYPE_CREATE = "create";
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

    // 启动
    public static final String ACTION_TYPE_START = "start";

    // 停止
    public static final String ACTION_TYPE_STOP = "stop";

    // 删除
    public static final String ACTION_TYPE_REMOVE = "remove";

    //重建
    public static final String ACTION_TYPE_REBUILD = "rebuild";

    //重做
    public static final String ACTION_TYPE_REDO = "redo";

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
     * Task的status
     */
    //未知状态
    public static final String STATUS_UNKNOWN = "unknown";

    //创建中
    public static final String STATUS_CREATE_RUNNING = "create_running";
    //创建成功
    public static final String STATUS_CREATE_SUCCESS = "create_success";
    //创建失败
    public static final String STATUS_CREATE_FAILURE = "create_failure";

    //扩容中
    public static final String STATUS_SCALE_UP_RUNNING = "scale_up_running";
    //扩容成功
    public static final String STATUS_SCALE_UP_SUCCESS = "scale_up_success";
    //扩容失败
    public static final String STATUS_SCALE_UP_FAILURE = "scale_up_failure";

    //升级中
    public static final String STATUS_IMAGE_UPDATE_RUNNING = "image_update_running";
    //升级成功
    public static final String STATUS_IMAGE_UPDATE_SUCCESS = "image_update_success";
    //升级失败
    public static final String STATUS_IMAGE_UPDATE_FAILURE = "image_update_failure";

    //入库中
    public static final String STATUS_INPUT_RUNNING = "input_running";
    //入库成功
    public static final String STATUS_INPUT_SUCCESS = "input_success";
    //入库失败
    public static final String STATUS_INPUT_FAILURE = "input_failure";

    //出库中
    public static final String STATUS_OUTPUT_RUNNING = "output_running";
    //出库成功
    public static final String STATUS_OUTPUT_SUCCESS = "output_success";
    //出库失败
    public static final String STATUS_OUTPUT_FAILURE = "output_failure";

    //启用中
    public static final String STATUS_ENABLE_RUNNING = "enable_running";
    //启用成功
    public static final String STATUS_ENABLE_SUCCESS = "enable_success";
    //启用失败
    public static final String STATUS_ENABLE_FAILURE = "enable_failure";

    //停用中
    public static final String STATUS_DISABLE_RUNNING = "disable_running";
    //停用成功
    public static final String STATUS_DISABLE_SUCCESS = "disable_success";
    //停用失败
    public static final String STATUS_DISABLE_FAILURE = "disable_failure";

    //启动中
    public static final String STATUS_START_RUNNING = "start_running";
    //启动成功
    public static final String STATUS_START_SUCCESS = "start_success";
    //启动失败
    public static final String STATUS_START_FAILURE = "start_failure";

    //停止中
    public static final String STATUS_STOP_RUNNING = "stop_running";
    //停止成功
    public static final String STATUS_STOP_SUCCESS = "stop_success";
    //停止失败
    public static final String STATUS_STOP_FAILURE = "stop_failure";

    //移除中
    public static final String STATUS_REMOVE_RUNNING = "remove_running";
    //移除成功
    public static final String STATUS_REMOVE_SUCCESS = "remove_success";
    //移除失败
    public static final String STATUS_REMOVE_FAILURE = "remove_failure";

    //备份中
    public static final String STATUS_BACKUP_RUNNING = "backup_running";
    //备份成功
    public static final String STATUS_BACKUP_SUCCESS = "backup_success";
    //备份失败
    public static final String STATUS_BACKUP_FAILURE = "backup_failure";

    //恢复中
    public static final String STATUS_RESTORE_RUNNING = "restore_running";
    //恢复成功
    public static final String STATUS_RESTORE_SUCCESS = "restore_success";
    //恢复失败
    public static final String STATUS_RESTORE_FAILURE = "restore_failure";

    //故障主机已有实例迁移中
    public static final String STATUS_MIGRATE_RUNNING = "migrate_running";
    //故障主机已有实例迁移成功
    public static final String STATUS_MIGRATE_SUCCESS = "migrate_success";
    //故障主机已有实例迁移失败
    public static final String STATUS_MIGRATE_FAILURE = "migrate_failure";

    //重建中
    public static final String STATUS_REBUILD_RUNNING = "rebuild_running";
    //重建成功
    public static final String STATUS_REBUILD_SUCCESS = "rebuild_success";
    //重建失败
    public static final String STATUS_REBUILD_FAILURE = "rebuild_failure";

    //隔离中
    public static final String STATUS_ISOLATE_RUNNING = "isolate_running";
    //隔离成功
    public static final String STATUS_ISOLATE_SUCCESS = "isolate_success";
    //隔离失败
    public static final String STATUS_ISOLATE_FAILURE = "isolate_failure";

    //故障主机单个实例恢复中
    public static final String STATUS_RECOVER_RUNNING = "recover_running";
    //故障主机单个实例恢复成功
    public static final String STATUS_RECOVER_SUCCESS = "recover_success";
    //故障主机单个实例恢复失败
    public static final String STATUS_RECOVER_FAILURE = "recover_failure";

    /**
     * 为某实例添加从节点中
     */
    public static final String STATUS_ADD_SLAVE_RUNNING = "add_slave_running";

    /**
     * 为某实例添加从节点成功
     */
    public static final String STATUS_ADD_SLAVE_SUCCESS = "add_slave_success";

    /**
     * 为某实例添加从节点失败
     */
    public static final String STATUS_ADD_SLAVE_FAILURE = "add_slave_failure";

    /**
     * 恢复从节点中
     */
    public static final String STATUS_RECOVER_SLAVE_RUNNING = "recover_slave_running";

    /**
     * 恢复从节点成功
     */
    public static final String STATUS_RECOVER_SLAVE_SUCCESS = "recover_slave_success";

    /**
     * 恢复从节点失败
     */
    public static final String STATUS_RECOVER_SLAVE_FAILURE = "recover_slave_failure";

    //相关提示语
    //编排超时提示语
    public static final String TASK_TIMEOUT_MSG = "任务超时";
}
