/*
 * Validates create, update and delete requests for business systems and returns a CheckResult with
 * an HTTP status and message for the first rule broken. Create and update run a format pass before
 * a logic pass. The format pass requires a name on create and limits the name to 64 trimmed
 * characters and the description to 255. Only then does the logic pass query the inherited DAOs,
 * so it can assume the name it reads is non-null. Names are unique per owner: create scopes the
 * check by the user returned from getUser, and update by the owner stored on the existing record.
 * Deletion is refused while any subsystem belongs to the system.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.BusinessSystemEntity;
import com.jalderia.upm.entity.UserEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * 业务系统检查.
 */
@Service
public class BusinessSystemCheck extends BaseCheck {

	/**
	 * 新增业务系统检查.
	 * 
	 * @param paramMap
	 * @return
	 */
	public CheckResult checkSave(Map<String, Object> paramMap) {
		// The second pass runs only after the first succeeds, since checkSaveLogic reads name
		// without a null check.
		CheckResult chkRS = this.checkSaveNonLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		chkRS = this.checkSaveLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}

		return chkRS;
	}

	/**
	 * 新增业务系统前的非逻辑检查
	 * 
	 * @param paramMap
	 * @return
	 */
	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		String name = (String) paramMap.get("name");
		if (StringUtils.isBlank(name)) {
			chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "业务系统名称"));
			return chkRS;
		}
		if (StringUtils.trim(name).length() > 64) {
			chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "业务系统名称", 64));
			return chkRS;
		}

		// Description is optional; a present key with a null value has length 0 and passes.
		if (paramMap.containsKey("description")) {
			String description = (String) paramMap.get("description");

			if (StringUtils.length(StringUtils.trim(description)) > 255) {
				chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 255));
				return chkRS;
			}
		}

		return chkRS;
	}

	/**
	 * 新增业务系统前的逻辑检查
	 * 
	 * @param paramMap
	 * @return
	 */
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		String name = (String) paramMap.get("name");

		UserEntity user = getUser();

		// Uniqueness is per owner, so two users may each own a system with the same name.
		int count = businessSystemDao.countByNameAndOwner(name, user.getUsername());
		if (count > 0) {
			chkRS.setStatus(HttpStatus.SC_CONFLICT);
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "业务系统名称"));
			return chkRS;
		}

		return chkRS;
	}

	/**
	 * 更新业务系统检查
	 * 
	 * @param paramMap
	 * @return
	 */
	public CheckResult checkUpdate(Map<String, Object> paramMap) {
		CheckResult chkRS = this.checkUpdateNonLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		chkRS = this.checkUpdateLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}

		return chkRS;
	}

	/**
	 * 更新业务系统前的非逻辑检查
	 * 
	 * @param paramMap
	 * @return
	 */
	private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		// Update locates the record by businessSystemId, while the save path reads no id at all.
		String businessSystemId = (String) paramMap.get("businessSystemId");
		if (StringUtils.isBlank(businessSystemId)) {
			chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "业务系统编码"));
			return chkRS;
		}

		// The name is validated only when its key is present, so partial updates that leave it
		// untouched pass.
		if (paramMap.containsKey("name")) {
			String name = (String) paramMap.get("name");
			if (StringUtils.isBlank(name)) {
				chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "业务系统名称"));
				return chkRS;
			}
			if (StringUtils.trim(name).length() > 64) {
				chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "业务系统名称", 64));
				return chkRS;
			}
		}

		if (paramMap.containsKey("description")) {
			String description = (String) paramMap.get("description");

			if (StringUtils.length(StringUtils.trim(description)) > 255) {
				chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 255));
				return chkRS;
			}
		}

		return chkRS;
	}

	/**
	 * 更新业务系统前的逻辑检查
	 * 
	 * @param paramMap
	 * @return
	 */
	private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		String businessSystemId = (String) paramMap.get("businessSystemId");
		BusinessSystemEntity businessSystem = businessSystemDao.get(businessSystemId);
		if (businessSystem == null) {
			chkRS.setStatus(HttpStatus.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "业务系统"));
			return chkRS;
		}

		if (paramMap.containsKey("name")) {
			String name = (String) paramMap.get("name");
			// The format pass rejected a blank name, so name is non-null here; keeping the current
			// name skips the query, since the record would otherwise count itself.
			if (!name.equals(businessSystem.getName())) {
				// The scope is the owner stored on the record rather than the current user, so a
				// rename clashes only with that owner's other systems.
				int count = businessSystemDao.countByNameAndOwner(name, businessSystem.getOwner());
				if (count > 0) {
					chkRS.setStatus(HttpStatus.SC_CONFLICT);
					chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "业务系统名称"));
					return chkRS;
				}
			}
		}

		return chkRS;
	}

	/**
	 * 删除业务系统检查.
	 * 
	 * @param businessSystem
	 * @return
	 */
	public CheckResult checkRemove(BusinessSystemEntity businessSystem) {
		CheckResult chkRS = new CheckResult();

		if (businessSystem == null) {
			chkRS.setStatus(HttpStatus.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "业务系统"));
			return chkRS;
		}

		// Refused with 409 while any subsystem still references this system, so its subsystems
		// must be removed first.
		int count = businessSubSystemDao.countByBusinessSystemId(businessSystem.getId());
		if (count > 0) {
			chkRS.setStatus(HttpStatus.SC_CONFLICT);
			chkRS.setErrorMsg("该业务系统已关联子系统，无法删除");
			return chkRS;
		}

		return chkRS;
	}

}
