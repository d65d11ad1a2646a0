/*
 * Adds to CrudDao for SAN records a name listing per site, counts by site or by site and name, and
 * a relate_id update.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.SanEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SanDao extends CrudDao<SanEntity> {
    // 根据site获取数据列表，只查询id和name
    List<SanEntity> listName(String siteId);

    // 根据site_id获取数据数量
    int countBySiteId(String siteId);

    // 根据site_id和name获取数据数量
    int countBySiteIdAndName(@Param("siteId")String siteId, @Param("name")String name);

    // 根据sanID修改relate_id
    int updateRelateId(SanEntity sanEntity);
}
