/*
 * Manages software images: a version-ordered listing per site and sub-service name, lookup by
 * relate_id, an image count per site, software definition, patch and build version, and relate_id
 * and enabled updates.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.SubServSoftwareImageEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * countImage takes boxed Integer versions, so patchVersion and buildVersion can be passed as null.
 */
public interface SubServSoftwareImageDao extends CrudDao<SubServSoftwareImageEntity> {
    // 获取根据DefinitionSubServ查找根据MainVersion,minorVersion排序后的列表
    List<SubServSoftwareImageEntity> listSubServSoftwareImageVersion(@Param("siteId") String siteId, @Param("definitionSubServName") String definitionSubServName, @Param("enabled") Boolean enabled);

	// 根据relate_id获取实体
    SubServSoftwareImageEntity getByRelateId(String relateId);

	// 获取指定site_id,definitionSubServSoftwareId,patchVersion,buildVersion的镜像数量
    int countImage(@Param("siteId")String siteId, @Param("definitionSubServSoftwareId")String definitionSubServSoftwareId,
			@Param("patchVersion")Integer patchVersion, @Param("buildVersion")Integer buildVersion);

    // 修改relate_id
	int updateRelateId(SubServSoftwareImageEntity subServSoftwareImageEntity);

    // 修改enabled
	int updateEnabled(SubServSoftwareImageEntity subServSoftwareImageEntity);
}
