/*
 * Serves software images: listing and fetching them as display DTOs, reading and replacing the
 * keysets of a config template held by the MGM interface of the image's site, creating an image
 * with an upload task, switching its enabled flag, syncing it and removing it. save, enable, send
 * and remove each run the matching SoftwareImageCheck method first. When that check reports an
 * error, they return its status and message as the response. After their change, each of them
 * writes an operate log. Remote calls go through the inherited sendHttpGet, sendHttpPut and
 * sendHttpDelete with the site id and "interface_type_mgm". Any caught exception is logged and
 * rethrown as an APIException whose message ends with the original message.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.SoftwareImageCheck;
import com.jalderia.upm.dto.SubServSoftwareImageDto;
import com.jalderia.upm.entity.DefinitionSubServSoftwareEntity;
import com.jalderia.upm.entity.DefinitionSubTaskConfigEntity;
import com.jalderia.upm.entity.OperateLogEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubServSoftwareImageEntity;
import com.jalderia.upm.entity.SubTaskEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 软件镜像
 */
@Service
public class SoftwareImageService extends BaseService {
	/**
	 * Validator asked before each save, enable, disable, send and remove; an error CheckResult
	 * stops the method before anything is written.
	 */
	@Resource
	private SoftwareImageCheck softwareImageCheck;

	/**
	 * 查询软件镜像
	 * 
	 * @param paramMap
	 * @return
	 * @throws APIException
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			// Each entity becomes a DTO built with showDetail false, and the whole array is
			// wrapped in one OK response.
			JSONArray results = new JSONArray();
			// paramMap goes straight to the DAO as its query filter.
			List<SubServSoftwareImageEntity> subServSoftwareImages = subServSoftwareImageDao.list(paramMap);
			for (SubServSoftwareImageEntity softwareImage : subServSoftwareImages) {
				SubServSoftwareImageDto softwareImageDto = buildShowDto(softwareImage, false);
				results.add(softwareImageDto);
			}
			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("软件镜像查询异常", e);
			throw new APIException(new StringBuilder("软件镜像查询异常:").append(e.getMessage()).toString());
		}
	}

	/**
	 * An unknown id returns a 410 response rather than throwing; a found image is returned as a
	 * DTO built with showDetail true.
	 */
	public RespJson get(String imageId) throws APIException {
		try {
			SubServSoftwareImageEntity subServSoftwareImage = subServSoftwareImageDao.get(imageId);
			if (subServSoftwareImage == null) {
				logger.warn("该软件镜像不存在");
				return RespJsonFactory.build(410, "该软件镜像不存在");
			}
			SubServSoftwareImageDto softwareImageDto = buildShowDto(subServSoftwareImage, true);
			return RespJsonFactory.buildOK(softwareImageDto);
		} catch (Exception e) {
			logger.error("软件镜像获取异常", e);
			throw new APIException(new StringBuilder("软件镜像获取异常:").append(e.getMessage()).toString());
		}
	}
	/**
	 * Uses the image's relate id and site to fetch the image record from MGM, and returns only
	 * config_template.keysets from it.
	 */
	public RespJson getTemplateKeySets(String imageId) throws APIException {
		try {
			SubServSoftwareImageEntity subServSoftwareImage = subServSoftwareImageDao.get(imageId);
			if (subServSoftwareImage == null) {
				logger.warn("该软件镜像不存在");
				return RespJsonFactory.build(410, "该软件镜像不存在");
			}
			String relateId = subServSoftwareImage.getRelateId();
			String siteId = subServSoftwareImage.getSite().getId();
			JSONObject respone = this.getTemplateFromMGM(relateId, siteId);
			// An empty MGM object gives an OK response with null data instead of failing on the
			// missing config_template.
			if(respone.isEmpty()) {
				return RespJsonFactory.buildOK(null);
			}
			return RespJsonFactory.buildOK(respone.getJSONObject("config_template").getJSONArray("keysets"));
		} catch (Exception e) {
			logger.error("软件模板获取异常", e);
			throw new APIException(new StringBuilder("软件模板获取异常:").append(e.getMessage()).toString());
		}
	}
	
