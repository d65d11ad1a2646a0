/*
 * Adds to CrudDao for user roles an id-and-name listing and counts by code and by name.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.UserRoleEntity;

import java.util.List;

public interface UserRoleDao extends CrudDao<UserRoleEntity>{
    // 获取id和name
    List<UserRoleEntity> listName();

    // 根据code获取数据数量
    int countByCode(String code);

    // 根据名字获取数据数量
    int countByName(String name);
}
