/*
 * Handles listing, reading, creating, editing and deleting user groups, turning request maps into
 * group entities and group entities into DTOs for the front end. Each write follows one order:
 * look up the action text, validate with UserGroupCheck, write through the DAO, record an
 * operation log, then return a response. A failed check returns its status early without writing
 * anything. Any exception inside is logged and rethrown as APIException, which the transactional
 * writes name as their rollback trigger. Display DTOs reuse the UserService and UserRoleService
 * builders, so each member user carries its role's basic fields.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.UserGroupCheck;
import com.jalderia.upm.dto.UserDto;
import com.jalderia.upm.dto.UserGroupDto;
import com.jalderia.upm.dto.UserRoleDto;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.entity.UserGroupEntity;
import com.jalderia.upm.entity.UserRoleEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户组Service
 */
@Service
public class UserGroupService extends BaseService {

	/**
	 * Supplies the basic user DTO builder used for each group member in buildShowDto.
	 */
	@Resource
	private UserService userService;
	/**
	 * Supplies the role DTO builder, so a member's role shows the same basic fields that
	 * UserRoleService itself produces.
	 */
	@Resource
	private UserRoleService userRoleService;
	@Resource
	private UserGroupCheck userGroupCheck;

	/**
	 * 用户组列表查询
	 * @param paramMap
	 * @return
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			List<UserGroupEntity> groups = userGroupDao.list(paramMap);
			for (UserGroupEntity group : groups) {
				// Each listed group carries its members and their roles, so one call returns the
				// whole group, member and role tree for every match.
				UserGroupDto groupDto = this.buildShowDto(group, false);
				results.add(groupDto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("用户组查询异常", e);
			throw new APIException("用户组查询异常:" + e.getMessage());
		}
	}

	/**
	 * 取指定的用户组信息
	 * @param id
	 * @return
	 */
	public RespJson get(String id) throws APIException {
		try {
			UserGroupEntity group = userGroupDao.get(id);
			// A missing id is answered with status 410 and a message rather than an exception, so
			// it never reaches the catch block.
			if (group == null) {
				logger.warn("该用户组不存在");
				return RespJsonFactory.build(410, "该用户组不存在");
			}
			UserGroupDto groupDto = this.buildShowDto(group, true);
			return RespJsonFactory.buildOK(groupDto);
		} catch (Exception e) {
			logger.error("用户组获取异常", e);
			throw new APIException("用户组获取异常:" + e.getMessage());
		}
	}

	/**
	 * 新增用户组
	 * @param paramMap
	 * @return
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "add";
		// Resolved before the try block so the catch block can name the action in its log and
		// exception messages.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// 数据验证
			CheckResult chkRS = userGroupCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				// Nothing has been written yet at this point, so returning the check's status
				// leaves nothing to roll back.
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 新增操作
			UserGroupEntity group = this.buildUserGroup(paramMap);
			userGroupDao.save(group);
			// 操作日志记录
			this.saveOperateLog("user_group", operateAcion, group.getId(), group.getName());
			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error("用户组" + operateAcionText + "异常", e);
			throw new APIException("用户组" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * 指定用户组编辑
	 * @param paramMap
	 * @return
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson update(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// 数据验证
			CheckResult chkRS = userGroupCheck.checkUpdate(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 更新操作
			UserGroupEntity group = this.buildUserGroupToUpdate(paramMap);
			userGroupDao.update(group);
			// 操作日志记录
			this.saveOperateLog("user_group", operateAcion, group.getId(), group.getName());
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("用户组" + operateAcionText + "异常", e);
			throw new APIException("用户组" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * 指定用户组删除
	 * @param id
	 * @return
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String id) throws APIException {
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// 数据验证
			UserGroupEntity group = userGroupDao.get(id);
			CheckResult chkRS = userGroupCheck.checkRemove(group);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 删除操作
			userGroupDao.remove(id);
			// 操作日志记录
			this.saveOperateLog("user_group", operateAcion, group.getId(), group.getName());
			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error("用户组" + operateAcionText + "异常", e);
			throw new APIException("用户组" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * 将用户组从数据库中查询到的实体转换成UserGroupDto，用来返回显示给前端
	 * @param group
	 * @param showDetail
	 * @return
	 */
	private UserGroupDto buildShowDto(UserGroupEntity group, boolean showDetail) {
		UserGroupDto groupDto = this.buildGroupBaseDto(group);
		List<UserEntity> users = group.getUsers();
		// Sized to the member count; the group's user list must not be null because size() is
		// called on it.
		List<UserDto> userDtos = new ArrayList<UserDto>(users.size());
		groupDto.setUsers(userDtos);
		for (UserEntity user : users) {
			UserDto userDto = userService.buildUserBaseDto(user);
			userDtos.add(userDto);
			UserRoleEntity role = user.getUserRole();
			// Users without a role keep a null role in their DTO.
			if (role != null) {
				UserRoleDto roleDto = userRoleService.buildRoleBaseDto(role);
				userDto.setRole(roleDto);
			}
		}
		return groupDto;
	}

