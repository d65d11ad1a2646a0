/*
 * Adds to CrudDao a count of sub-orders that use a given software image id.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.SubOrderEntity;

public interface SubOrderDao extends CrudDao<SubOrderEntity> {
    // 根据sub_serv_software_image_id获取数据数量
    int countBySubServSoftwareImageId(String subServSoftwareImageId);
}
