/*
 * Adds to CrudDao for sites an unlinked listing, a name listing and a count by name.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.SiteEntity;

import java.util.List;

public interface SiteDao extends CrudDao<SiteEntity> {
    // 获取未关联区域的实体列表
    List<SiteEntity> listWithoutAssociation();

    // 获取实体列表name列表
    List<SiteEntity> listName();

    // 根据name获取数据数量
    int countByName(String name);
}