	/**
	 * 将用户组从数据库中查询到的实体转换成UserGroupDto，只包含基本字段，不含有关联数据
	 * @param group
	 * @return
	 */
	public UserGroupDto buildGroupBaseDto(UserGroupEntity group) {
		UserGroupDto groupDto = new UserGroupDto();
		groupDto.setId(group.getId());
		groupDto.setName(group.getName());
		groupDto.setDescription(group.getDescription());
		AreaEntity area = group.getArea();
		if (area != null) {
			// When an area is set, its site is read too, so an area reaching this point must have
			// a site.
			groupDto.setSiteId(area.getSite().getId());
			groupDto.setSiteName(area.getSite().getName());
			groupDto.setAreaId(area.getId());
			groupDto.setAreaName(area.getName());
		}
		return groupDto;
	}

	/**
	 * 根据页面传入的Map，构造出UserGroup对象，并生成主键，准备执行数据库新增操作
	 * @param paramMap
	 * @return
	 */
	private UserGroupEntity buildUserGroup(Map<String, Object> paramMap) {
		UserGroupEntity group = new UserGroupEntity();
		// The key is generated here rather than taken from the request, so any id in the map is
		// ignored on create.
		group.setId(PrimaryKeyUtils.uniqueId());
		group.setName(StringUtils.trim((String) paramMap.get("name")));
		group.setDescription(StringUtils.trim((String) paramMap.get("description")));
		String areaId = (String) paramMap.get("area");
		if (StringUtils.isNotBlank(areaId)) {
			// Only the id is set, so the area is a reference for linking the group, not a loaded
			// record; a blank or missing area leaves the group without one.
			AreaEntity area = new AreaEntity();
			area.setId(areaId);
			group.setArea(area);
		}
		return group;
	}

	/**
	 * 根据页面传入的Map，生成需要更新的UserGroup对象，准备执行数据库更新操作
	 * @param paramMap
	 * @return
	 */
	private UserGroupEntity buildUserGroupToUpdate(Map<String, Object> paramMap) {
		// Starts from the stored record so fields absent from the map keep their current values.
		UserGroupEntity group = userGroupDao.get((String) paramMap.get("id"));
		if (paramMap.containsKey("name")) {
			group.setName(StringUtils.trim((String) paramMap.get("name")));
		}
		if (paramMap.containsKey("description")) {
			group.setDescription(StringUtils.trim((String) paramMap.get("description")));
		}
		// An area key with a blank value clears the area: for {"id":"g1","area":""} the group
		// keeps its name and description but its area becomes null.
		if (paramMap.containsKey("area")) {
			AreaEntity area = null;
			String areaId = (String) paramMap.get("area");
			if (StringUtils.isNotBlank(areaId)) {
				area = new AreaEntity();
				area.setId(areaId);
			}
			group.setArea(area);
		}
		return group;
	}
}
