/*
 * Adds to CrudDao for user groups an id-and-name listing and counts by name and by area id.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.UserGroupEntity;

import java.util.List;

public interface UserGroupDao extends CrudDao<UserGroupEntity>{
    // 获取id和name
    List<UserGroupEntity> listName();

    // 根据名字获取数据数量
    int countByName(String name);

	// 根据区域id获取数据数量
    int countByAreaId(String areaId);
}
