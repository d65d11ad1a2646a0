/*
 * Handles sub-services: two listings return bare String ids or relate_ids for a service and a
 * definition name, one lookup returns a single relate_id, and the writes update relate_id or drop
 * unit relations.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.SubServEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SubServDao extends CrudDao<SubServEntity> {
    // 根据服务ID和definition_sub_serv_name获取relate_id列表
    List<String> listRelateIdByServIdAndDfSubServName(@Param("servId")String servId, @Param("definitionSubServName")String definitionSubServName);

    // 根据服务ID和definition_sub_serv_name获取子服务ID列表
    List<String> listIdByServIdAndDfSubServName(@Param("servId")String servId, @Param("definitionSubServName")String definitionSubServName);

	// 根据ID获取relate_id
	String getRelateId(String id);

    // 根据子服务ID修改relate_id
    int updateRelateId(SubServEntity subServEntity);

	// 根据子服务ID删除子服务和设备的关联记录
	int removeRelativeUnit(String subServId);
}
