/*
 * Extends CrudDao for orders with base and per-service lookups, a maximum-no query per site and
 * service name, counts by service, subsystem or association, relation rows linking orders to
 * business subsystems and sub-orders, status and owner updates, and removal of those relation
 * rows.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.OrderEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrderDao extends CrudDao<OrderEntity> {
	    // 获取实体基本信息，只查询id,no,name,enabled,status和execute_status
	    OrderEntity getBase(String id);

		// 根据serv_id获取实体
		OrderEntity getByServId(String servId);

		// 根据serv_id获取单个数据的实体基本信息
		OrderEntity getBaseByServId(String servId);

	    // 根据site_id,service_name获取最大的no
	    int getMaxNoBySiteIdAndServName(@Param("siteId")String siteId, @Param("servName")String servName);

		// 根据service_name获取数据数量
	    int countByServName(@Param("servName")String servName);

	    // 根据site_id,service_name，status为0或1获取数据数量
	    int countUnexecutedBySiteIdAndServName(@Param("siteId")String siteId, @Param("servName")String servName);

		// 根据id获取被关联数据数量
	    int countBeAssociate(String id);

		// 根据business_sub_system_id获取数据数量
	    int countBySubSystemId(String setSubSystemid);

	    // 插入订单和业务子系统的关系记录
		int saveRelationshipWithBusinessSubSystem(OrderEntity subOrderEntity);

		// 插入订单和子订单的关系记录
		int saveRelativeSubOrder(OrderEntity subOrderEntity);

		// 根据id修改status,message和execute_status
		int updateStatusAndMsg(OrderEntity subOrderEntity);

		// 修改execute_status,exception_id,status,serv_id,message
		int updateForExecute(OrderEntity subOrderEntity);

		// 修改owner_id
		int updateOwner(OrderEntity subOrderEntity);

		// 根据order_id删除订单与子订单的关联记录
	    int removeRelativeSubOrder(String orderId);

		// 根据business_sub_system_id删除关系记录
	    int removeRelationshipWithBusinessSubSystem(String setSubSystemid);

	    /**
	     * Returns every order entity for one site, with the argument bound under the name siteId.
	     */
	    List<OrderEntity> listAllBySiteID(@Param("siteId") String siteId);

}
