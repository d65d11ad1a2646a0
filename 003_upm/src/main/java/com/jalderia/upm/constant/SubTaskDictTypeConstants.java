package com.jalderia.upm.constant;

/**
 * 编排子任务字典类型名称常量类
 */
public class SubTaskDictTypeConstants {

    /**
     * SubTask的objType
     */
    public static final String SUB_TASK_OBJ_TYPE = "sub_task_obj_type";

    /**
     * SubTask的actionType
     */
    public static final String SUB_TASK_ACTION_TYPE = "sub_task_action_type";

    /**
     * SubTask的status
     */
    public static final String SUB_TASK_STATUS = "sub_task_status";

}
