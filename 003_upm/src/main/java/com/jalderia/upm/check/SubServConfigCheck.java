/*
 * Validates a request to save sub-service configuration and returns the first failing CheckResult.
 * The field stage requires non-blank servId, subServType and content values. The logical stage
 * then requires that servId resolves to a service through servDao.getBase, and it runs only after
 * the field stage passes. subServType and content are checked only for being non-blank.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.ServEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SubServConfigCheck extends BaseCheck {

	/**
	 * 保存子服务配置信息的校验
	 * 
	 * @param paramMap
	 * @return
	 */
	public CheckResult checkSave(Map<String, Object> paramMap) {
		CheckResult chkRS = null;
		
		// 非逻辑参数判断
		chkRS = checkSaveNonLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		
		// 逻辑参数判断
		chkRS = checkSaveLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}

		return chkRS;
	}

	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		String servId = (String) paramMap.get("servId");
		if (StringUtils.isBlank(servId)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "服务编码"));
			return chkRS;
		}
		
		String subServType = (String) paramMap.get("subServType");
		if (StringUtils.isBlank(subServType)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "子服务类型"));
			return chkRS;
		}
		
		String content = (String) paramMap.get("content");
		if (StringUtils.isBlank(content)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "配置文件内容"));
			return chkRS;
		}
		
		return chkRS;
	}
	
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		
		String servId = (String) paramMap.get("servId");
		// A missing service gets 410 rather than 400, because the id was present but refers to
		// nothing.
		ServEntity serv = servDao.getBase(servId);
		if (serv == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属服务"));
			return chkRS;
		}

		return chkRS;
	}

}
