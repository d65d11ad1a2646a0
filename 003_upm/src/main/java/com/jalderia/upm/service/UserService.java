/*
 * Manages user accounts: listing and fetching them as display DTOs, registering, editing, changing
 * or resetting passwords, and enabling or disabling. Each write method follows the same order:
 * look up the action's display text, run the matching UserCheck rule, return its status and
 * message if it fails, write through the DAO, then record an operation log. Registration also
 * creates a default business system owned by the new user, and a default subsystem under that
 * system, in the same transaction. Any exception in a method's try block is logged and rethrown as
 * APIException, carrying the action text and the cause's message. The DAOs, dictionary cache,
 * logger and saveOperateLog are inherited from BaseService.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.UserCheck;
import com.jalderia.upm.dto.UserDto;
import com.jalderia.upm.dto.UserGroupDto;
import com.jalderia.upm.dto.UserRoleDto;
import com.jalderia.upm.entity.BusinessSubSystemEntity;
import com.jalderia.upm.entity.BusinessSystemEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.entity.UserGroupEntity;
import com.jalderia.upm.entity.UserRoleEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.EncryptionUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService extends BaseService {
	
	/**
	 * Supplies the role part of the DTOs built by buildShowDto.
	 */
	@Resource
	private UserRoleService userRoleService;
	@Resource
	private UserGroupService userGroupService;
	@Resource
	private UserCheck userCheck;
	
	/**
	 * Each user row the DAO returns for the filter map becomes one DTO in the result array, in DAO
	 * order; an empty list gives an OK response with an empty array.
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			List<UserEntity> users = this.userDao.list(paramMap);
			for (UserEntity user : users) {
				UserDto userDto = this.buildShowDto(user, false);
				results.add(userDto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("用户查询异常", e);
			throw new APIException("用户查询异常:" + e.getMessage());
		}
	}
	
	/**
	 * A missing user is not treated as an exception: it returns status 410 with a message instead
	 * of throwing.
	 */
	public RespJson get(String username) throws APIException {
		try {
			UserEntity user = this.userDao.getUser(username, null);
			if (user == null) {
				logger.warn("该用户不存在");
				return RespJsonFactory.build(410, "该用户不存在");
			}
			UserDto userDto = this.buildShowDto(user, true);
			return RespJsonFactory.buildOK(userDto);
		} catch (Exception e) {
			logger.error("用户获取异常", e);
			throw new APIException("用户获取异常:" + e.getMessage());
		}
	}

	/**
	 * Every failure in the try block is rethrown as APIException, the type named in rollbackFor,
	 * so a failing later save also undoes the user row and business system written before it.
	 * Validation failures return before any write, so they leave nothing to undo.
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "register";
		// The text lookup sits outside the try, so a failure here is not wrapped as APIException;
		// its result is only used in the error messages below.
		String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = this.userCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			/** 用户注册 **/
			UserEntity user = this.buildUser(paramMap);
			this.userDao.save(user);
			/** 创建默认的业务系统 **/
			BusinessSystemEntity businessSystem = this.buildDefaultBusinessSystem(user);
			this.businessSystemDao.save(businessSystem);
			/** 创建默认的业务子系统 **/
			BusinessSubSystemEntity businessSubSystem = this.buildDefaultBusinessSubSystem(businessSystem);
			this.businessSubSystemDao.save(businessSubSystem);
			/** 用户注册记录日志 **/
			this.saveOperateLog("user", operateAcion, user.getUsername(), user.getName(), user.getUsername(), user.getCreateDatetime());
			
			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error("用户" + operateAcionText + "异常", e);
			throw new APIException("用户" + operateAcionText + "异常" + e.getMessage());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson update(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "update";
		String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = this.userCheck.checkUpdate(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			// Loads the stored user and overlays only the keys present in the map, so fields the
			// caller leaves out keep their stored values.
			UserEntity user = this.buildUserToUpdate(paramMap);
			this.userDao.update(user);
			/** 用户更新记录日志 **/
			this.saveOperateLog("user", operateAcion, user.getUsername(), user.getName());
			
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("用户" + operateAcionText + "异常", e);
			throw new APIException("用户" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	@Transactional(rollbackFor = APIException.class)
	public RespJson updatePwd(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "update_pwd";
		String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = this.userCheck.checkUpdatePwd(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			// The check runs before the user is read again by the map's username. The new password
			// is stored as its MD5 digest through EncryptionUtils, the same helper registration
			// uses.
			UserEntity user = this.userDao.getUser((String) paramMap.get("username"), null);
			user.setPassword(EncryptionUtils.getMD5((String) paramMap.get("newPassword")));
			this.userDao.updatePwd(user);
			/** 用户修改密码记录日志 **/
			this.saveOperateLog("user", operateAcion, user.getUsername(), user.getName());
			
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("用户" + operateAcionText + "异常", e);
			throw new APIException("用户" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	@Transactional(rollbackFor = APIException.class)
	public RespJson resetPwd(String username) throws APIException {
		String operateAcion = "reset_pwd";
		String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// The user is loaded before the check, and the check receives the entity itself. The
			// entity is null when no user has that name, so any missing-user handling lies in
			// checkResetPwd.
			UserEntity user = this.userDao.getUser(username, null);
			CheckResult chkRS = this.userCheck.checkResetPwd(user);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			// The password becomes the MD5 digest of the fixed string "000000", whatever it was
			// before.
			user.setPassword(EncryptionUtils.getMD5("000000"));
			this.userDao.updatePwd(user);
			/** 用户重置密码记录日志 **/
			this.saveOperateLog("user", operateAcion, user.getUsername(), user.getName());
			
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("用户" + operateAcionText + "异常", e);
			throw new APIException("用户" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	/**
	 * One method serves both directions. The flag picks the logged action ("enable" or "disable")
	 * and which check runs, and is then written as the user's enabled value.
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson enable(String username, boolean enable) throws APIException {
		String operateAcion = "disable";
		if (enable) {
			operateAcion = "enable";
		}
		String operateAcionText = this.dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			UserEntity user = this.userDao.getUser(username, null);
			CheckResult chkRS = null;
			if (enable) {
				chkRS = this.userCheck.checkEnable(user);
			} else {
				chkRS = this.userCheck.checkDisable(user);
			}
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			user.setEnabled(enable);
			this.userDao.updateEnabled(user);
			/** 用户启用/停用记录日志 **/
			this.saveOperateLog("user", operateAcion, user.getUsername(), user.getName());
			
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("用户" + operateAcionText + "异常", e);
			throw new APIException("用户" + operateAcionText + "异常" + e.getMessage());
		}
	}
	
	/**
	 * Starts from the base fields and adds role and group DTOs only when the entity has them, so a
	 * user without a group gets a DTO with no group set.
	 */
	private UserDto buildShowDto(UserEntity user, boolean showDetail) {
		UserDto userDto = this.buildUserBaseDto(user);
		
		UserRoleEntity role = user.getUserRole();
		if (role != null) {
			UserRoleDto roleDto = this.userRoleService.buildRoleBaseDto(role);
			userDto.setRole(roleDto);
		}
		
		UserGroupEntity group = user.getUserGroup();
		if (group != null) {
			UserGroupDto groupDto = this.userGroupService.buildGroupBaseDto(group);
			userDto.setGroup(groupDto);
		}
		
		return userDto;
	}
	
	/**
	 * Copies the plain fields one to one; DateUtils formats the creation time into a string, which
	 * is exposed as the register time.
	 */
	public UserDto buildUserBaseDto(UserEntity user) {
		UserDto userDto = new UserDto();
		userDto.setUsername(user.getUsername());
		userDto.setName(user.getName());
		userDto.setTelephone(user.getTelephone());
		userDto.setEmail(user.getEmail());
		userDto.setCompany(user.getCompany());
		userDto.setEnabled(user.getEnabled());
		userDto.setAuthType(user.getAuthType());
		userDto.setAutoApprove(user.getAutoApprove());
		userDto.setAlternateContact(user.getAlternateContact());
		userDto.setAlternateContactTel(user.getAlternateContactTel());
		userDto.setRegisterDatetime(DateUtils.dateTimeToString(user.getCreateDatetime()));
		return userDto;
	}
	
	/**
	 * Builds a new user from registration input: text fields are trimmed, the password is stored
	 * as an MD5 digest, the account starts enabled with auth type "native", and the creation time
	 * comes from systemDao.
	 */
	private UserEntity buildUser(Map<String, Object> paramMap) {
		UserEntity user = new UserEntity();
		user.setUsername(StringUtils.trim((String) paramMap.get("username")));
		user.setPassword(EncryptionUtils.getMD5((String) paramMap.get("password")));
		user.setName(StringUtils.trim((String) paramMap.get("name")));
		user.setTelephone(StringUtils.trim((String) paramMap.get("telephone")));
		user.setEmail(StringUtils.trim((String) paramMap.get("email")));
		user.setCompany(StringUtils.trim((String) paramMap.get("company")));
		user.setAlternateContact(StringUtils.trim((String) paramMap.get("alternateContact")));
		user.setAlternateContactTel(StringUtils.trim((String) paramMap.get("alternateContactTel")));
		user.setAutoApprove((Boolean) paramMap.get("autoApprove"));
		user.setEnabled(true);
		user.setAuthType("native");
		user.setCreateDatetime(this.systemDao.getCurrentDateTime());
		
		// The role entity holds only the trimmed role code from the input.
		UserRoleEntity role = new UserRoleEntity();
		role.setCode(StringUtils.trim((String) paramMap.get("role")));
		user.setUserRole(role);
		
		/** 如果指定了用户组，才赋值 **/
		if ( paramMap.containsKey("group") && (StringUtils.isNotBlank(StringUtils.trim((String) paramMap.get("group")))) ) {
			UserGroupEntity group = new UserGroupEntity();
			group.setId(StringUtils.trim((String) paramMap.get("group")));
			user.setUserGroup(group);
		}
		
		return user;
	}

	private UserEntity buildUserToUpdate(Map<String, Object> paramMap) {
		UserEntity user = this.userDao.getUser((String) paramMap.get("username"), null);

		// A key present with a null value clears its field, since StringUtils.trim returns null
		// for null input; only absent keys leave the stored value.
		if(paramMap.containsKey("name")){
			user.setName(StringUtils.trim((String) paramMap.get("name")));
		}
		if(paramMap.containsKey("telephone")){
			user.setTelephone(StringUtils.trim((String) paramMap.get("telephone")));
		}
		if(paramMap.containsKey("email")){
			user.setEmail(StringUtils.trim((String) paramMap.get("email")));
		}
		if(paramMap.containsKey("company")){
			user.setCompany(StringUtils.trim((String) paramMap.get("company")));
		}
		if(paramMap.containsKey("alternateContact")){
			user.setAlternateContact(StringUtils.trim((String) paramMap.get("alternateContact")));
		}
		if(paramMap.containsKey("alternateContactTel")){
			user.setAlternateContactTel(StringUtils.trim((String) paramMap.get("alternateContactTel")));
		}
		if(paramMap.containsKey("autoApprove")){
			user.setAutoApprove((Boolean) paramMap.get("autoApprove"));
		}

		// A present role key replaces the whole role with a new entity carrying only the code as
		// given, without trimming.
		if(paramMap.containsKey("role")){
			UserRoleEntity userRole = new UserRoleEntity();
			userRole.setCode((String)paramMap.get("role"));
			user.setUserRole(userRole);
		}
		
		// Unlike buildUser, the group is replaced whenever the key is present, with no check that
		// the value is non-blank.
		if(paramMap.containsKey("group")){
			UserGroupEntity group = new UserGroupEntity();
			group.setId(StringUtils.trim((String) paramMap.get("group")));
			user.setUserGroup(group);
		}
		
		return user;
	}
	
	/**
	 * The id comes from PrimaryKeyUtils.uniqueId, and the name is the fixed default label for a
	 * new user's system.
	 */
	private BusinessSystemEntity buildDefaultBusinessSystem(UserEntity user) {
		BusinessSystemEntity businessSystem = new BusinessSystemEntity();
		businessSystem.setId(PrimaryKeyUtils.uniqueId());
		businessSystem.setName("默认业务系统");
		businessSystem.setCreateDateTime(user.getCreateDatetime());
		businessSystem.setOwner(user.getUsername());
		return businessSystem;
	}
	
	/**
	 * The subsystem copies the system's creation time and holds the system entity itself as its
	 * parent link.
	 */
	private BusinessSubSystemEntity buildDefaultBusinessSubSystem(BusinessSystemEntity businessSystem) {
		BusinessSubSystemEntity businessSubSystem = new BusinessSubSystemEntity();
		businessSubSystem.setId(PrimaryKeyUtils.uniqueId());
		businessSubSystem.setName("默认业务子系统");
		businessSubSystem.setBusinessSystem(businessSystem);
		businessSubSystem.setCreateDateTime(businessSystem.getCreateDateTime());
		return businessSubSystem;
	}
	
}
