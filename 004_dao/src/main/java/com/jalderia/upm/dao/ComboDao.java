/*
 * Lists combo records for one definition service code, either as id-and-name entities or in full,
 * on top of CrudDao.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.ComboEntity;

import java.util.List;

public interface ComboDao extends CrudDao<ComboEntity> {
    // 根据df_serv_code获取实体列表，只查询id和name
    List<ComboEntity> listName(String dfServCode);

    // 根据df_serv_code获取实体列表
    List<ComboEntity> listByDfServCode(String dfServCode);
}
