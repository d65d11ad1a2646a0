/*
 * Validates software image operations and returns a CheckResult with the first failing status and
 * message. A save runs field checks first: site and definition ids present, patch and build
 * versions within 0 to 99, and description length. It then runs logical checks that both ids exist
 * and that the site, definition, patch and build combination is not already taken. Enable needs a
 * disabled image, while disable and send need an enabled one. Remove needs a disabled image that
 * no sub-order references.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.DefinitionSubServSoftwareEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubServSoftwareImageEntity;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SoftwareImageCheck extends BaseCheck {

	/**
	 * 保存软件镜像的校验
	 * 
	 * @param paramMap
	 * @return
	 */
	public CheckResult checkSave(Map<String, Object> paramMap) {
		// The logical stage looks up the site and definition ids, so it runs only once the field
		// stage has confirmed they are present.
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
	
	/**
	 * 启用软件镜像的校验
	 * 
	 * @param subServSoftwareImage
	 * @return
	 */
	public CheckResult checkEnable(SubServSoftwareImageEntity subServSoftwareImage) {
		CheckResult chkRS = new CheckResult();

		// 检查存在性
		if (subServSoftwareImage == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "软件镜像"));
			return chkRS;
		}
		
		// 检查已停用
		if (subServSoftwareImage.isEnabled()) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该条记录已经是启用状态");
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * 停用软件镜像的校验
	 * 
	 * @param subServSoftwareImage
	 * @return
	 */
	public CheckResult checkDisable(SubServSoftwareImageEntity subServSoftwareImage) {
		CheckResult chkRS = new CheckResult();

		// 检查存在性
		if (subServSoftwareImage == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "软件镜像"));
			return chkRS;
		}
		
		// 检查已启用
		if (!subServSoftwareImage.isEnabled()) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该条记录已经是停用状态");
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * 派送镜像的校验
	 * 
	 * @param subServSoftwareImage
	 * @return
	 */
	public CheckResult checkSend(SubServSoftwareImageEntity subServSoftwareImage) {
		CheckResult chkRS = new CheckResult();
		
		// 检查存在性
		if (subServSoftwareImage == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "软件镜像"));
			return chkRS;
		}

		// 检查已启用
		if (!subServSoftwareImage.isEnabled()) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该软件镜像已停用");
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * 删除镜像的校验
	 * 
	 * @param subServSoftwareImage
	 * @return
	 */
	public CheckResult checkRemove(SubServSoftwareImageEntity subServSoftwareImage) {
		CheckResult chkRS = new CheckResult();
		
		// 检查存在性
		if (subServSoftwareImage == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "软件镜像"));
			return chkRS;
		}
		
		// 检查启用状态
		if (subServSoftwareImage.isEnabled()) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg(MessageFormat.format("该{0}处于启用状态，无法删除", "软件镜像"));
			return chkRS;
		}
		
		// 被订单关联，不可删除
		if (subOrderDao.countBySubServSoftwareImageId(subServSoftwareImage.getId()) > 0) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该软件镜像已关联订单，无法删除");
			return chkRS;
		}

		return chkRS;
	}


	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		// The site id arrives under the key "site", and the definition id under
		// "definitionSubServSoftware".
		String siteId = (String) paramMap.get("site");
		if (StringUtils.isBlank(siteId)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "所属站点"));
			return chkRS;
		}
		
		String dfSubServSoftwareId = (String) paramMap.get("definitionSubServSoftware");
		if (StringUtils.isBlank(dfSubServSoftwareId)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "软件主次版本"));
			return chkRS;
		}
		
		Integer patchVersion = (Integer) paramMap.get("patchVersion");
		if (patchVersion == null) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "修订版本"));
			return chkRS;
		}
		// 校验范围
		if (patchVersion > 99 || patchVersion < 0) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "修订版本", 0, 99));
			return chkRS;
		}
		
		Integer buildVersion = (Integer) paramMap.get("buildVersion");
		if (buildVersion == null) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "编译版本"));
			return chkRS;
		}
		if (buildVersion > 99 || buildVersion < 0) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0}介于{1}~{2}之间", "编译版本", 0, 99));
			return chkRS;
		}
		
		// The description is optional. A present null value passes because StringUtils.trim(null)
		// is null and StringUtils.length(null) is 0. Otherwise the trimmed text may be at most 256
		// characters.
		if (paramMap.containsKey("description")){
			String description = (String) paramMap.get("description");
			if (StringUtils.length(StringUtils.trim(description)) > 256) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "描述", 256));
				return chkRS;
			}
		}

		return chkRS;
	}
	
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		
		String siteId = (String) paramMap.get("site");
		SiteEntity site = siteDao.get(siteId);
		if (site == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "所属站点"));
			return chkRS;
		}
		
		String dfSubServSoftwareId = (String) paramMap.get("definitionSubServSoftware");
		DefinitionSubServSoftwareEntity dfSubServSoftware = definitionSubServSoftwareDao.get(dfSubServSoftwareId);
		if (dfSubServSoftware == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "主次版本"));
			return chkRS;
		}
		
		Integer patchVersion = (Integer) paramMap.get("patchVersion");
		Integer buildVersion = (Integer) paramMap.get("buildVersion");
		
		// Any non-zero count of images with the same site, definition, patch and build values
		// means the version already exists. For example, a second 3/7 for the same site and
		// definition gets 409.
		int imageCount = subServSoftwareImageDao.countImage(siteId, dfSubServSoftwareId, patchVersion, buildVersion);
		if (imageCount != 0) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "软件版本"));
			return chkRS;
		}

		return chkRS;
	}
}