	/**
	 * Read-modify-write: the whole template is fetched from MGM, its keysets are replaced and the
	 * full template is PUT back, so every other template field is returned to MGM as it was read.
	 */
	public RespJson updateTemplateKeysets(String imageId, JSONArray keysetJsonArr) throws APIException {
		try {
			SubServSoftwareImageEntity subServSoftwareImage = subServSoftwareImageDao.get(imageId);
			if (subServSoftwareImage == null) {
				logger.warn("该软件镜像不存在");
				return RespJsonFactory.build(410, "该软件镜像不存在");
			}
			String relateId = subServSoftwareImage.getRelateId();
			String siteId = subServSoftwareImage.getSite().getId();
			JSONObject respone = this.getTemplateFromMGM(relateId, siteId);
			JSONObject template = respone.getJSONObject("config_template");
			// The given array replaces the old keysets entirely; the two are not merged.
			template.put("keysets", keysetJsonArr);		
			this.updatetTemplateToMGM(relateId, siteId, template);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("updateTemplateKeysets fail:", e);
			throw new APIException(new StringBuilder("updateTemplateKeysets fail:").append(e.getMessage()).toString());
		}
	}
	
	/**
	 * 新建软件镜像
	 * 
	 * @param paramMap
	 * @return
	 * @throws APIException
	 */
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		// Declared outside the try so the catch block can see whether a transaction was opened.
		DefaultTransactionDefinition def = null;
		TransactionStatus txStatus = null;
		String operateAcion = "add";
		// Looked up before the try so the error message can name the action even when the check
		// itself fails.
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// The check runs before the transaction opens, so a rejected request never starts one.
			CheckResult chkRS = softwareImageCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			def = new DefaultTransactionDefinition();
			// REQUIRES_NEW runs the image, operate log and task inserts in a transaction of their
			// own, apart from any caller's.
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			txStatus = txManager.getTransaction(def);

			// 创建软件镜像
			SubServSoftwareImageEntity softwareImage = buildSubServSoftwareImage(paramMap);
			subServSoftwareImageDao.save(softwareImage);

			// 保存操作日志
			String softwareImageName = getSoftwareImageNameAndVersion(softwareImage);
			// The log takes the image's create time, which later also becomes the task's start
			// time.
			OperateLogEntity operateLog = saveOperateLog("software_image", operateAcion, softwareImage.getId(),
					softwareImageName, softwareImage.getCreateDateTime());

			// 创建上传镜像文件任务
			TaskEntity task = buildCreateImageTask(softwareImage, operateLog);
			saveTask(task);

