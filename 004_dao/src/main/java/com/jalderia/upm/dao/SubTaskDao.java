/*
 * Moves sub-tasks through their lifecycle: lists running ones, updates start and end state, sets
 * relate_id, and updates status and message by relate_id rather than by id.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.SubTaskEntity;

import java.util.List;

public interface SubTaskDao extends CrudDao<SubTaskEntity> {
    // 获取所有running为true的实体列表
    List<SubTaskEntity> listRunning();

    // 根据id修改gmt_start_at,running和message
    int updateToStart(SubTaskEntity subTaskEntity);

    // 根据id修改gmt_end_at,running,callback和status
    int updateToEnd(SubTaskEntity subTaskEntity);

    // 根据id修改relate_id
    int updateRelateId(SubTaskEntity subTaskEntity);

    // 根据relate_id修改status和message
    int updateRelateStatusAndMsg(SubTaskEntity subTaskEntity);
}
