/*
 * Adds to CrudDao one lookup that returns the type value as a plain String for a given metric
 * type.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionMetricTypeEntity;

import org.apache.ibatis.annotations.Param;

public interface DefinitionMetricTypeDao extends CrudDao<DefinitionMetricTypeEntity> {
    // 根据metric_type获取type值
    String getTypeByMetricType(@Param("metricType")String metricType);
}
