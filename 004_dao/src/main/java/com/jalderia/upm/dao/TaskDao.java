/*
 * Finds the latest task for an object, with or without an action type; also inserts
 * task-to-sub-task relations and records the end state.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.TaskEntity;

import org.apache.ibatis.annotations.Param;

/**
 * The second lookup's Java parameter is action, but it is bound as actionType, so the mapped
 * statement must use that name.
 */
public interface TaskDao extends CrudDao<TaskEntity> {
    // 根据obj_id获取gmt_create_at最新的一条数据
    TaskEntity getLatestTaskByObjId(String objId);

    /**
     * 根据obj_id,action获取gmt_create_at最新的一条数据
     *
     * @param objId 对象ID
     * @param action 动作
     * @return 任务实体
     */
    TaskEntity getLatestTaskByObjIdAndActionType(@Param("objId") String objId, @Param("actionType") String action);

    // 插入任务和子任务的关系记录
    int saveRelativeSubTask(TaskEntity taskEntity);

    // 根据id修改gmt_end_at,status,message
    int updateToEnd(TaskEntity taskEntity);
}
