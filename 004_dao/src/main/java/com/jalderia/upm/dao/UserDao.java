/*
 * Adds user uniqueness counts on username, telephone and email, plus password and enabled-flag
 * updates.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.UserEntity;

import org.apache.ibatis.annotations.Param;

public interface UserDao extends CrudDao<UserEntity> {
    UserEntity getUser(@Param("loginName")String loginName, @Param("password")String password);

    // 根据名字获取数据数量
    int countByUsername(String username);

    // 根据电话号码获取数据数量
    int countByTelephone(String telephone);

    // 根据email获取数据数量
    int countByEmail(String email);

    // 修改密码
    int updatePwd(UserEntity userEntity);

    // 修改enabled
    int updateEnabled(UserEntity userEntity);
}