			// Commit comes before startTask, so the image, log and task rows are already committed
			// when the task begins.
			txManager.commit(txStatus);
			// 执行任务
			startTask(task);

			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			// Rolls back only a transaction that was opened and not yet finished; after the
			// commit, an exception from startTask skips the rollback, the committed rows stay and
			// the error is still rethrown.
			if (txStatus != null && !txStatus.isCompleted()) {
				txManager.rollback(txStatus);
			}
			logger.error("软件镜像" + operateAcionText + "异常", e);
			throw new APIException(
					new StringBuilder("软件镜像").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	/**
	 * 启用/禁用软件镜像
	 * 
	 * @param id
	 * @return
	 * @throws APIException
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson enable(String id, boolean enable) throws APIException {
		// Starts as "disable" and switches to "enable" when enable is true; the same key picks the
		// dictionary text and the log action.
		String operateAcion = "disable";
		if (enable) {
			operateAcion = "enable";
		}
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// The entity is handed to the check as loaded, even when no image has this id.
			SubServSoftwareImageEntity softwareImage = subServSoftwareImageDao.get(id);
			CheckResult chkRS = null;
			if (enable) {
				chkRS = softwareImageCheck.checkEnable(softwareImage);
			} else {
				chkRS = softwareImageCheck.checkDisable(softwareImage);
			}
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			// The flag is set on the entity first because updateEnabled receives the entity
			// itself.
			softwareImage.setEnabled(enable);
			subServSoftwareImageDao.updateEnabled(softwareImage);

			// 保存操作日志
			String softwareImageName = getSoftwareImageNameAndVersion(softwareImage);
			saveOperateLog("software_image", operateAcion, softwareImage.getId(), softwareImageName);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			// Rethrowing as APIException matches rollbackFor, so the transaction around the flag
			// update and log is rolled back.
			logger.error("软件镜像" + operateAcionText + "异常", e);
			throw new APIException(
					new StringBuilder("软件镜像").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	/**
	 * 同步镜像
	 * 
	 * @param id
	 * @return
	 * @throws APIException
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson send(String id) throws APIException {
		String operateAcion = "send";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			SubServSoftwareImageEntity softwareImage = subServSoftwareImageDao.get(id);

			CheckResult chkRS = softwareImageCheck.checkSend(softwareImage);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			
			// Only images with a non-blank relate id are synced to MGM; others just get an operate
			// log entry.
			if(StringUtils.isNotBlank(softwareImage.getRelateId())) {
				// 同步MGM软件镜像
				String urlPattern = "/{0}/softwares/images/sync?image={1}";
				// For relate id "abc" this gives "/v1.0/softwares/images/sync?image=abc".
				String url = MessageFormat.format(urlPattern, "v1.0",  softwareImage.getRelateId());
				// The PUT has no body, and any status other than 200 is thrown as an APIException
				// with MGM's message.
				RespJson httpRespJson = sendHttpPut(softwareImage.getSite().getId(), "interface_type_mgm", url, null);
				if (httpRespJson.getStatus() != 200) {
					throw new APIException(httpRespJson.getMsg());
				}
			}
			

			// 保存操作日志
			String softwareImageName = getSoftwareImageNameAndVersion(softwareImage);
			saveOperateLog("software_image", operateAcion, softwareImage.getId(), softwareImageName);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("软件镜像" + operateAcionText + "异常", e);
			throw new APIException(
					new StringBuilder("软件镜像").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	/**
	 * 删除软件镜像
	 * 
	 * @param id
	 * @return
	 * @throws APIException
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String id) throws APIException {
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			SubServSoftwareImageEntity softwareImage = subServSoftwareImageDao.get(id);

			CheckResult chkRS = softwareImageCheck.checkRemove(softwareImage);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			// The local row is removed first; if the later MGM delete fails, the APIException
			// makes the transaction holding this removal roll back.
			subServSoftwareImageDao.remove(id);

			if (StringUtils.isNotBlank(softwareImage.getRelateId())) {
				removeImageFromMGM(softwareImage.getSite().getId(), softwareImage.getRelateId());
			}

			// 保存操作日志
			String softwareImageName = getSoftwareImageNameAndVersion(softwareImage);
			saveOperateLog("software_image", operateAcion, softwareImage.getId(), softwareImageName);
			// Success is answered with a no-content response.
			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error("软件镜像" + operateAcionText + "异常", e);
			throw new APIException(
					new StringBuilder("软件镜像").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	/**
	 * Deletes the image on the site's MGM interface at "/v1.0/softwares/images/{id}"; only a 204
	 * status counts as success.
	 */
	private void removeImageFromMGM(String siteId, String mgmImageId) throws APIException {
		// 同步删除MGM软件镜像
		String urlPattern = "/{0}/softwares/images/{1}";
		String url = MessageFormat.format(urlPattern, "v1.0", mgmImageId);
		RespJson httpRespJson = sendHttpDelete(siteId, "interface_type_mgm", url);
		if (httpRespJson.getStatus() != 204) {
			throw new APIException(httpRespJson.getMsg());
		}
	}

	/**
	 * 构建用于显示的Dto实例
	 * 
	 * @param softwareImage
	 * @return
	 */
	private SubServSoftwareImageDto buildShowDto(SubServSoftwareImageEntity softwareImage, boolean showDetail) {
		// The name and the major and minor versions come from the linked software definition,
		// while the patch and build versions come from the image itself.
		SubServSoftwareImageDto softwareImageDto = new SubServSoftwareImageDto();
		// Site and definition are dereferenced directly, so the entity must arrive with both
		// filled in.
		SiteEntity site = softwareImage.getSite();
		softwareImageDto.setSiteId(site.getId());
		softwareImageDto.setSiteName(site.getName());
		softwareImageDto.setId(softwareImage.getId());

		DefinitionSubServSoftwareEntity dfSubServSoftware = softwareImage.getDefinitionSubServSoftware();
		softwareImageDto.setName(dfSubServSoftware.getDefinitionSubServName());
		softwareImageDto.setMajorVersion(dfSubServSoftware.getMajorVersion());
		softwareImageDto.setMinorVersion(dfSubServSoftware.getMinorVersion());

		softwareImageDto.setPatchVersion(softwareImage.getPatchVersion());
		softwareImageDto.setBuildVersion(softwareImage.getBuildVersion());

		softwareImageDto.setEnabled(softwareImage.isEnabled());
		// The enabled text is looked up in the "status_enabled" dictionary under "true" or
		// "false".
		softwareImageDto.setEnabledText(
				dictTypeCache.getTextFromCache("status_enabled", String.valueOf(softwareImage.isEnabled())));

		softwareImageDto.setDescription(softwareImage.getDescription());

		// 任务
		List<TaskEntity> tasks = softwareImage.getTasks();
		// Only the first task in the entity's task list is shown; the list order comes from how
		// the entity is loaded.
		if (tasks != null && tasks.size() > 0) {
			softwareImageDto.setTaskId(tasks.get(0).getId());
			softwareImageDto.setTaskStatus(tasks.get(0).getStatus());
			softwareImageDto
					.setTaskStatusText(dictTypeCache.getTextFromCache("task_status", softwareImageDto.getTaskStatus()));
		}

		softwareImageDto.setCreateDateTime(DateUtils.dateTimeToString(softwareImage.getCreateDateTime()));
		softwareImageDto.setCreateLoginUserName(softwareImage.getCreateUserLoginName());
		return softwareImageDto;
	}

	/**
	 * 构建软件镜像实例
	 * 
	 * @param paramMap
	 * @return
	 */
	private SubServSoftwareImageEntity buildSubServSoftwareImage(Map<String, Object> paramMap) {
		// Each call gets a fresh unique id, so repeated saves create separate images.
		SubServSoftwareImageEntity subServSoftwareImage = new SubServSoftwareImageEntity();
		subServSoftwareImage.setId(PrimaryKeyUtils.uniqueId());

		// The map must hold a String definition id, Integer versions and a String site id; other
		// types throw ClassCastException, which save turns into an APIException.
		String dfSubServSoftwareId = (String) paramMap.get("definitionSubServSoftware");
		DefinitionSubServSoftwareEntity dfSubServSoftware = definitionSubServSoftwareDao.get(dfSubServSoftwareId);
		// The requested id is set again on the loaded definition, so the image refers to it by
		// that id.
		dfSubServSoftware.setId(dfSubServSoftwareId);
		subServSoftwareImage.setDefinitionSubServSoftware(dfSubServSoftware);
		subServSoftwareImage.setPatchVersion((Integer) paramMap.get("patchVersion"));
		subServSoftwareImage.setBuildVersion((Integer) paramMap.get("buildVersion"));

		// The site is a stub carrying only its id, which is enough for getSite().getId() calls
		// later in the same request.
		SiteEntity site = new SiteEntity();
		site.setId((String) paramMap.get("site"));
		subServSoftwareImage.setSite(site);
		// New images start disabled and must be enabled separately.
		subServSoftwareImage.setEnabled(false);

		// The description is set only when the key is present, trimmed of surrounding whitespace.
		if (paramMap.containsKey("description")) {
			subServSoftwareImage.setDescription(StringUtils.trim((String) paramMap.get("description")));
		}

		// The create time is read through systemDao rather than taken from the JVM clock.
		subServSoftwareImage.setCreateDateTime(this.systemDao.getCurrentDateTime());

		UserEntity user = getUser();
		String username = user.getUsername();
		subServSoftwareImage.setCreateUserLoginName(username);
		return subServSoftwareImage;
	}

	/**
	 * 构建创建软件镜像任务实例
	 * 
	 * @param softwareImage
	 * @param operateLog
	 * @return
	 */
	private TaskEntity buildCreateImageTask(SubServSoftwareImageEntity softwareImage, OperateLogEntity operateLog) {
		// The task points at the image through objType, objId and obj, and at the operate log that
		// started it.
		TaskEntity task = new TaskEntity();
		task.setId(PrimaryKeyUtils.uniqueId());
		task.setSite(softwareImage.getSite());
		task.setObjType("software_image");
		task.setObjId(softwareImage.getId());
		String softwareImageName = getSoftwareImageNameAndVersion(softwareImage);
		task.setObjName(softwareImageName);
		task.setObj(softwareImage);

		task.setActionType("create");
		task.setOperateLog(operateLog);

		UserEntity user = getUser();
		String username = user.getUsername();
		task.setOwner(username);
		task.setCreateUserLoginName(username);
		// The task starts in "create_running", and its start time equals the log's create time, so
		// both records line up.
		task.setStatus("create_running");
		task.setStartDateTime(operateLog.getCreateDateTime());

		List<SubTaskEntity> subTasks = buildCreateImageSubTasks(softwareImage, task.getStartDateTime());
		task.setSubTasks(subTasks);
		return task;
	}

	/**
	 * 创建上传镜像的子任务
	 * 
	 * @param softwareImage
	 * @param date
	 * @return
	 */
	private List<SubTaskEntity> buildCreateImageSubTasks(SubServSoftwareImageEntity softwareImage, Date date) {
		// Exactly one sub task is built; the capacity of 1 matches that.
		List<SubTaskEntity> subTasks = new ArrayList<SubTaskEntity>(1);
		/**************** 请求镜像服务器创建实例 ****/
		SubTaskEntity subTask = new SubTaskEntity();
		// Added before its fields are set; the list holds the same object, so the later setters
		// still apply.
		subTasks.add(subTask);
		subTask.setId(PrimaryKeyUtils.uniqueId());
		subTask.setObjType("software_image");
		subTask.setObjId(softwareImage.getId());
		String softwareImageName = getSoftwareImageNameAndVersion(softwareImage);
		subTask.setObjName(softwareImageName);
		subTask.setObj(softwareImage);

		subTask.setActionType("create");
		// Async, with its timeout taken from the cached sub task config for ("software_image",
		// "create").
		subTask.setAsync(true);

		DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache
				.getDfSubTaskConfigFromCache(subTask.getObjType(), subTask.getActionType());
		subTask.setTimeout(dfSubTaskConfig.getTimeout());
		subTask.setStatus("running");
		subTask.setStartDateTime(date);

		// The sub task POSTs the JSON from buildParamForCreateImage to this path with priority 1.
		String url = "/v1.0/softwares/images";
		subTask.setUrl(url);
		subTask.setMethodType("POST");
		String param = buildParamForCreateImage(softwareImage);
		subTask.setParam(param);
		subTask.setPriority(1);
		return subTasks;
	}

	/**
	 * 创建镜像的请求参数 { "name":"exploit-agent", "major_version":1, "minor_version":1,
	 * "patch_version":1, "build_version":1, "image_path":"/home/test" }
	 * 
	 * @param softwareImage
	 * @return
	 */
	private String buildParamForCreateImage(SubServSoftwareImageEntity softwareImage) {
		// For a definition named "x" with versions 1 and 2, patch 3 and build 4, the body is
		// {"name":"x","major_version":1,"minor_version":2,"patch_version":3,"build_version":4,"image_path":...}.
		JSONObject jsonParam = new JSONObject();
		DefinitionSubServSoftwareEntity dfSubServSoftware = softwareImage.getDefinitionSubServSoftware();
		jsonParam.put("name", dfSubServSoftware.getDefinitionSubServName());
		jsonParam.put("major_version", dfSubServSoftware.getMajorVersion());
		jsonParam.put("minor_version", dfSubServSoftware.getMinorVersion());
		Integer pathVersion = softwareImage.getPatchVersion();
		jsonParam.put("patch_version", pathVersion);
		Integer buildVersion = softwareImage.getBuildVersion();
		jsonParam.put("build_version", buildVersion);

		// The path comes from the inherited getSoftwareImagePath for this image.
		String imagePath = getSoftwareImagePath(softwareImage);
		jsonParam.put("image_path", imagePath);
		return jsonParam.toJSONString();

	}
	
	/**
	 * GETs the image record from the site's MGM interface; any status other than 200 is logged and
	 * thrown, and otherwise the data is cast to a JSONObject.
	 */
	private JSONObject getTemplateFromMGM(String relateimageId, String siteId) throws APIException { 
		String url = String.format("/%s/softwares/images/%s", "v1.0", relateimageId);
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		if (httpRespJson.getStatus() != 200) {
			logger.error("getTemplateFromMGM fail:" + httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
		return  (JSONObject)httpRespJson.getData();
	}
	
	/**
	 * PUTs the full template JSON to the same image path; only a 200 status counts as success.
	 */
	private void  updatetTemplateToMGM(String relateimageId, String siteId, JSONObject templateObj) throws APIException {
		String url = String.format("/%s/softwares/images/%s", "v1.0", relateimageId);
		RespJson httpRespJson = sendHttpPut(siteId, "interface_type_mgm", url, templateObj.toJSONString());
		if (httpRespJson.getStatus() != 200) {
			logger.error("updatetTemplateToMGM  fail:" + httpRespJson);
			throw new APIException(httpRespJson.getMsg());
		}
	}

}
