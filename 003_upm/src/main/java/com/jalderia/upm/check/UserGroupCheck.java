/*
 * Validates the parameter maps for creating and updating a user group, and the group passed in for
 * deletion, returning a CheckResult that carries an HTTP status and message for the first rule
 * broken. Save and update each run a format pass over the map (blank values and length limits) and
 * then, only if that passes, a pass that reads stored data through userGroupDao and areaDao to
 * catch name clashes and check the default area. Each pass stops at its first failure, so a caller
 * sees one error at a time.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.UserGroupEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class UserGroupCheck extends BaseCheck {
	
	/**
	 * The format pass runs first, so stored data is only queried for a map whose name has passed
	 * the blank and length rules. The first error result is returned; otherwise the result of the
	 * logic pass is returned.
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
	 * A missing group gives 410 and a group with any linked users gives 409, so deletion is
	 * allowed only when the user set is empty.
	 */
	public CheckResult checkRemove(UserGroupEntity group) {
		CheckResult chkRS = new CheckResult();
		if (group == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "用户组"));
			return chkRS;
		}
		//检查:该用户组存在关联的用户
		if (group.getUsers().size() > 0) {
			chkRS.setStatus(HttpStatus.CONFLICT.value());
			chkRS.setErrorMsg("该用户组已关联用户，无法删除");
			return chkRS;
		}
		return chkRS;
	}
	
	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		String name = (String) paramMap.get("name");
		if (StringUtils.isBlank(name)) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户组名称"));
			return chkRS;
		} else if (StringUtils.trim(name).length() > 32) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "用户组名称", 32));
			return chkRS;
		}
		String description = (String) paramMap.get("description");
		// StringUtils treats a null description as length 0, so an absent description passes; only
		// more than 255 trimmed characters are rejected.
		if (StringUtils.length(StringUtils.trim(description)) > 255) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 255));
			return chkRS;
		}
		return chkRS;
	}
	
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		//检查:用户组名称已存在
		String name = (String)paramMap.get("name");
		if (userGroupDao.countByName(name) > 0) {
			chkRS.setStatus(HttpStatus.CONFLICT.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "用户组名称"));
			return chkRS;
		}
		//检查:默认区域不存在
		String areaId = (String) paramMap.get("area");
		// The default area is optional; when one is given it must exist (410) and be enabled
		// (400).
		if (StringUtils.isNotBlank(areaId)) {
			AreaEntity area = areaDao.get(areaId);
			if (area == null) {
				chkRS.setStatus(HttpStatus.GONE.value());
				chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "默认区域"));
				return chkRS;
			}
			//检查:默认区域已停用
			if (!area.getEnabled()) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "默认区域"));
				return chkRS;
			}
		}
		return chkRS;
	}
	
	private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		String id = (String) paramMap.get("id");
		if (StringUtils.isBlank(id)) {
			chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户组编码"));
			return chkRS;
		}
		// Update is partial: name and description are checked only when their keys are present,
		// but a present name key holding null or blank text is still rejected.
		if (paramMap.containsKey("name")) {
			String name = (String) paramMap.get("name");
			if (StringUtils.isBlank(name)) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户组名称"));
				return chkRS;
			} else if (StringUtils.trim(name).length() > 32) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "用户组名称", 32));
				return chkRS;
			}
		}
		if (paramMap.containsKey("description")) {
			String description = (String) paramMap.get("description");
			if (StringUtils.length(StringUtils.trim(description)) > 255) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 255));
				return chkRS;
			}
		}
		return chkRS;
	}
	
	private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		//检查:用户组不存在
		String id = (String) paramMap.get("id");
		UserGroupEntity group = userGroupDao.get(id);
		if (group == null) {
			chkRS.setStatus(HttpStatus.GONE.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "用户组"));
			return chkRS;
		}
		//检查:用户组名称已存在
		String name = (String) paramMap.get("name");
		// The uniqueness query is skipped when the name equals the group's current name, so
		// resubmitting an unchanged name does not clash with the group itself.
		if (!group.getName().equals(name) && userGroupDao.countByName(name) > 0) {
			chkRS.setStatus(HttpStatus.CONFLICT.value());
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "用户组名称"));
			return chkRS;
		}
		//检查:默认区域不存在
		String areaId = (String) paramMap.get("area");
		// The area is looked up only when it differs from the group's current one. A group keeping
		// an area that has since been disabled therefore still passes, while switching to another
		// area, or giving one to a group without any, must meet the exist and enabled rules.
		if (StringUtils.isNotBlank(areaId) && (group.getArea() == null || !areaId.equals(group.getArea().getId()))) {
			AreaEntity area = areaDao.get(areaId);
			if (area == null) {
				chkRS.setStatus(HttpStatus.GONE.value());
				chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "默认区域"));
				return chkRS;
			}
			//检查:默认区域已停用
			if (!area.getEnabled()) {
				chkRS.setStatus(HttpStatus.BAD_REQUEST.value());
				chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "默认区域"));
				return chkRS;
			}
		}
		return chkRS;
	}
	
}
