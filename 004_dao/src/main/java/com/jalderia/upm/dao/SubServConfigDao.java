/*
 * Adds one sub-service configuration lookup keyed on service id and sub-service type, both bound
 * by @Param.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.SubServConfigEntity;

import org.apache.ibatis.annotations.Param;

public interface SubServConfigDao extends CrudDao<SubServConfigEntity> {
    // 根据service_id,sub_serv_type查询数据
    SubServConfigEntity getByServIdAndSubServType(@Param("servId")String servId, @Param("subServType")String subServType);
}
