/*
 * Validates role creation and update maps, and the role passed in for deletion, returning a
 * CheckResult whose status and message describe the first rule broken. Save and update both run a
 * format pass over the map and then, only if it passes, a pass against stored roles, the
 * dictionary cache and the user from getUser(). Save requires code, name, level and data scope;
 * update checks only the keys present and finds the role by its code.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.entity.UserRoleEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class UserRoleCheck extends BaseCheck {
	
	/**
	 * The format pass must run first, because the logic pass unboxes level and queries by code and
	 * name, relying on them having been checked as present.
	 */
	public CheckResult checkSave(Map<String, Object> paramMap) {
		CheckResult chkRS = checkSaveNonLogic(paramMap);
		if (chkRS.isError())
			return chkRS;
		chkRS = checkSaveLogic(paramMap);
		if (chkRS.isError())
			return chkRS;
		return chkRS;
	}
	
	public CheckResult checkUpdate(Map<String, Object> paramMap) {
		CheckResult chkRS = checkUpdateNonLogic(paramMap);
		if (chkRS.isError())
			return chkRS;
		chkRS = checkUpdateLogic(paramMap);
		if (chkRS.isError())
			return chkRS;
		return chkRS;
	}
	
	/**
	 * Only existence is checked; unlike group removal, no linked users are tested here.
	 */
	public CheckResult checkRemove(UserRoleEntity role) {
		CheckResult chkRS = new CheckResult();
		if (role == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "角色"));
			return chkRS;
		}
		return chkRS;
	}
	
	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		// Code has only a blank check, with no length limit in this pass.
		String code = (String) paramMap.get("code");
		if (StringUtils.isBlank(code)) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "角色编码"));
			return chkRS;
		}
		String name = (String) paramMap.get("name");
		if (StringUtils.isBlank(name)) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "角色名称"));
			return chkRS;
		} else if (StringUtils.trim(name).length() > 16) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "角色名称", 16));
			return chkRS;
		}
		// The value must already be an Integer in the map, or the cast throws ClassCastException.
		// The range is inclusive, so 1 and 99 pass while 0 and 100 give 400.
		Integer level = (Integer) paramMap.get("level");
		if (level == null) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "角色级别"));
			return chkRS;
		} else if (level < 1 || level > 99) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "角色级别", 1, 99));
			return chkRS;
		}
		String dataScope = (String) paramMap.get("dataScope");
		if (StringUtils.isBlank(dataScope)) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "数据范围"));
			return chkRS;
		}
		String description = (String) paramMap.get("description");
		// A null description counts as length 0 and passes; the 256 limit applies to the trimmed
		// text.
		if (StringUtils.length(StringUtils.trim(description)) > 256) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "角色描述", 256));
			return chkRS;
		}
		return chkRS;
	}
	
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		//检查:角色编码已存在
		String code = (String) paramMap.get("code");
		if (userRoleDao.countByCode(code) > 0) {
			chkRS.setStatus(HttpStatus.CONFLICT.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "角色编码"));
			return chkRS;
		}
		//检查:角色名称已存在
		String name = (String) paramMap.get("name");
		if (userRoleDao.countByName(name) > 0) {
			chkRS.setStatus(HttpStatus.CONFLICT.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "角色名称"));
			return chkRS;
		}
		//检查:数据范围不存在
		String dataScope = (String) paramMap.get("dataScope");
		// The data scope must match an entry of the data_scope dictionary in the cache; a null
		// lookup gives 410.
		if (dictTypeCache.getDictFromCache("data_scope", dataScope) == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "数据范围"));
			return chkRS;
		}
		//检查:角色级别小于等于当前用户
		UserEntity user = getUser();
		Integer level = (Integer) paramMap.get("level");
		// A new role's level must be numerically greater than the level of the role held by the
		// user from getUser(). With that user at 10, level 10 is refused and 11 is accepted.
		if (level <= user.getUserRole().getLevel()) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg("角色等级不能小于等于自己本身");
			return chkRS;
		}
		return chkRS;
	}
	
	/**
	 * No identifier is required in this pass, and each field is checked only when its key is
	 * present. A present key holding null still fails: for example, level mapped to null gives
	 * 400.
	 */
	private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		if (paramMap.containsKey("name")) {
			String name = (String) paramMap.get("name");
			if (StringUtils.isBlank(name)) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "角色名称"));
				return chkRS;
			} else if (StringUtils.trim(name).length() > 16) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "角色名称", 16));
				return chkRS;
			}
		}
		if (paramMap.containsKey("level")) {
			Integer level = (Integer) paramMap.get("level");
			if (level == null) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "角色级别"));
				return chkRS;
			} else if (level < 1 || level > 99) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "角色级别", 1, 99));
				return chkRS;
			}
		}
		if (paramMap.containsKey("dataScope")) {
			String dataScope = (String) paramMap.get("dataScope");
			if (StringUtils.isBlank(dataScope)) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "数据范围"));
				return chkRS;
			}
		}
		if (paramMap.containsKey("description")) {
			String description = (String) paramMap.get("description");
			if (StringUtils.length(StringUtils.trim(description)) > 256) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "角色描述", 256));
				return chkRS;
			}
		}
		return chkRS;
	}
	
	private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		//检查:角色不存在
		String code = (String) paramMap.get("code");
		// The role is looked up by the code value from the map, and no role found gives 410.
		UserRoleEntity role = userRoleDao.get(code);
		if (role == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "角色编码"));
			return chkRS;
		}
		//检查:角色名称已存在
		String name = (String) paramMap.get("name");
		// The name clash query is skipped when the name equals the role's current name.
		if (!role.getName().equals(name) && userRoleDao.countByName(name) > 0) {
			chkRS.setStatus(HttpStatus.CONFLICT.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "角色名称"));
			return chkRS;
		}
		//检查:数据范围不存在
		String dataScope = (String) paramMap.get("dataScope");
		// Unlike save, a data scope absent from the map skips the dictionary check.
		if (dataScope != null && dictTypeCache.getDictFromCache("data_scope", dataScope) == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "数据范围"));
			return chkRS;
		}
		//检查:角色级别小于等于当前用户
		Integer level = (Integer) paramMap.get("level");
		// The level rule applies only to a changed level. With the role at 12 and the user at 10,
		// sending 12 skips the check, 11 passes, and 9 or 10 is refused.
		if (level != null && !role.getLevel().equals(level)) {
			UserEntity user = getUser();
			if (level <= user.getUserRole().getLevel()) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg("角色等级不能小于等于自己本身");
				return chkRS;
			}
		}
		return chkRS;
	}
	
}
