/*
 * Validates requests that create or remove direct-connection users of a service and returns a
 * CheckResult holding the status and message of the first rule that fails. Saving runs a format
 * stage on the raw parameter map and then a stage that checks the service and privileges against
 * stored data through the inherited DAOs. The format stage must run first, because the second
 * stage reads the same fields without checking them again. Removal only checks a service the
 * caller has already loaded.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.PrivilegeEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.util.IpV4Utils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ServDirectUserCheck extends BaseCheck {

	/**
	 * Returns as soon as a stage reports an error; when both stages pass, the second stage's
	 * result is returned.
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
	 * A null service means the caller's lookup found nothing, and the result is status 410.
	 */
	public CheckResult checkRemove(ServEntity serv) {
		CheckResult chkRS = new CheckResult();
		if (serv == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "服务"));
			return chkRS;
		}

		// Only these two definition codes have direct users; any other code gives status 400.
		if (!"upsql_upproxy_swm".equals(serv.getOrder().getDefinitionServ().getCode())
				&& !"mysql".equals(serv.getOrder().getDefinitionServ().getCode())) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg("该类型服务无直连用户");
			return chkRS;
		}
		return chkRS;
	}

	/**
	 * Checks the fields in order and returns status 400 at the first problem; when all fields
	 * pass, the new CheckResult comes back unchanged.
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

		String username = (String) paramMap.get("username");
		if (StringUtils.isBlank(username)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户名"));
			return chkRS;
		}
		// Length is measured after trimming, so "  abc  " counts as 3 characters against the limit
		// of 32.
		if (StringUtils.trim(username).length() > 32) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "用户名", 32));
			return chkRS;
		}

		String authType = (String) paramMap.get("authType");

		if (StringUtils.isBlank(authType)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "认证方式"));
			return chkRS;
		}

		// A password is required only when authType is exactly password; other auth types skip
		// this block.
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

		String databaseName = (String) paramMap.get("databaseName");
		if (StringUtils.isBlank(databaseName)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "数据库名"));
			return chkRS;
		}
		List<String> ips = (List<String>) paramMap.get("ips");
		if (ips == null || ips.size() == 0) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "IP地址"));
			return chkRS;
		}

		for (String ip : ips) {

			// split drops trailing empty pieces, so "10.0.1." gives 3 parts and is rejected here.
			String[] ipSplits = ip.split("\\.");
			if (ipSplits.length != 4) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 格式错误", "IP地址"));
				return chkRS;
			}

			// IP正则验证，只验证前3段IP
			if (ipSplits[3].equals("%")) {
				// Only for validation: 10.0.1.% is checked as 10.0.1.0. The list itself keeps the
				// % form, because ip is the loop's own variable.
				ip = ipSplits[0] + "." + ipSplits[1] + "." + ipSplits[2] + "." + "0";
			}

			boolean validated = IpV4Utils.ipV4Validate(ip);
			if (!validated) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 格式错误", "IP地址"));
				return chkRS;
			}
		}

		List<String> privileges = (List<String>) paramMap.get("privileges");
		if (privileges == null || privileges.size() == 0) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "权限"));
			return chkRS;
		}

		return chkRS;
	}

	/**
	 * Can cast and iterate privileges safely because checkSaveNonLogic has already ensured servId
	 * and privileges are non-empty.
	 */
	@SuppressWarnings("unchecked")
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		String servId = (String) paramMap.get("servId");
		ServEntity serv = servDao.getBase(servId);
		if (serv == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "服务"));
			return chkRS;
		}

		if (!serv.getCreateSuccessFlg()) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg("服务未创建成功，无法新增");
			return chkRS;
		}

		if (!"upsql_upproxy_swm".equals(serv.getOrder().getDefinitionServ().getCode())
				&& !"mysql".equals(serv.getOrder().getDefinitionServ().getCode())) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg("该类型服务无直连用户");
			return chkRS;
		}

		// Privileges are loaded once and matched in memory; each code is compared exactly, without
		// trimming.
		List<PrivilegeEntity> dbprivileges = privilegeDao.list(null);

		List<String> privileges = (List<String>) paramMap.get("privileges");
		for (String privilegeStr : privileges) {
			PrivilegeEntity result = findPrivilege(dbprivileges, privilegeStr);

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

		return chkRS;
	}

	/**
	 * Linear scan that returns the first privilege whose code equals the string, or null when none
	 * does.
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
