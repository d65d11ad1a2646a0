/*
 * Builds option lists for dropdowns, turning rows from DAOs or the cached dictionary types into
 * SelectDto objects that carry an id, a display text and sometimes a description. Most public
 * methods run one query, walk the rows in the order returned and copy chosen fields across, so an
 * empty result gives an empty list. The DAOs come from the superclass, except the metric type DAO
 * declared here. The methods share no mutable state of their own. listBusinessSystemName and
 * listVersion also read the current user through getUser(). listVersion alone applies logic of its
 * own: for the tenant role it keeps one image per version, the one with the highest build, using
 * findImage.
 */
package com.jalderia.upm.service;

import com.jalderia.upm.dao.DefinitionMetricTypeDao;
import com.jalderia.upm.dto.SelectDto;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.BackupStorageEntity;
import com.jalderia.upm.entity.BusinessSubSystemEntity;
import com.jalderia.upm.entity.BusinessSystemEntity;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.ComboEntity;
import com.jalderia.upm.entity.DefinitionMetricTypeEntity;
import com.jalderia.upm.entity.DefinitionServEntity;
import com.jalderia.upm.entity.DefinitionSubServArchEntity;
import com.jalderia.upm.entity.DefinitionSubServSoftwareEntity;
import com.jalderia.upm.entity.DefinitionSubServUnitScaleEntity;
import com.jalderia.upm.entity.DictEntity;
import com.jalderia.upm.entity.DictTypeEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.NetworkingEntity;
import com.jalderia.upm.entity.PrivilegeEntity;
import com.jalderia.upm.entity.SanEntity;
import com.jalderia.upm.entity.SanVendorEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubServSoftwareImageEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.entity.UserGroupEntity;
import com.jalderia.upm.entity.UserRoleEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SelectService extends BaseService {

	@Resource
	DefinitionMetricTypeDao definitionMetricTypeDao;
	
	/**
	 * 查询角色列表
	 * 
	 * @return 角色列表
	 */
	public List<SelectDto> listUserRoleName() {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		List<UserRoleEntity> roles = userRoleDao.listName();

		for (UserRoleEntity role : roles) {
			SelectDto select = new SelectDto();
			// The option id is the role code, not a row id, so a caller sending the selection back
			// receives a code.
			select.setId(role.getCode());
			select.setText(role.getName());
			select.setDescription(role.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询用户组列表
	 * 
	 * @return 用户组列表
	 */
	public List<SelectDto> listUserGroupName() {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		List<UserGroupEntity> groups = userGroupDao.listName();

		for (UserGroupEntity group : groups) {
			SelectDto select = new SelectDto();
			// Groups use their row id as the option id, unlike roles, which use their code.
			select.setId(group.getId());
			select.setText(group.getName());
			select.setDescription(group.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询Site列表
	 * 
	 * @return site列表
	 */
	public List<SelectDto> listSiteName() {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		List<SiteEntity> sites = siteDao.listName();

		for (SiteEntity site : sites) {
			SelectDto select = new SelectDto();
			select.setId(site.getId());
			select.setText(site.getName());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询backupStorage列表
	 * 
	 * @param siteId
	 *            siteId
	 * @param enabled
	 *            enabled
	 * @return backupStorage列表
	 */
	public List<SelectDto> listBackupStorageName(String siteId, Boolean enabled) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// siteId and enabled go to the query unchanged, so how a null filter acts is decided by
		// the DAO query, not here.
		List<BackupStorageEntity> backups = backupStorageDao.listName(siteId, enabled);

		for (BackupStorageEntity backupStorage : backups) {
			SelectDto select = new SelectDto();
			select.setId(backupStorage.getId());
			select.setText(backupStorage.getName());
			select.setDescription(backupStorage.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询Area列表
	 * 
	 * @param siteId
	 *            siteId
	 * @param enabled
	 *            enabled
	 * @return Area列表
	 */
	public List<SelectDto> listAreaName(String siteId, Boolean enabled) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		List<AreaEntity> areas = areaDao.listName(siteId, enabled);

		for (AreaEntity area : areas) {
			SelectDto select = new SelectDto();
			select.setId(area.getId());
			select.setText(area.getName());
			select.setDescription(area.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询Networking列表
	 * 
	 * @param siteId
	 *            siteId
	 * @param enabled
	 *            enabled
	 * @return Networking列表
	 */
	public List<SelectDto> listUnusedNetworkingName(String siteId, Boolean enabled) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// Only the entries the unused-name query returns are offered; this method adds no
		// filtering of its own.
		List<NetworkingEntity> networkings = networkingDao.listUnusedName(siteId, enabled);

		for (NetworkingEntity networking : networkings) {
			SelectDto select = new SelectDto();
			select.setId(networking.getId());
			select.setText(networking.getName());
			select.setDescription(networking.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询cluster列表
	 * 
	 * @param areaId
	 *            areaId
	 * @param enabled
	 *            enabled
	 * @return cluster列表
	 */
	public List<SelectDto> listClusterName(String areaId, Boolean enabled) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		List<ClusterEntity> clusters = clusterDao.listName(areaId, enabled);

		for (ClusterEntity cluster : clusters) {
			SelectDto select = new SelectDto();
			select.setId(cluster.getId());
			select.setText(cluster.getName());
			select.setDescription(cluster.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询host列表
	 * 
	 * @param siteId
	 *            siteId
	 * @param clusterId
	 *            clusterId
	 * @return host列表
	 */
	public List<SelectDto> listHostName(String siteId, String clusterId) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		List<HostEntity> hosts = hostDao.listName(siteId, clusterId);

		for (HostEntity host : hosts) {
			SelectDto select = new SelectDto();
			select.setId(host.getId());
			select.setText(host.getName());
			select.setDescription(host.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询san列表
	 * 
	 * @param siteId
	 *            siteId
	 * @return san列表
	 */
	public List<SelectDto> listSanName(String siteId) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		List<SanEntity> sans = sanDao.listName(siteId);

		for (SanEntity san : sans) {
			SelectDto select = new SelectDto();
			select.setId(san.getId());
			select.setText(san.getName());
			select.setDescription(san.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询软件架构列表
	 */
	public List<SelectDto> listSoftware() {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// The query returns bare names, so each option uses the same string as id and text: a name
		// N gives id N and text N.
		List<String> dfSubServNames = definitionSubServDao.listName();

		for (String dfSubServName : dfSubServNames) {
			SelectDto select = new SelectDto();
			select.setId(dfSubServName);
			select.setText(dfSubServName);
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询软件版本列表
	 */
	public List<SelectDto> listSoftwareMajorAndMinorVersion(String definitionSubServName) {
		List<SelectDto> selects = new ArrayList<SelectDto>();
		// A null, empty or whitespace-only name skips the query and returns an empty list, so "  "
		// gives [].
		if (StringUtils.isNotBlank(definitionSubServName)) {
			List<DefinitionSubServSoftwareEntity> dfSubServSoftwares =
					definitionSubServSoftwareDao.listMainAndMinorVersion(definitionSubServName);

			for (DefinitionSubServSoftwareEntity dfSubServSoftware : dfSubServSoftwares) {
				SelectDto select = new SelectDto();
				select.setId(dfSubServSoftware.getId());
				// Text joins the two version numbers with a dot, so major 5 and minor 7 show as
				// "5.7"; the id is the software definition row id.
				select.setText(dfSubServSoftware.getMajorVersion() + "." + dfSubServSoftware.getMinorVersion());
				selects.add(select);
			}
		}
		return selects;
	}

	/**
	 * 查询业务系统列表
	 * 
	 * @return 业务系统列表
	 */
	public List<SelectDto> listBusinessSystemName() {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// The list is limited to business systems whose owner matches the logged-in user's
		// username.
		String username = getUser().getUsername();

		List<BusinessSystemEntity> businessSystems = businessSystemDao.listNameByOwner(username);

		for (BusinessSystemEntity businessSystem : businessSystems) {
			SelectDto select = new SelectDto();
			select.setId(businessSystem.getId());
			select.setText(businessSystem.getName());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询业务子系统列表
	 * 
	 * @param businessSystemId
	 *            业务系统ID
	 * @return 业务子系统列表
	 */
	public List<SelectDto> listBusinessSubSystemName(String businessSystemId) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// Sub-systems are chosen by their parent system id, so a chained dropdown sends the id
		// picked from listBusinessSystemName.
		List<BusinessSubSystemEntity> businessSubSystems = businessSubSystemDao.listNameByBusinessSystemId(businessSystemId);

		for (BusinessSubSystemEntity businessSubSystem : businessSubSystems) {
			SelectDto select = new SelectDto();
			select.setId(businessSubSystem.getId());
			select.setText(businessSubSystem.getName());
			selects.add(select);
		}

		return selects;
	}

	public List<SelectDto> listArchName(String definitionServCode, String definitionSubServName) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// Both the service code and the sub-service name narrow the architecture query.
		List<DefinitionSubServArchEntity> archs = definitionSubServArchDao.listArchName(definitionServCode, definitionSubServName);

		for (DefinitionSubServArchEntity arch : archs) {
			SelectDto select = new SelectDto();
			select.setId(arch.getId());
			select.setText(arch.getName());
			selects.add(select);
		}

		return selects;
	}

	public List<SelectDto> listAccessPointNum(String definitionServCode, String definitionSubServName) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// Reads the same architecture table through a different query and shows the unit count as
		// text, so unitNum 3 displays as "3" while the id stays the architecture row id.
		List<DefinitionSubServArchEntity> archs = definitionSubServArchDao.listUnitNum(definitionServCode, definitionSubServName);

		for (DefinitionSubServArchEntity arch : archs) {
			SelectDto select = new SelectDto();
			select.setId(arch.getId());
			select.setText(String.valueOf(arch.getUnitNum()));
			selects.add(select);
		}

		return selects;
	}

	public List<SelectDto> listScaleName(String definitionServCode, String definitionSubServName) {
		List<SelectDto> selects = new ArrayList<SelectDto>();
		// Scales are looked up by the same service code and sub-service name pair as
		// architectures.
		List<DefinitionSubServUnitScaleEntity> scales = definitionSubServUnitScaleDao.listScaleName(definitionServCode, definitionSubServName);

		for (DefinitionSubServUnitScaleEntity scale : scales) {
			SelectDto select = new SelectDto();
			select.setId(scale.getId());
			select.setText(scale.getName());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 根据当前系统架构和站点来获得镜像版本
	 * @param siteId site Id
	 * @param definitionSubServName 系统架构名称
	 * @param enabled enabled
	 * @return 镜像版本列表
	 */
	public List<SelectDto> listVersion(String siteId, String definitionSubServName, Boolean enabled) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		UserEntity user = getUser();

		// Without a logged-in user the method returns an empty list before any image query runs.
		if (user == null) {
			return selects;
		}

		List<SubServSoftwareImageEntity> images = subServSoftwareImageDao
				.listSubServSoftwareImageVersion(siteId, definitionSubServName, enabled);

		// Users whose role code is "tenant" see one option per software name, major, minor and
		// patch version, labeled without the build. All other roles see every image, with the
		// build in the label.
		if ("tenant".equals(user.getUserRole().getCode())) {
			List<SubServSoftwareImageEntity> results = new ArrayList<>();

			for (SubServSoftwareImageEntity image : images) {
				DefinitionSubServSoftwareEntity dfSoftware = image.getDefinitionSubServSoftware();
				// Searches the images kept so far for the same name and three-part version. The
				// search is linear, so the dedup costs time proportional to the number of images
				// times the number of distinct versions.
				SubServSoftwareImageEntity result =
						findImage(results, dfSoftware.getDefinitionSubServName(),
								dfSoftware.getMajorVersion(), dfSoftware.getMinorVersion(),
								image.getPatchVersion());

				if (result == null) {
					results.add(image);
				} else {
					// The comparison is strict, so on equal builds the first image met is kept.
					// Example: images for 5.7.2 with builds 3, then 5, then 5 leave the build-5
					// image met first.
					if (result.getBuildVersion() < image.getBuildVersion()) {
						// 替换为build版本最新的镜像
						results.remove(result);
						results.add(image);
					}
				}
			}

			for (SubServSoftwareImageEntity image : results) {
				SelectDto select = new SelectDto();
				select.setId(image.getId());
				DefinitionSubServSoftwareEntity dfSoftware = image.getDefinitionSubServSoftware();
				// Tenant labels drop the build, so 5.7 with patch 2 reads "5.7.2", and the id is
				// that of the highest-build image.
				String text = dfSoftware.getMajorVersion() + "." + dfSoftware.getMinorVersion() + "." + image.getPatchVersion();
				select.setText(text);
				select.setDescription(image.getDescription());
				selects.add(select);
			}

			return selects;
		}

		for (SubServSoftwareImageEntity image : images) {
			SelectDto select = new SelectDto();
			select.setId(image.getId());
			DefinitionSubServSoftwareEntity dfSoftware = image.getDefinitionSubServSoftware();
			String text = dfSoftware.getMajorVersion() + "." + dfSoftware.getMinorVersion() + "." + image.getPatchVersion() + "." + image.getBuildVersion();
			select.setText(text);
			select.setDescription(image.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * Returns the first stored image matching the sub-service name and the major, minor and patch
	 * numbers, or null if none matches. Because listVersion never lets results hold two images
	 * with the same key, the first match is the only one.
	 */
	private SubServSoftwareImageEntity findImage(List<SubServSoftwareImageEntity> images, String softwareType,
			int majorVersion, int minorVersion, int patchVersion) {

		for (SubServSoftwareImageEntity image : images) {
			DefinitionSubServSoftwareEntity dfSoftware = image.getDefinitionSubServSoftware();

			// The name is compared with equals on the stored image's side, while the version
			// numbers are compared as ints.
			if (dfSoftware.getDefinitionSubServName().equals(softwareType)
					&& dfSoftware.getMajorVersion() == majorVersion
					&& dfSoftware.getMinorVersion() == minorVersion
					&& image.getPatchVersion() == patchVersion) {
				return image;
			}
		}

		return null;
	}

	/**
	 * 查询服务类型列表
	 * 
	 * @return 服务类型列表
	 */
	public List<SelectDto> listServType() {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		List<DefinitionServEntity> definitionServs = definitionServDao.listName();

		for (DefinitionServEntity definitionServ : definitionServs) {
			SelectDto select = new SelectDto();
			// Service types use their code as the option id, like roles and privileges.
			select.setId(definitionServ.getCode());
			select.setText(definitionServ.getName());
			selects.add(select);
		}

		return selects;
	}

	public List<SelectDto> listSanVendor() {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// Passes null as the query parameter, so no filter is applied in this method and every
		// vendor the DAO returns is listed.
		List<SanVendorEntity> sanVendors = sanVendorDao.list(null);

		for (SanVendorEntity sanVendor : sanVendors) {
			SelectDto select = new SelectDto();
			select.setId(sanVendor.getId());
			// The label appends the version in parentheses, so a vendor V with version 2 reads
			// "V(2)".
			select.setText(sanVendor.getName() + "(" + sanVendor.getVersion() + ")");
			selects.add(select);
		}

		return selects;
	}

	public List<SelectDto> listCombo(String definitionServCode) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// Combos are narrowed only by the service code given.
		List<ComboEntity> combos = comboDao.listName(definitionServCode);

		for (ComboEntity combo : combos) {
			SelectDto select = new SelectDto();
			select.setId(combo.getId());
			select.setText(combo.getName());
			selects.add(select);
		}

		return selects;
	}

	public List<SelectDto> listPrivilege(Boolean enabled) {
		List<SelectDto> selects = new ArrayList<SelectDto>();

		// The key "enabled" is placed in the map even when enabled is null, so the query receives
		// the key with a null value.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("enabled", enabled);

		List<PrivilegeEntity> privileges = privilegeDao.list(paramMap);

		for (PrivilegeEntity privilege : privileges) {
			SelectDto select = new SelectDto();
			// Privileges show their description as the label, not a name, and use their code as
			// the id.
			select.setId(privilege.getCode());
			select.setText(privilege.getDescription());
			selects.add(select);
		}

		return selects;
	}

	/**
	 * 查询 字典项列表
	 */
	public List<SelectDto> listName(String selectType) {
		List<SelectDto> selectList = new ArrayList<SelectDto>();
		// Dictionary types come from the cache rather than a query, so the result reflects
		// whatever the cache currently holds.
		List<DictTypeEntity> dictTypeList = dictTypeCache.listDictTypeFromCache();
		for (DictTypeEntity dictType : dictTypeList) {
			// Comparing with the stored code's equals means a null selectType matches nothing and
			// gives an empty list.
			if (dictType.getCode().equals(selectType)) {
				List<DictEntity> dictList = dictType.getDicts();
				for (DictEntity dict : dictList) {
					SelectDto select = new SelectDto();
					select.setId(dict.getCode());
					select.setText(dict.getName());
					selectList.add(select);
				}
				// Returns at the first type whose code matches, so any later type with the same
				// code is ignored.
				return selectList;
			}
		}

		// Reached when no cached type has the requested code, giving an empty list.
		return selectList;
	}


	public List<SelectDto> listMonitorTypeName() {
		List<SelectDto> selectList = new ArrayList<SelectDto>();
		// Passes null as the query parameter to list metric types; each type's type value becomes
		// the id and its typeName the label.
		List<DefinitionMetricTypeEntity> dictTypeList = definitionMetricTypeDao.list(null);
		for (DefinitionMetricTypeEntity dictType : dictTypeList) {
			SelectDto select = new SelectDto();
			select.setId(dictType.getType());
			select.setText(dictType.getTypeName());
			selectList.add(select);
		}
		return selectList;
	}


}
