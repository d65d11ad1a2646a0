/*
 * Manages user roles for the front end: list and read return roles with their member users, while
 * save, update and remove change a role through UserRoleCheck validation, the role DAO and an
 * operation log. A role is keyed by its code, which comes from the request rather than being
 * generated. Each write follows the same order as the group service: resolve the action text,
 * validate and return the check's status on error, write, log, and respond. Exceptions are logged
 * and rethrown as APIException to trigger the transaction rollback. buildRoleBaseDto is public and
 * is also used by UserGroupService to show each member's role.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.UserRoleCheck;
import com.jalderia.upm.dto.UserDto;
import com.jalderia.upm.dto.UserRoleDto;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.entity.UserRoleEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户角色Service
 */
@Service
public class UserRoleService extends BaseService {

	/**
	 * Provides the basic user DTO for each member listed under a role.
	 */
	@Resource
	private UserService userService;
	@Resource
	private UserRoleCheck userRoleCheck;

	/**
	 * 用户角色列表查询
	 * @param paramMap
	 * @return
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			List<UserRoleEntity> roles = userRoleDao.list(paramMap);
			for (UserRoleEntity role : roles) {
				// Each role in the result includes all of its users.
				UserRoleDto roleDto = this.buildShowDto(role, false);
				results.add(roleDto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("用户角色查询异常", e);
			throw new APIException("用户角色查询异常:" + e.getMessage());
		}
	}

	/**
	 * 取指定的用户角色信息
	 * @param roleCode
	 * @return
	 */
	public RespJson get(String roleCode) throws APIException {
		try {
			UserRoleEntity role = userRoleDao.get(roleCode);
			// An unknown code yields status 410 with a message instead of throwing.
			if (role == null) {
				logger.warn("该角色不存在");
				return RespJsonFactory.build(410, "该角色不存在");
			}
			UserRoleDto roleDto = this.buildShowDto(role, true);
			return RespJsonFactory.buildOK(roleDto);
		} catch (Exception e) {
			logger.error("用户角色获取异常", e);
			throw new APIException("用户角色获取异常:" + e.getMessage());
		}
	}

	/**
	 * 新增用户角色
	 * @param paramMap
	 * @return
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "add";
		// Looked up before the try block so the catch block can use it in its messages.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// 数据验证
			CheckResult chkRS = userRoleCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 新增操作
			UserRoleEntity role = buildUserRole(paramMap);
			userRoleDao.save(role);
			// 操作日志记录
			this.saveOperateLog("user_role", operateAcion, role.getCode(), role.getName());
			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error("用户角色" + operateAcionText + "异常", e);
			throw new APIException("用户角色" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * 指定用户角色编辑
	 * @param paramMap
	 * @return
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson update(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "update";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// 数据验证
			CheckResult chkRS = userRoleCheck.checkUpdate(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 更新操作
			UserRoleEntity role = buildUserRoleToUpdate(paramMap);
			userRoleDao.update(role);
			// 操作日志记录
			this.saveOperateLog("user_role", operateAcion, role.getCode(), role.getName());
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("用户角色" + operateAcionText + "异常", e);
			throw new APIException("用户角色" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * 指定用户角色删除
	 * @param roleCode
	 * @return
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String roleCode) throws APIException {
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// 数据验证
			UserRoleEntity role = userRoleDao.get(roleCode);
			CheckResult chkRS = userRoleCheck.checkRemove(role);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// 删除操作
			userRoleDao.remove(roleCode);
			// 操作日志记录
			this.saveOperateLog("user_role", operateAcion, role.getCode(), role.getName());
			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error("用户角色" + operateAcionText + "异常", e);
			throw new APIException("用户角色" + operateAcionText + "异常" + e.getMessage());
		}
	}

	/**
	 * 将角色从数据库中查询到的实体转换成UserRoleDto，用来返回显示给前端
	 * @param role
	 * @param showDetail
	 * @return
	 */
	private UserRoleDto buildShowDto(UserRoleEntity role, boolean showDetail) {
		UserRoleDto roleDto = this.buildRoleBaseDto(role);
		// Unlike the group view, the users here get no role DTO attached; a null user list would
		// fail at size().
		List<UserEntity> users = role.getUsers();
		List<UserDto> userDtos = new ArrayList<UserDto>(users.size());
		roleDto.setUsers(userDtos);
		for (UserEntity user : users) {
			UserDto userDto = userService.buildUserBaseDto(user);
			userDtos.add(userDto);
		}
		return roleDto;
	}

	/**
	 * 将角色从数据库中查询到的实体转换成UserRoleDto，只包含基本字段，不含有关联数据
	 * @param role
	 * @return
	 */
	public UserRoleDto buildRoleBaseDto(UserRoleEntity role) {
		UserRoleDto roleDto = new UserRoleDto();
		roleDto.setCode(role.getCode());
		roleDto.setName(role.getName());
		roleDto.setLevel(role.getLevel());
		roleDto.setDataScope(role.getDataScope());
		// The stored data scope value is returned alongside its display text from the data_scope
		// dictionary type.
		roleDto.setDataScopeText(dictTypeCache.getTextFromCache("data_scope", role.getDataScope()));
		roleDto.setDescription(role.getDescription());
		return roleDto;
	}

	/**
	 * 根据页面传入的Map，构造出UserRole对象，准备执行数据库新增操作
	 * @param paramMap
	 * @return
	 */
	private UserRoleEntity buildUserRole(Map<String, Object> paramMap) {
		UserRoleEntity role = new UserRoleEntity();
		// A code sent with surrounding spaces is stored without them, and a missing code stays
		// null because StringUtils.trim returns null for null.
		role.setCode(StringUtils.trim((String) paramMap.get("code")));
		role.setName(StringUtils.trim((String) paramMap.get("name")));
		// Level must arrive as an Integer; any other type throws ClassCastException, which save
		// catches and rethrows as APIException.
		role.setLevel((Integer) paramMap.get("level"));
		role.setDataScope(StringUtils.trim((String) paramMap.get("dataScope")));
		role.setDescription(StringUtils.trim((String) paramMap.get("description")));
		return role;
	}

	/**
	 * 根据页面传入的Map，生成需要更新的UserRole对象，准备执行数据库更新操作
	 * @param paramMap
	 * @return
	 */
	private UserRoleEntity buildUserRoleToUpdate(Map<String, Object> paramMap) {
		// The code is the lookup key and is never changed by an update; other fields change only
		// when their key is present in the map.
		UserRoleEntity role = userRoleDao.get((String) paramMap.get("code"));
		if (paramMap.containsKey("name")) {
			role.setName(StringUtils.trim((String) paramMap.get("name")));
		}
		if (paramMap.containsKey("level")) {
			role.setLevel((Integer) paramMap.get("level"));
		}
		if (paramMap.containsKey("dataScope")) {
			role.setDataScope(StringUtils.trim((String) paramMap.get("dataScope")));
		}
		// A key present with a null value still overwrites: {"code":"r1","description":null} sets
		// the description to null, since StringUtils.trim(null) returns null.
		if (paramMap.containsKey("description")) {
			role.setDescription(StringUtils.trim((String) paramMap.get("description")));
		}
		return role;
	}
}
