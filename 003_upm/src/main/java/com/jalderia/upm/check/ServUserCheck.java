/*
 * Validates the parameters for creating and updating service users and returns a CheckResult
 * holding the status and message of the first rule that fails. Each operation runs a format stage
 * on the raw map and then a data stage. The data stage looks up the model in the dictionary cache
 * under serv_user_model and matches privilege codes against the privilege table. Save requires
 * every field, while update checks only the model and dbPrivileges keys that are present in the
 * map. The format stage must run first, because the data stage casts and iterates the same values
 * without null checks.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.PrivilegeEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ServUserCheck extends BaseCheck {

	/**
	 * Returns at the first stage that reports an error; otherwise it returns the data stage's
	 * result.
	 */
	public CheckResult checkSave(Map<String, Object> paramMap) {
		CheckResult chkRS = null;
		chkRS = checkSaveNonLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		chkRS = checkSaveLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		return chkRS;
	}

	/**
	 * Same two-stage order as checkSave, but applied to a partial update map.
	 */
	public CheckResult checkUpdate(Map<String, Object> paramMap) {
		CheckResult chkRS = checkUpdateNonLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		chkRS = checkUpdateLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		return chkRS;
	}

	/**
	 * Returns status 400 at the first missing or oversized field; the password is checked only
	 * when authType is password.
	 */
	@SuppressWarnings("unchecked")
	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		String servId = (String) paramMap.get("servId");
		if (StringUtils.isBlank(servId)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "服务编码"));
			return chkRS;
		}

		String model = (String) paramMap.get("model");
		if (StringUtils.isBlank(model)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "模式"));
			return chkRS;
		}

		String authType = (String) paramMap.get("authType");

		if (StringUtils.isBlank(authType)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "认证方式"));
			return chkRS;
		}

		if ("password".equals(authType)) {
			String password = (String) paramMap.get("password");
			if (StringUtils.isBlank(password)) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "密码"));
				return chkRS;
			}
			if (StringUtils.trim(password).length() > 32) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "密码", 32));
				return chkRS;
			}
		}

		String username = (String) paramMap.get("username");
		if (StringUtils.isBlank(username)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户名"));
			return chkRS;
		}
		// Measured after trimming, so surrounding spaces do not count toward the 32-character
		// limit.
		if (StringUtils.trim(username).length() > 32) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "用户名", 32));
			return chkRS;
		}

		// dbPrivileges maps a database name to a list of privilege codes, for example {db1=[p1,
		// p2]}. The map, every key and every list must be non-empty.
		Map<String, Object> dbPrivileges = (Map<String, Object>) paramMap.get("dbPrivileges");
		if (dbPrivileges == null || dbPrivileges.isEmpty()) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "库名和权限"));
			return chkRS;
		}

		for (Entry<String, Object> entry : dbPrivileges.entrySet()) {
			if (StringUtils.isBlank(entry.getKey())) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "库名"));
				return chkRS;
			}

			List<String> privileges = (List<String>) entry.getValue();
			if (privileges == null || privileges.size() == 0) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "权限"));
				return chkRS;
			}
		}

		return chkRS;
	}

	/**
	 * Gives 410 for a model missing from the serv_user_model dictionary and for any privilege code
	 * that is unknown or disabled. Every list for every database is checked, and the check stops
	 * at the first failure.
	 */
	@SuppressWarnings("unchecked")
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		String model = (String) paramMap.get("model");

		Object resultObj = dictTypeCache.getDictFromCache("serv_user_model", model);
		if (resultObj == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "模式"));
			return chkRS;
		}

		Map<String, Object> dbPrivileges = (Map<String, Object>) paramMap.get("dbPrivileges");
		// Loaded once and reused for every database entry instead of querying per code.
		List<PrivilegeEntity> privileges = privilegeDao.list(null);

		for (Entry<String, Object> entry : dbPrivileges.entrySet()) {

			List<String> privilegesStr = (List<String>) entry.getValue();

			for (String privilegeStr : privilegesStr) {
				PrivilegeEntity result = findPrivilege(privileges, privilegeStr);
				if (result == null) {
					chkRS.setStatus(410);
					chkRS.setErrorMsg(privilegeStr + "权限不存在");
					return chkRS;
				}
				if (!result.getEnabled()) {
					chkRS.setStatus(410);
					chkRS.setErrorMsg(privilegeStr + "权限已被禁用");
					return chkRS;
				}
			}

		}

		return chkRS;
	}

	/**
	 * Only servId is mandatory. An absent key skips its check, but a model that is present must be
	 * non-blank, and a dbPrivileges that is present must be non-null with non-blank keys and
	 * non-empty lists.
	 */
	@SuppressWarnings("unchecked")
	private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		String servId = (String) paramMap.get("servId");
		if (StringUtils.isBlank(servId)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "服务编码"));
			return chkRS;
		}

		if (paramMap.containsKey("model")) {
			String model = (String) paramMap.get("model");
			if (StringUtils.isBlank(model)) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "模式"));
				return chkRS;
			}
		}

		if (paramMap.containsKey("dbPrivileges")) {

			Map<String, Object> dbPrivileges = (Map<String, Object>) paramMap.get("dbPrivileges");
			// Only null is rejected, so an empty map passes because the loop below has no entries.
			if (dbPrivileges == null) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "库名和权限"));
				return chkRS;
			}
			for (Entry<String, Object> entry : dbPrivileges.entrySet()) {
				if (StringUtils.isBlank(entry.getKey())) {
					chkRS.setStatus(400);
					chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "库名"));
					return chkRS;
				}

				List<String> privileges = (List<String>) entry.getValue();
				if (privileges == null || privileges.size() == 0) {
					chkRS.setStatus(400);
					chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "权限"));
					return chkRS;
				}
			}

		}
		return chkRS;
	}

	/**
	 * Runs its checks only for keys present in the map, so an update that omits both model and
	 * dbPrivileges passes unchanged.
	 */
	@SuppressWarnings("unchecked")
	private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		if (paramMap.containsKey("model")) {
			String model = (String) paramMap.get("model");
			Object resultObj = dictTypeCache.getDictFromCache("serv_user_model", model);
			if (resultObj == null) {
				chkRS.setStatus(410);
				chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "模式"));
				return chkRS;
			}
		}

		if (paramMap.containsKey("dbPrivileges")) {

			Map<String, Object> dbPrivileges = (Map<String, Object>) paramMap.get("dbPrivileges");
			List<PrivilegeEntity> privileges = privilegeDao.list(null);

			for (Entry<String, Object> entry : dbPrivileges.entrySet()) {

				List<String> privilegesStr = (List<String>) entry.getValue();

				for (String privilegeStr : privilegesStr) {
					// Unlike the save path, each code is trimmed before matching. For example, "
					// p1 " matches a privilege coded p1, and the trimmed code appears in the error
					// message.
					privilegeStr = StringUtils.trim(privilegeStr);
					PrivilegeEntity result = findPrivilege(privileges, privilegeStr);
					if (result == null) {
						chkRS.setStatus(410);
						chkRS.setErrorMsg(privilegeStr + "权限不存在");
						return chkRS;
					}
					if (!result.getEnabled()) {
						chkRS.setStatus(410);
						chkRS.setErrorMsg(privilegeStr + "权限已被禁用");
						return chkRS;
					}
				}

			}
		}

		return chkRS;
	}

	/**
	 * Returns the first privilege whose code equals the string exactly, or null if none does; with
	 * duplicate codes, the earlier entry wins.
	 */
	private PrivilegeEntity findPrivilege(List<PrivilegeEntity> privileges, String privilegeStr) {
		for (PrivilegeEntity privilege : privileges) {
			if (privilege.getCode().equals(privilegeStr)) {
				return privilege;
			}
		}
		return null;
	}

}
