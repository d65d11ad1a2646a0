/*
 * Covers services: listings by site, code and owner, lookups by order, relation rows to
 * sub-services and units, counts, a creation-flag update and config-relation removal.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.ServEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ServDao extends CrudDao<ServEntity> {
    // 根据site_id，service_code，owner_id获取数据列表，只查询id,name和enabled
    List<ServEntity> listName(@Param("siteId")String siteId, @Param("definitionServCode")String definitionServCode, @Param("owner")String owner);

    // 获取未关联后端在线资源和tacker资源的实体列表
    List<ServEntity> listWithoutAssociation();

    /**
     * Fetches one service by its id, alongside the inherited get(String id).
     */
    ServEntity getBase(String serviceId);

	// 根据order_id获取实体
	ServEntity getByOrderId(String orderId);

	// 插入服务和子服务的关系记录
	int saveRelativeSubServ(ServEntity ServEntity);

	/**
	 * Takes the same ServEntity as saveRelativeSubServ but writes the sub-service unit relation.
	 */
	int saveRelativeSubServUnit(ServEntity ServEntity);

	// 根据site_id获取数据数量
	int countBySiteId(String siteId);

	// 根据order_id获取数据数量
	int countByOrderId(String orderId);

	// 修改create_success_flg
	int updateCreateSuccessFlg(ServEntity ServEntity);

	// 根据service_id删除服务关联记录
    int removeRelativeConfig(@Param("servId")String servId);
}
