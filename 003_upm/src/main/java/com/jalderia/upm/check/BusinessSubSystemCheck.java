/*
 * Validates create, update and delete requests for business subsystems and returns a CheckResult
 * holding an HTTP status and message for the first rule broken. Create and update each run a
 * format pass over the raw parameter map first. That pass checks presence, a name of at most 64
 * trimmed characters and a description of at most 255. A logic pass follows, querying the
 * inherited DAOs for parent existence and name clashes within one business system. The format pass
 * must come first because the logic pass reads the same keys without re-checking them for null or
 * blank. Malformed input maps to 400, missing records to 410, and duplicates or linked orders to
 * 409.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.BusinessSubSystemEntity;
import com.jalderia.upm.entity.BusinessSystemEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * 业务子系统检查.
 */
@Service
public class BusinessSubSystemCheck extends BaseCheck {

	/**
	 * 新增业务子系统检查.
	 * 
	 * @param paramMap
	 * @return
	 */
	public CheckResult checkSave(Map<String, Object> paramMap) {
		// The logic pass runs only when the format pass reports no error, so database lookups
		// never receive a blank business system id or name.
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
	 * 新增业务子系统前的非逻辑检查
	 * 
	 * @param paramMap
	 * @return
	 */
	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		// The parent id comes from key businessSystem, not businessSystemId; a missing key and a
		// null value are both treated as blank.
		String businessSystemId = (String) paramMap.get("businessSystem");
		if (StringUtils.isBlank(businessSystemId)) {
			chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属业务系统"));
			return chkRS;
		}

		String name = (String) paramMap.get("name");
		if (StringUtils.isBlank(name)) {
			chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "业务子系统名称"));
			return chkRS;
		}
		// Blank was rejected above, so name is non-null here; the limit counts characters after
		// trimming, so "  abc  " measures 3.
		if (StringUtils.trim(name).length() > 64) {
			chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "业务子系统名称", 64));
			return chkRS;
		}

		// Description is optional; if the key is present with a null value, StringUtils.length
		// returns 0 and the check passes.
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
	 * 新增业务子系统前的逻辑检查
	 * 
	 * @param paramMap
	 * @return
	 */
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		String businessSystemId = (String) paramMap.get("businessSystem");

		BusinessSystemEntity businessSystem = businessSystemDao.get(businessSystemId);
		if (businessSystem == null) {
			chkRS.setStatus(HttpStatus.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "业务系统"));
			return chkRS;
		}

		String name = (String) paramMap.get("name");

		// Uniqueness is scoped to one business system, so the same name may exist under different
		// parents; the query receives the untrimmed name.
		int count = businessSubSystemDao.countByNameAndBusinessSystemId(name, businessSystemId);
		if (count > 0) {
			chkRS.setStatus(HttpStatus.SC_CONFLICT);
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "业务系统下子系统名称"));
			return chkRS;
		}

		return chkRS;
	}

	/**
	 * 更新业务子系统检查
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
	 * 更新业务子系统前的非逻辑检查
	 * 
	 * @param paramMap
	 * @return
	 */
	private CheckResult checkUpdateNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		// The row is identified by businessSubSystemId; every other field is validated only when
		// its key is present, so a partial update map is accepted.
		String businessSubSystemId = (String) paramMap.get("businessSubSystemId");
		if (StringUtils.isBlank(businessSubSystemId)) {
			chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "业务子系统编码"));
			return chkRS;
		}

		if (paramMap.containsKey("name")) {
			String name = (String) paramMap.get("name");
			if (StringUtils.isBlank(name)) {
				chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "业务子系统名称"));
				return chkRS;
			}
			if (StringUtils.trim(name).length() > 64) {
				chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "业务子系统名称", 64));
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

		// The subsystem may be moved to another parent, but an explicit businessSystem key cannot
		// carry a blank id.
		if (paramMap.containsKey("businessSystem")) {
			String businessSystemId = (String) paramMap.get("businessSystem");
			if (StringUtils.isBlank(businessSystemId)) {
				chkRS.setStatus(HttpStatus.SC_BAD_REQUEST);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属业务系统"));
				return chkRS;
			}
		}
		return chkRS;
	}

	/**
	 * 更新业务子系统前的逻辑检查
	 * 
	 * @param paramMap
	 * @return
	 */
	private CheckResult checkUpdateLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		String businessSubSystemId = (String) paramMap.get("businessSubSystemId");
		BusinessSubSystemEntity businessSubSystem = businessSubSystemDao.get(businessSubSystemId);
		if (businessSubSystem == null) {
			chkRS.setStatus(HttpStatus.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "业务子系统"));
			return chkRS;
		}

		// The clash check uses the effective parent: the current one by default, or the requested
		// one when the map moves the subsystem, which must then exist.
		String businessSystemId = businessSubSystem.getBusinessSystem().getId();
		if (paramMap.containsKey("businessSystem")) {
			businessSystemId = (String) paramMap.get("businessSystem");

			BusinessSystemEntity businessSystem = businessSystemDao.get(businessSystemId);
			if (businessSystem == null) {
				chkRS.setStatus(HttpStatus.SC_GONE);
				chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "业务系统"));
				return chkRS;
			}
		}

		if (paramMap.containsKey("name")) {
			String name = (String) paramMap.get("name");
			// The count is skipped only when both parent and name stay the same, because the row
			// would otherwise match itself. Example: renaming "A" to "B" under the same parent
			// counts "B" there; keeping "A" but moving to another system counts "A" in the new
			// one.
			if (!(businessSubSystem.getBusinessSystem().getId().equals(businessSystemId)
					&& businessSubSystem.getName().equals(name))) {
				int count = businessSubSystemDao.countByNameAndBusinessSystemId(name, businessSystemId);
				if (count > 0) {
					chkRS.setStatus(HttpStatus.SC_CONFLICT);
					chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "业务系统下子系统名称"));
					return chkRS;
				}
			}
		}

		return chkRS;
	}

	/**
	 * 删除业务子系统检查.
	 * 
	 * @param businessSubSystem
	 * @return
	 */
	public CheckResult checkRemove(BusinessSubSystemEntity businessSubSystem) {
		CheckResult chkRS = new CheckResult();

		// A null entity, meaning the caller found no row, maps to 410 instead of throwing.
		if (businessSubSystem == null) {
			chkRS.setStatus(HttpStatus.SC_GONE);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "业务子系统"));
			return chkRS;
		}

		// Removal is refused with 409 while any order still references this subsystem's id.
		int count = orderDao.countBySubSystemId(businessSubSystem.getId());
		if (count > 0) {
			chkRS.setStatus(HttpStatus.SC_CONFLICT);
			chkRS.setErrorMsg("该业务子系统已关联工单，无法删除");
			return chkRS;
		}

		return chkRS;
	}
}
