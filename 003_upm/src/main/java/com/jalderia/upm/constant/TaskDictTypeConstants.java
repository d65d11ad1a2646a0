package com.jalderia.upm.constant;

/**
 * 编排任务字典类型名称常量类
 */
public class TaskDictTypeConstants {

    /**
     * Task的objType
     */
    public static final String TASK_OBJ_TYPE = "task_obj_type";

    /**
     * Task的actionType
     */
    public static final String TASK_ACTION_TYPE = "task_action_type";

    /**
     * Task的status
     */
    public static final String TASK_STATUS = "task_status";
}
