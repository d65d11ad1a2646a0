/*
 * Base class for the service layer: it holds injected DAOs and caches and offers shared helpers
 * built on them. HTTP helpers resolve a base URL per site and interface type through consulCache
 * and call the MGM and horus APIs, turning connection failures into retries and status-coded
 * RespJson results instead of exceptions. startTask runs a task's sub-tasks in priority order on
 * the threadPool executor. It sends each one to MGM or, through Smlib, to switch_manager
 * addresses, polls async ones until MGM reports an end state, and records relate ids, statuses and
 * end times through the DAOs, logging each write. Monitoring helpers group sub-service relate ids
 * by metric, query horus, and keep the latest point per unit.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.cache.ConsulCache;
import com.jalderia.upm.cache.DefinitionCache;
import com.jalderia.upm.cache.DefinitionMetricCache;
import com.jalderia.upm.cache.DefinitionSubServArchCache;
import com.jalderia.upm.cache.DefinitionSubServUnitScaleCache;
import com.jalderia.upm.cache.DefinitionSubTaskConfigCache;
import com.jalderia.upm.cache.DictTypeCache;
import com.jalderia.upm.constant.SubTaskDictConstants;
import com.jalderia.upm.dao.AreaDao;
import com.jalderia.upm.dao.BackupStorageDao;
import com.jalderia.upm.dao.BackupStrategyDao;
import com.jalderia.upm.dao.BusinessSubSystemDao;
import com.jalderia.upm.dao.BusinessSystemDao;
import com.jalderia.upm.dao.ClusterDao;
import com.jalderia.upm.dao.ComboDao;
import com.jalderia.upm.dao.DefinitionServDao;
import com.jalderia.upm.dao.DefinitionSubServArchDao;
import com.jalderia.upm.dao.DefinitionSubServDao;
import com.jalderia.upm.dao.DefinitionSubServRelationDao;
import com.jalderia.upm.dao.DefinitionSubServSoftwareDao;
import com.jalderia.upm.dao.DefinitionSubServUnitScaleDao;
import com.jalderia.upm.dao.DictDao;
import com.jalderia.upm.dao.DictTypeDao;
import com.jalderia.upm.dao.HostDao;
import com.jalderia.upm.dao.NetworkingDao;
import com.jalderia.upm.dao.OperateLogDao;
import com.jalderia.upm.dao.OrderDao;
import com.jalderia.upm.dao.PortDao;
import com.jalderia.upm.dao.PrivilegeDao;
import com.jalderia.upm.dao.SanDao;
import com.jalderia.upm.dao.SanVendorDao;
import com.jalderia.upm.dao.ServDao;
import com.jalderia.upm.dao.SiteDao;
import com.jalderia.upm.dao.SubOrderDao;
import com.jalderia.upm.dao.SubServConfigDao;
import com.jalderia.upm.dao.SubServDao;
import com.jalderia.upm.dao.SubServSoftwareImageDao;
import com.jalderia.upm.dao.SubTaskDao;
import com.jalderia.upm.dao.SystemDao;
import com.jalderia.upm.dao.TaskDao;
import com.jalderia.upm.dao.UnitDao;
import com.jalderia.upm.dao.UserDao;
import com.jalderia.upm.dao.UserGroupDao;
import com.jalderia.upm.dao.UserRoleDao;
import com.jalderia.upm.entity.DefinitionMetricEntity;
import com.jalderia.upm.entity.DefinitionSubServRelationEntity;
import com.jalderia.upm.entity.DefinitionSubServSoftwareEntity;
import com.jalderia.upm.entity.DefinitionSubTaskConfigEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.OperateLogEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.SubServSoftwareImageEntity;
import com.jalderia.upm.entity.SubTaskEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.HttpClientUtils;
import com.jalderia.upm.http.HttpConnectionException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.AutoComparator;
import com.jalderia.upm.util.LogUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;
import com.jalderia.upm.util.PropertyPlaceholder;
import com.jalderia.upm.util.SpringContextUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import smlib.DatabaseInfo;
import smlib.Resp;
import smlib.Smlib;

/**
 * 
 * @ClassName: BaseService
 * @Description: service基础（包括Dao、Cache）
 *
 */
public abstract class BaseService {
	@Resource
	protected UserDao userDao;
	
	@Resource
	protected UserRoleDao userRoleDao;
	
	@Resource
	protected UserGroupDao userGroupDao;
	
	@Resource
	protected DefinitionServDao definitionServDao;
	
	@Resource
	protected DefinitionSubServDao definitionSubServDao;
	
	@Resource
	protected DefinitionSubServSoftwareDao definitionSubServSoftwareDao;
	
	@Resource
	protected DefinitionSubServArchDao definitionSubServArchDao;
	
	@Resource
	protected DefinitionSubServUnitScaleDao definitionSubServUnitScaleDao;
	
	@Resource
	protected DefinitionSubServRelationDao definitionSubServRelationDao;
	
	@Resource
	protected ComboDao comboDao;
	
	@Resource
	protected SiteDao siteDao;
	
	@Resource
	protected BackupStorageDao backupStorageDao;
	
	@Resource
	protected SubServSoftwareImageDao subServSoftwareImageDao;
	
	@Resource
	protected NetworkingDao networkingDao;
	
	@Resource
	protected PortDao portDao;
	
	@Resource
	protected SanVendorDao sanVendorDao;
	
	@Resource
	protected SanDao sanDao;
	
	@Resource
	protected AreaDao areaDao;
	
	@Resource
	protected ClusterDao clusterDao;
	
	@Resource
	protected HostDao hostDao;
	
	@Resource
	protected BusinessSystemDao businessSystemDao;
	
	@Resource
	protected BusinessSubSystemDao businessSubSystemDao;
	
	@Resource
	protected OrderDao orderDao;
	
	@Resource
	protected SubOrderDao subOrderDao;
	
	@Resource
	protected ServDao servDao;
	
	@Resource
	protected SubServDao subServDao;
	
	@Resource
	protected SubServConfigDao subServConfigDao;
	
	@Resource
	protected UnitDao unitDao;
	
	@Resource
	protected BackupStrategyDao backupStrategyDao;

	@Resource
	protected TaskDao taskDao;
	
	@Resource
	protected SubTaskDao subTaskDao;
	
	@Resource
	protected OperateLogDao operateLogDao;

	@Resource
	protected PrivilegeDao privilegeDao;
	
	@Resource
	protected DictTypeDao dictTypeDao;
	
	@Resource
	protected DictDao dictDao;
	
	@Resource
	protected SystemDao systemDao;

	/**
	 * definitionMetricCache turns a sub-service type plus a generic key such as status, qps or
	 * replication_status into the metric name sent to horus, and supplies the descriptions
	 * returned by getMetricName.
	 */
	@Resource
	protected DefinitionMetricCache definitionMetricCache;
	
	@Resource
	protected DictTypeCache dictTypeCache;
	
	@Resource
	protected DefinitionCache definitionCache;
	
	/**
	 * consulCache supplies the base URL that sendHttp prefixes to every relative url, per site id
	 * and interface type; sendHttp calls clean on it after any failed request.
	 */
	@Resource
	protected ConsulCache consulCache;
	
	/**
	 * definitionSubTaskConfigCache gives, per object type and action, the poll interval, retry
	 * count and retry pause that startTask uses while waiting on an MGM task.
	 */
	@Resource
	protected DefinitionSubTaskConfigCache definitionSubTaskConfigCache;
	
	@Resource
	protected DefinitionSubServArchCache definitionSubServArchCache;
	
	@Resource
	protected DefinitionSubServUnitScaleCache definitionSubServUnitScaleCache;

	/**
	 * getUser reads the logged-in user from this session's user attribute; the startTask worker
	 * thread never calls getUser.
	 */
	@Autowired
	protected HttpSession session;

	@Autowired
	protected DataSourceTransactionManager txManager;

	
	/**
	 * getClass() is the runtime subclass, so log lines carry the concrete service's name, not
	 * BaseService.
	 */
	protected Logger logger = Logger.getLogger(this.getClass());
	

	/*********************************工具方法***************************************/
	public RespJson sendHttpGet(String siteId, String interfaceType, String url, int retryCnt, int timeInvertal) {
		return this.sendHttp(siteId, interfaceType, url, "GET", null, retryCnt, timeInvertal, true);
	}
	
	/**
	 * Plain GET with logging on; delegates with one retry and no pause between attempts.
	 */
	public RespJson sendHttpGet(String siteId, String interfaceType, String url) {
		return this.sendHttpGet(siteId, interfaceType, url, true);
	}
	
	/**
	 * retryCnt 1 with interval 0: a connection failure is followed by one immediate second
	 * request, and a second failure comes back as a 503 RespJson rather than an exception.
	 */
	public RespJson sendHttpGet(String siteId, String interfaceType, String url, boolean showLog) {
		return this.sendHttp(siteId, interfaceType, url, "GET", null, 1, 0, showLog);
	}
	
	/**
	 * POST, PUT and DELETE share the same single immediate retry; callers check the returned
	 * status themselves, as startTask does with 201, 200 and 204.
	 */
	public RespJson sendHttpPost(String siteId, String interfaceType, String url, String paramJson) {
		return this.sendHttp(siteId, interfaceType, url, "POST", paramJson, 1, 0, true);
	}
	
	public RespJson sendHttpPut(String siteId, String interfaceType, String url, String paramJson) {
		return this.sendHttp(siteId, interfaceType, url, "PUT", paramJson, 1, 0, true);
	}
	
	public RespJson sendHttpDelete(String siteId, String interfaceType, String url) {
		return this.sendHttp(siteId, interfaceType, url, "DELETE", null, 1, 0, true);
	}
	
	/**
	 * 
	 * @Title: getUser
	 * @Description:获取登录用户信息
	 * @param: @return
	 * @return: UserEntity
	 */
	public UserEntity getUser() {
		// Gives null when no user attribute is set; the cast assumes the attribute holds a
		// UserEntity.
		return (UserEntity) session.getAttribute("user");
	}

	/**
	 * 
	 * @Title: saveOperateLog
	 * @Description:保存操作日志（不含操作内容）
	 * @param: @param modelName	模块名
	 * @param: @param action	动作名
	 * @param: @param objId		对象编码
	 * @param: @param objName	对象名称
	 * @return: OperateLogEntity
	 */
	public OperateLogEntity saveOperateLog(String modelName,
			String action, String objId, String objName) {
		// The operator comes from the session user and the time from the database clock through
		// systemDao, not from the JVM clock.
		return saveOperateLog(modelName, action, objId, objName, getUser().getUsername(), systemDao.getCurrentDateTime());
	}

	/**
	 * 
	 * @Title: saveOperateLog
	 * @Description:保存操作日志（不含操作内容）
	 * @param: @param modelName	模块名
	 * @param: @param action	动作名
	 * @param: @param objId		对象编码
	 * @param: @param objName	对象名称
	 * @param: @param operateDateTime	操作时间
	 * @return: OperateLogEntity
	 */
	public OperateLogEntity saveOperateLog(String modelName,
			String action, String objId, String objName, Date operateDateTime) {
		// Uses the caller's time while still taking the operator from the session user.
		return saveOperateLog(modelName, action, objId, objName, getUser().getUsername(), operateDateTime);
	}
	
	/**
	 * 
	 * @Title: saveOperateLog
	 * @Description:保存操作日志（不含操作内容）
	 * @param: @param modelName	模块名
	 * @param: @param action	动作名
	 * @param: @param objId		对象编码
	 * @param: @param objName	对象名称
	 * @param: @param operator	操作人
	 * @param: @param operateDateTime	操作时间
	 * @return: OperateLogEntity
	 */
	public OperateLogEntity saveOperateLog(String modelName, String action,
			String objId, String objName, String operator, Date operateDateTime) {
		// A fresh id from PrimaryKeyUtils is set before the save, and the saved entity is returned
		// so the caller can use its id.
		OperateLogEntity operateLog = new OperateLogEntity();
		operateLog.setId(PrimaryKeyUtils.uniqueId());
		operateLog.setModelName(modelName);
		operateLog.setAction(action);
		operateLog.setObjId(objId);
		operateLog.setObjName(objName);
		operateLog.setCreateDateTime(operateDateTime);
		operateLog.setCreateUserLoginName(operator);
		operateLogDao.save(operateLog);
		
		return operateLog;
	}

	/**
	 * 
	 * @Title: getSoftwareImageNameAndVersion
	 * @Description:获取子服务软件镜像名称及版本
	 * @param: @param softwareImage	子服务软件镜像
	 * @param: @return
	 * @return: String	子服务软件镜像名称及版本
	 */
	public String getSoftwareImageNameAndVersion(SubServSoftwareImageEntity softwareImage) {
		// A null image gives null instead of an exception.
		if(softwareImage == null)
			return null;
		
		DefinitionSubServSoftwareEntity dfSubServSoftware = softwareImage.getDefinitionSubServSoftware();
		String subServName = dfSubServSoftware.getDefinitionSubServName();
		String softwareImageName = new StringBuilder(String.valueOf(subServName)).append("-").append(this.getSoftwareImageVersion(softwareImage)).toString();
		return softwareImageName;
	}
	
	/**
	 * 
	 * @Title: getSoftwareImageVersion
	 * @Description:获取子服务软件镜像版本
	 * @param: @param softwareImage	子服务软件镜像
	 * @param: @return
	 * @return: String	子服务软件镜像版本
	 */
	public String getSoftwareImageVersion(SubServSoftwareImageEntity softwareImage) {
		if(softwareImage == null)
			return null;
		
		DefinitionSubServSoftwareEntity dfSubServSoftware = softwareImage.getDefinitionSubServSoftware();
		// Major and minor come from the software definition, patch and build from the image
		// itself: major 5, minor 7, patch 2, build 1 give 5.7.2.1.
		String softwareImageVersion = dfSubServSoftware.getMajorVersion() + "." + dfSubServSoftware.getMinorVersion() + "." + 
									softwareImage.getPatchVersion() + "." + softwareImage.getBuildVersion();
		return softwareImageVersion;
	}
	
	/**
	 * 
	 * @Title: getSoftwareImagePath
	 * @Description:获取软件镜像路径
	 * @param: @param softwareImage
	 * @param: @return
	 * @return: String
	 */
	public String getSoftwareImagePath(SubServSoftwareImageEntity softwareImage) {
		// Unlike the two helpers above there is no null check here, so the image must not be null.
		String imagePath = null;
		
		DefinitionSubServSoftwareEntity dfSubServSoftware = softwareImage.getDefinitionSubServSoftware();
		String subServName = dfSubServSoftware.getDefinitionSubServName();
		String softwareImageName = getSoftwareImageNameAndVersion(softwareImage);
		// Base directory and file suffix come from the properties sys.software.image.path and
		// sys.software.image.suffix.
		String filePath = PropertyPlaceholder.getProperty("sys.software.image.path");
		String suffix = PropertyPlaceholder.getProperty("sys.software.image.suffix");
		
		if(filePath.endsWith("/")) {
			// replaceFirst takes a regular expression, and "." matches any character, so the first
			// character of the configured suffix is removed whatever it is; the suffix is expected
			// to start with the dot, as .tar becomes tar.
			imagePath = new StringBuilder(filePath)
								.append(subServName)
								.append("/")
								.append(softwareImageName)
								.append(".")
								.append(suffix.replaceFirst(".", ""))
								.toString();
		}else {
			imagePath = new StringBuilder(filePath)
					.append("/")
					.append(subServName)
					.append("/")
					.append(softwareImageName)
					.append(".")
					.append(suffix.replaceFirst(".", ""))
					.toString();
		}
		
		return imagePath;
	}
	
	/**
	 * 
	 * @Title: isTimeout
	 * @Description:判断子任务是否超时
	 * @param: @param subTask
	 * @param: @return
	 * @return: boolean
	 */
	public boolean isTimeout(SubTaskEntity subTask) {
		//计算子任务超时时间
		if(subTask.getStartDateTime() != null && subTask.getStartDateTime().getTime() + subTask.getTimeout() < 
				systemDao.getCurrentDateTime().getTime()) {
			// The timeout is milliseconds added to the start instant and compared with the
			// database clock: start 1,000,000 and timeout 600,000 time out once now passes
			// 1,600,000. A sub-task with no start time never times out.
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 
	 * @Title: saveTask
	 * @Description:保存任务
	 * @param: @param task
	 * @return: void
	 */
	public void saveTask(TaskEntity task) {
		// The task row is written before its sub-task links, and an empty sub-task list writes no
		// links.
		taskDao.save(task);

		//保存任务和子任务关联关系
		if(task.getSubTasks().size() > 0)
			taskDao.saveRelativeSubTask(task);
	}
	
	/**
	 * 
	 * @Title: sortByPriorityASC
	 * @Description:将子服务按优先级从低到高排序
	 * @param: @param subServs
	 * @return: void
	 */
	public void sortByPriorityASC(List<SubServEntity> subServs) {
		// 冒泡排序：按优先级从低到高排序
		for (int i = 0; i < subServs.size() - 1; i++) {
			// Bubble sort in place: after pass i the i+1 highest priorities sit at the end, hence
			// the shrinking bound. Only a strictly greater priority swaps, so equal priorities
			// keep their order; priorities 3,1,2 become 1,2,3.
			for (int j = 0; j < subServs.size() - 1 - i; j++) {
				if (subServs.get(j).getSubOrder().getDefinitionSubServ().getPriority() > 
					subServs.get(j + 1).getSubOrder().getDefinitionSubServ().getPriority()) {
					 SubServEntity subServ = subServs.get(j + 1);
					 subServs.set(j + 1, subServs.get(j));
					 subServs.set(j, subServ);
				}
			}
		}
	}
	
	/**
	 * 
	 * @Title: sortByPriorityDESC
	 * @Description:将子服务按优先级从高到低排序
	 * @param: @param subServs
	 * @return: void
	 */
	public void sortByPriorityDESC(List<SubServEntity> subServs) {
		// 冒泡排序：按优先级从高到低排序
		for (int i = 0; i < subServs.size() - 1; i++) {
			// Mirror of the ascending sort with the comparison flipped: 3,1,2 becomes 3,2,1, and
			// ties keep their order.
			for (int j = 0; j < subServs.size() - 1 - i; j++) {
				if (subServs.get(j).getSubOrder().getDefinitionSubServ().getPriority() < 
					subServs.get(j + 1).getSubOrder().getDefinitionSubServ().getPriority()) {
					 SubServEntity subServ = subServs.get(j + 1);
					 subServs.set(j + 1, subServs.get(j));
					 subServs.set(j, subServ);
				}
			}
		}
	}
	
	/**
	 * 
	 * @Title: startTask
	 * @Description:执行任务
	 * @param: @param task
	 * @return: void
	 */
	public void startTask(TaskEntity task) {
		// The executor bean named threadPool runs the work, and startTask returns at once; the
		// caller gets no result or exception, only the rows this runnable updates.
		ThreadPoolTaskExecutor taskExecutor = (ThreadPoolTaskExecutor) SpringContextUtils.getBeanById("threadPool");
		taskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Kept outside the try so the catch can mark the sub-task that was running when
				// the exception occurred.
				SubTaskEntity curSubTask = null;
				String logPrefix = null;
				
				try {
					List<SubTaskEntity> subTasks = task.getSubTasks();
					//按优先级从小到大排序
					Collections.sort(subTasks, new AutoComparator("priority"));
					int subTaskSum = subTasks.size();//子任务总数
					
					// With a null description LogUtils.formate gives a task-level prefix; it is
					// rebuilt per sub-task inside the loop.
					logPrefix = LogUtils.formate(task, null);
					logger.info(logPrefix + " - " + "开启任务(子任务总数：" + subTaskSum + ")");
					
					//站点
					String siteId = task.getSite().getId();
					// Declared outside the loop and assigned only by an async POST, so a later
					// sub-task that sends nothing still sees the last POST response when its
					// after-hooks run.
					JSONObject respJson = null;
					for(int i = 0; i < subTaskSum; i++) {
						//开始执行子任务
						curSubTask = subTasks.get(i);
						// The description, e.g. 2/5:create_db1, gives position, total, action and
						// object name, and tags every log line of this sub-task.
						String description = new StringBuilder().append(i + 1).append("/").append(subTaskSum).append(":")
										.append(curSubTask.getActionType()).append("_").append(curSubTask.getObjName()).toString();
						logPrefix = LogUtils.formate(task, description);
						logger.info(logPrefix + " - " + "执行子任务(" + (i + 1) + "/" + subTaskSum + ")【 " + description + " 】");
						//若子任务已有开始时间，则表明是继续执行任务
						if(curSubTask.getStartDateTime() == null) {
							//更新子任务为开始状态
							updateSubTaskToStart(curSubTask, logPrefix);
						}

						// Async sub-tasks start work on MGM and are then polled until MGM reports
						// an end state; sync ones finish within their own request.
						if(curSubTask.isAsync()) {
							//异步请求
							switch(curSubTask.getMethodType()) {
							// Only POST sends a request for async sub-tasks; GET, PUT and DELETE
							// go straight to the after-request hook and to polling.
							case "GET":
								break;
							case "POST":
								//发送创建请求
								String param = curSubTask.getParam();
								//报错重做：建立链路
								if(("create".equals(task.getActionType()) || "redo".equals(task.getActionType())) && "link".equals(curSubTask.getActionType())) {
									// The link parameters are rebuilt from the sub-service relate
									// ids that earlier create sub-tasks of this run stored,
									// replacing the param saved on the sub-task.
									ServEntity serv = (ServEntity) task.getObj();
									param = getLinkParam(serv, null);
								}
								RespJson httpRespJson = sendHttpPost(siteId, "interface_type_mgm", curSubTask.getUrl(), param);
								// MGM accepts an async request with 201; any other status,
								// including sendHttp's own 503 or 500, aborts the run through the
								// outer catch.
								if(httpRespJson.getStatus() == 201) {
									respJson = (JSONObject) httpRespJson.getData();
								}else {
									//http请求出错
									throw new APIException(httpRespJson.getMsg());
								}
								break;
							case "PUT":
								break;
							case "DELETE":
								break;
							}

							//异步请求后处理
							executeAfterAsyncSubTask(curSubTask, task, respJson);

							//轮询MGM子任务状态
							logger.info(logPrefix + " - " + "轮询MGM任务状态");
							// The retry count and pause from this config go to sendHttpGet inside
							// getTaskInfoFromMGM, and its search frequency sets the sleep between
							// polls.
							DefinitionSubTaskConfigEntity dfSubTaskConfig = definitionSubTaskConfigCache.getDfSubTaskConfigFromCache(curSubTask.getObjType(), curSubTask.getActionType());
							// Seeded with the running status so the loop body runs at least once.
							int relateTaskStatus = SubTaskDictConstants.RELATE_STATUS_RUNNING;
							//MGM任务状态为2或8时继续轮询
							while(relateTaskStatus == SubTaskDictConstants.RELATE_STATUS_RUNNING || relateTaskStatus == SubTaskDictConstants.RELATE_STATUS_SWITCH) {
								//判断是否手动取消任务
								SubTaskEntity subTask_new = subTaskDao.get(curSubTask.getId());
								if("failure".equals(subTask_new.getStatus())) {
									logger.info(logPrefix + " - " + "任务已被取消");
									//退出task的线程池执行
									return;
								}
								
								logger.info(logPrefix + " - " + "调用MGM任务查询接口");
								// A failed query throws APIException, which the outer catch turns
								// into a sub-task failure.
								JSONObject mgmTaskInfo = getTaskInfoFromMGM(siteId, curSubTask.getRelateTaskId(), dfSubTaskConfig);
								
								//更新MGM任务状态和返回消息
								relateTaskStatus = mgmTaskInfo.getIntValue("status");
								// The row is written only when the MGM status is new or has
								// changed, so unchanged polls add no writes or log lines.
								if(subTask_new.getRelateTaskStatus() == null || relateTaskStatus != subTask_new.getRelateTaskStatus()) {
									updateSubTaskRelateStatusAndMsg(curSubTask, mgmTaskInfo, logPrefix);
								}

								// The timeout is checked only while MGM still reports running or
								// switching, and before sleeping; a finished MGM task is accepted
								// even after the timeout.
								if(relateTaskStatus == SubTaskDictConstants.RELATE_STATUS_RUNNING || relateTaskStatus == SubTaskDictConstants.RELATE_STATUS_SWITCH) {
									//判断子任务是否超时
									boolean timeout = isTimeout(curSubTask);
									if(timeout) {
										//子任务超时
										executeAfterSubTaskTimeout(curSubTask, task);
										//退出task的线程池执行
										return;
									}else {
										//sleep一定时间后再次查询
										Thread.sleep(dfSubTaskConfig.getSearchFrequency());
										continue;
									}
								}
							}
							
							//循环后判断任务是否成功
							if(relateTaskStatus != SubTaskDictConstants.RELATE_STATUS_DONE) {
								//子任务失败
								task.setMsg(curSubTask.getRelateTaskMsg());
								// Any end status other than done counts as failure, and MGM's
								// error text, stored by updateSubTaskRelateStatusAndMsg, becomes
								// the task message.
								executeAfterSubTaskFailure(curSubTask, task);
								//退出task的线程池执行
								return;
							}
						}else {
							//同步请求
							switch(curSubTask.getMethodType()) {
							case "GET":
								break;
							case "POST":
								// A sync POST does work only for isolate, recover and
								// recover_slave tasks on upsql_upproxy_swm services; other sync
								// POST sub-tasks succeed without any request.
								if("isolate".equals(task.getActionType()) &&
									"isolate".equals(curSubTask.getActionType())) {
									//服务隔离：调swm接口
									UnitEntity unit = (UnitEntity) task.getObj();
									// The service is reloaded with getBase, starting from the unit
									// the task targets, to reach its order, definition and
									// sub-services.
									ServEntity serv = servDao.getBase(unit.getSubServ().getServ().getId());
									String servType = serv.getOrder().getDefinitionServ().getName();
									if("upsql_upproxy_swm".equals(servType)){
										//高可用集群
										List<SubServEntity> subServs = serv.getSubServs();
										// Each switch_manager sub-service that has a relate id
										// gets the call; one without a relate id is skipped.
										for(SubServEntity subServ : subServs) {
											String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
											if("switch_manager".equals(dfServType) &&
												StringUtils.isNotBlank(subServ.getRelateId())){
												//若relateId不存在，则不需要调用隔离接口
												List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
												// An empty list means MGM returned no service info;
												// with no address to call, the run fails here.
												if(ipAndPorts.size() == 0) {
													throw new APIException("获取不到swm地址");
												}
												//调用swm隔离接口，依次尝试各地址
												Resp resp = null;
												// Addresses are tried in MGM's unit order and the
												// first 200 or 201 stops the loop; an exception
												// moves on to the next address and leaves resp with
												// the previous attempt's value.
												for(Map<String, Object> ipAndPort : ipAndPorts) {
													String url = new StringBuilder("http://").append(ipAndPort.get("ip")).append(":").append(ipAndPort.get("port")).toString();
													try {
														logger.info("调用swm隔离接口");
														// unit.getRelateName() is the name MGM gave the
														// unit, stored earlier by updateUnitRelateIdAndName
														// or by the add_slave handler.
														resp = Smlib.Isolate(url, unit.getRelateName());
														if(resp.status == 201) {
															break;
														}else if(resp.status == 200) {
															break;
														}
													} catch(Exception e) {
														//尝试下一个地址
													}
												}
												
												// A null resp means every address threw, and the
												// fixed message is used; otherwise the last reply's
												// content is reported.
												if(resp == null || (resp.status != 201 && resp.status != 200)){
													String msg = "规定时间内得不到响应";
													if(resp != null) {
														msg = resp.content;
													}
													throw new APIException("调用swm隔离接口异常：" + msg);
												}
											}
										}
									}
								}else if("recover".equals(task.getActionType()) &&
										"recover".equals(curSubTask.getActionType())) {
									//服务回切：调swm接口
									UnitEntity unit = (UnitEntity) task.getObj();
									// Recover follows the same lookup, address loop and status
									// check as isolate, calling Smlib.Recover instead.
									ServEntity serv = servDao.getBase(unit.getSubServ().getServ().getId());
									String servType = serv.getOrder().getDefinitionServ().getName();
									if("upsql_upproxy_swm".equals(servType)){
										//高可用集群
										List<SubServEntity> subServs = serv.getSubServs();
										for(SubServEntity subServ : subServs) {
											String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
											if("switch_manager".equals(dfServType) &&
												StringUtils.isNotBlank(subServ.getRelateId())){
												//若relateId不存在，则不需要调用回切接口
												List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
												if(ipAndPorts.size() == 0) {
													throw new APIException("获取不到swm地址");
												}
												//调用swm回切接口，依次尝试各地址
												Resp resp = null;
												for(Map<String, Object> ipAndPort : ipAndPorts) {
													String url = new StringBuilder("http://").append(ipAndPort.get("ip")).append(":").append(ipAndPort.get("port")).toString();
													try {
														logger.info("调用swm回切接口");
														resp = Smlib.Recover(url, unit.getRelateName());
														if(resp.status == 201) {
															break;
														}else if(resp.status == 200) {
															break;
														}
													} catch(Exception e) {
														//尝试下一个地址
													}
												}
												
												if(resp == null || (resp.status != 201 && resp.status != 200)){
													String msg = "规定时间内得不到响应";
													if(resp != null) {
														msg = resp.content;
													}
													throw new APIException("调用swm回切接口异常：" + msg);
												}
											}
										}
									}									
								}else if("recover_slave".equals(task.getActionType()) &&
										"recover_slave".equals(curSubTask.getActionType())) {
									//服务加从回切：调swm接口
									UnitEntity unit = (UnitEntity) task.getObj();
									ServEntity serv = servDao.getBase(unit.getSubServ().getServ().getId());
									String servType = serv.getOrder().getDefinitionServ().getName();
									if("upsql_upproxy_swm".equals(servType)){
										//高可用集群
										List<SubServEntity> subServs = serv.getSubServs();
										for(SubServEntity subServ : subServs) {
											String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
											if("switch_manager".equals(dfServType) &&
												StringUtils.isNotBlank(subServ.getRelateId())){
												List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
												if(ipAndPorts.size() == 0) {
													throw new APIException("获取不到swm地址");
												}
												//修改从库组信息
												Map<String, Map<String, DatabaseInfo>> dataNodeGroup = new HashMap<>();
												Map<String, DatabaseInfo> databaseInfoMap = new HashMap<String, DatabaseInfo>();
												DatabaseInfo db = new DatabaseInfo();
												// The unit's ip comes from MGM's current data for
												// the unit's own sub-service, taken from its first
												// networking entry; the port comes from the local
												// sub-service's port row.
												JSONObject mgmServInfo = getServInfoFromMGM(siteId, unit.getSubServ().getRelateId());
												if(mgmServInfo != null) {
													JSONArray unitInfos = mgmServInfo.getJSONArray("units");
													for(int j=0; j < unitInfos.size(); j++) {
														JSONObject unitInfo = unitInfos.getJSONObject(j);
														String unitId = unitInfo.getJSONObject("unit").getString("id");
														if(unitId.equals(unit.getRelateId())) {
															//ip
															JSONArray networkingsInfo = unitInfo.getJSONArray("networkings");
															db.setIp(networkingsInfo.getJSONObject(0).getString("ip_addr"));
															db.setPort(unit.getSubServ().getPort().getPortValue());
															databaseInfoMap.put(unitInfo.getJSONObject("unit").getString("name"), db);
															dataNodeGroup.put(unit.getSubServ().getRelateId(), databaseInfoMap);
															break;
														}
													}
												}
												//调用swm加从回切接口          
												Resp resp = null;
												// Same address loop and status check as isolate,
												// passing the data node group to Smlib.AddDb.
												for(Map<String, Object> ipAndPort : ipAndPorts) {
													String url = new StringBuilder("http://").append(ipAndPort.get("ip")).append(":").append(ipAndPort.get("port")).toString();
													try {
														logger.info("调用swm接口加从回切接口");
														resp = Smlib.AddDb(url, dataNodeGroup);
														if(resp.status == 201) {
															break;
														}else if(resp.status == 200) {
															break;
														}
													} catch(Exception e) {
														//尝试下一个地址
													}
												}
												
												if(resp == null || (resp.status != 201 && resp.status != 200)){
													String msg = "规定时间内得不到响应";
													if(resp != null) {
														msg = resp.content;
													}
													throw new APIException("调用swm加从回切接口异常：" + msg);
												}
											}
										}
									}									
								}
								break;
							case "PUT":
								// A sync PUT or DELETE with a blank URL sends nothing and counts
								// as success; otherwise PUT must return 200 and DELETE 204.
								if(StringUtils.isNotBlank(curSubTask.getUrl())) {
									RespJson httpRespJson = sendHttpPut(siteId, "interface_type_mgm", curSubTask.getUrl(), curSubTask.getParam());
									if(httpRespJson.getStatus() != 200) {
										//http请求出错
										throw new APIException(httpRespJson.getMsg());
									}
								}
								break;
							case "DELETE":
								if(StringUtils.isNotBlank(curSubTask.getUrl())) {
									RespJson httpRespJson = sendHttpDelete(siteId, "interface_type_mgm", curSubTask.getUrl());
									if(httpRespJson.getStatus() != 204) {
										//http请求出错
										throw new APIException(httpRespJson.getMsg());
									}
								}
								break;
							}
						}

						// Runs after both branches, so a sub-task is marked success only when its
						// request and any polling ended without an early return or exception.
						executeAfterSubTaskSuccess(curSubTask, task, respJson);
					}

					// Reached only when the loop finished without an early return or exception.
					executeAfterTaskSuccess(task);
				}catch(Exception e) {
					// Any exception, including the APIException thrown on bad statuses, marks the
					// current sub-task failed and gives the task its derived failure status; the
					// remaining sub-tasks are not run.
					e.printStackTrace();
					logger.info(logPrefix + " - " + "异常:" + e.toString());
					task.setMsg(e.getMessage());
					executeAfterSubTaskFailure(curSubTask, task);
				}
			}
		});
	}
	
	/**
	 * 
	 * @Title: convertMonitorMetricData
	 * @Description:转换监控指标数据格式
	 * @param: @param metrics
	 * @param: @return
	 * @return: JSONArray
	 */
	public JSONArray convertMonitorMetricData(JSONArray metrics) {
		// Changes the passed objects in place and adds those same objects to a new array.
		// Timestamps in seconds are floored to the minute and turned into milliseconds: 125
		// becomes 2 * 60 * 1000 = 120000.
		JSONArray ret = new JSONArray();
		for (Object obj : metrics) {
			JSONObject metric = (JSONObject) obj;
			// 按分钟取整后乘以1000
			long timestamp = (metric.getLongValue("timestamp") / 60) * 1000 * 60;
			metric.put("timestamp", timestamp);
			ret.add(metric);
		}
		return ret;
	}

	public JSONArray getHistoryFromcommonType(JSONObject metricsObj) throws APIException{
		// Empty input gives an empty array, and data whose history flag is false is rejected with
		// an APIException.
		if (metricsObj.isEmpty())
			return new JSONArray();
		if(!metricsObj.getBoolean("history")){
			throw new APIException("the metric just get nohistory data");
		}
		JSONArray metrics = convertMonitorMetricData(metricsObj.getJSONArray("metrics"));
		return metrics;
	}


	/**
	 * Picks the latest point: empty input or no points give an empty object, and a single point is
	 * returned as it is. Otherwise the highest timestamp wins, and the first such point on ties,
	 * since only a strictly greater value replaces it.
	 */
	public JSONObject getNoHistoryFromcommonType(JSONObject metricsObj) {
		if (metricsObj.isEmpty())
			return new JSONObject();
	
		JSONArray metrics = convertMonitorMetricData(metricsObj.getJSONArray("metrics"));
		if (metrics.size() == 0) {
			return new JSONObject();
		}else if(metrics.size() == 1){
			return (JSONObject) metrics.get(0);
		}
		int index = 0;
		// Starting at 0 means a point with timestamp 0 or less never displaces index 0.
		Long tmp = new Long(0);
		for (int i = 0; i < metrics.size(); i++) {
			JSONObject curMetric = (JSONObject) metrics.get(i);
			if ( curMetric.getLong("timestamp") >tmp) {
				index = i;
				tmp = curMetric.getLong("timestamp");
			}
		}
		return (JSONObject) metrics.get(index);
	}
	
	/*********************************私有方法***************************************/
	/**
	 * 
	 * @Title: sendHttp
	 * @Description: 发送Http请求
	 * @param: @param siteId			站点ID
	 * @param: @param interfaceType	接口类型
	 * @param: @param url			请求URL
	 * @param: @param methodName	请求方式
	 * @param: @param paramJson		参数
	 * @param: @param retryCnt		重试次数
	 * @param: @param timeInterval	重试时间间隔
	 * @param: @param showLog		是否显示日志
	 * @param: @return
	 * @return: RespJson					    返回消息
	 */
	private RespJson sendHttp(String siteId, String interfaceType, String url, String methodName, String paramJson,
							int retryCnt, int timeInterval,
							boolean showLog) {
		RespJson httpRespJson = null;

		// Base URL per site and interface type, with the relative url appended to it. A null here
		// means the cache has no address, which is reported as 503 without any request.
		String httpUrl = consulCache.getHttpUrl(siteId, interfaceType);
		if(httpUrl == null){
			String errorMsg = "";
			if("interface_type_mgm".equals(interfaceType)){
				errorMsg = "站点不存在或从consul上获取不到mgm地址";
			}else if("interface_type_hs".equals(interfaceType)){
				errorMsg = "站点不存在或从consul上获取不到horus地址";
			}
			logger.error(errorMsg);
			return RespJsonFactory.build(503, errorMsg);
		}
		try {
			httpUrl = new StringBuilder(httpUrl).append(url).toString();
			// All callers of this private method pass GET, POST, PUT or DELETE; any other method
			// would leave httpRespJson null.
			if("POST".equals(methodName)) {
				httpRespJson = HttpClientUtils.sendHttpPost(httpUrl, paramJson, showLog);
			}else if("PUT".equals(methodName)) {
				httpRespJson = HttpClientUtils.sendHttpPut(httpUrl, paramJson, showLog);
			}else if("DELETE".equals(methodName)) {
				httpRespJson = HttpClientUtils.sendHttpDelete(httpUrl, showLog);
			}else if ("GET".equals(methodName)) {
				httpRespJson = HttpClientUtils.sendHttpGet(httpUrl, showLog);
			}
		
		}catch(HttpConnectionException e) {
			try {
				// Drops the cached base URL before retrying, so the recursive call looks it up
				// again. retryCnt is the number of retries left: 1 allows one retry, and a failure
				// at 0 ends with 503.
				consulCache.clean(siteId, interfaceType);
				if(retryCnt == 0) {
					//请求超时
					String errorMsg = "请求超时";
					// The timeout message is replaced by the address-lookup message for the two
					// known interface types.
					if("interface_type_mgm".equals(interfaceType)){
						errorMsg = "站点不存在或从consul上获取不到mgm地址";
					}else if("interface_type_hs".equals(interfaceType)){
						errorMsg = "站点不存在或从consul上获取不到horus地址";
					}
					logger.error(errorMsg);
					return RespJsonFactory.build(503, errorMsg);
				}
				//sleep一定的时间后重试
				Thread.sleep(timeInterval);
			}catch(InterruptedException e1) {
				e1.printStackTrace();
				Thread.currentThread().interrupt();
				logger.error("系统异常");
				return RespJsonFactory.build(500, "系统异常");
			}
			
			// The retry recurses with retryCnt - 1, so the stack depth grows by one per failed
			// attempt. An interrupted sleep keeps the interrupt flag and ends without a retry.
			logger.info("再次发送HTTP请求");
			//重新再试
			httpRespJson = sendHttp(siteId, interfaceType, url, methodName, paramJson,
									retryCnt - 1, timeInterval, showLog);
		}catch(Exception e) {
			//http请求异常
			consulCache.clean(siteId, interfaceType);
			// Failures other than a connection error are not retried: the address is cleaned and a
			// 500 is returned.
			logger.error("系统异常");
			return RespJsonFactory.build(500, "系统异常");
		}

		return httpRespJson;
	}
	
	/**
	 * 
	 * @Title: updateSubTaskToStart
	 * @Description:开始子任务
	 * @param: @param subTask
	 * @param: @param logPrefix
	 * @return: void
	 */
	private void updateSubTaskToStart(SubTaskEntity subTask, String logPrefix) {
		//更新开始时间和状态
		subTask.setStartDateTime(systemDao.getCurrentDateTime());
		// The start time comes from the database clock; isTimeout measures from it, and a resumed
		// run sees it and skips this step.
		subTask.setStatus("running");
		// formateUpdate gets labels for the changed fields and a field list that starts with id,
		// one entry longer than the labels.
		subTaskDao.updateToStart(subTask);
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("子任务表",
				 new String[]{"子任务状态",	"开始时间"},
				 subTask,
				 new String[]{"id",			"status",	"startDateTime"}))
				 .toString();
		logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: updateSubTaskToEnd
	 * @Description:子任务完成
	 * @param: @param subTask
	 * @param: @param logPrefix
	 * @return: void
	 */
	private void updateSubTaskToEnd(SubTaskEntity subTask, String logPrefix) {
		//更新结束时间和任务状态
		subTask.setEndDateTime(systemDao.getCurrentDateTime());
		// The caller sets the status before this; here only the end time is set before the row is
		// written.
		subTaskDao.updateToEnd(subTask);
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("子任务表",
				 new String[]{"子任务状态",	"结束时间"},
				 subTask,
				 new String[]{"id",			"status",	"endDateTime"}))
				 .toString();
		logger.info(logDescr);
	}
	
	/**
	 * Writes the status, message and end time the caller has already put on the task; nothing is
	 * set here.
	 */
	private void updateTaskToEnd(TaskEntity task, String logPrefix) {
		//更新结束时间和状态
		taskDao.updateToEnd(task);
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("任务表",
				 new String[]{"任务状态",	"任务回执",	"结束时间"},
				 task,
				 new String[]{"id",			"status",	"msg",	"endDateTime"}))
				 .toString();
				 logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: updateSubTaskRelateId
	 * @Description:更新关联子任务编码
	 * @param: @param subTask
	 * @param: @param relateTaskId
	 * @param: @param logPrefix
	 * @return: void
	 */
	private void updateSubTaskRelateId(SubTaskEntity subTask, String relateTaskId, String logPrefix) {
		//更新关联子任务ID
		subTask.setRelateTaskId(relateTaskId);
		// Stores MGM's task id, which the polling loop passes to getTaskInfoFromMGM.
		subTaskDao.updateRelateId(subTask);

		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("子任务表",
				 new String[]{"关联子任务编码"},
				 subTask,
				 new String[]{"id",			"relateTaskId"}))
				 .toString();
		logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: updateSubTaskRelateStatusAndMsg
	 * @Description:更新关联子任务状态
	 * @param: @param subTask
	 * @param: @param mgmTaskInfo	MGM子任务
	 * @param: @param logPrefix
	 * @return: void
	 */
	private void updateSubTaskRelateStatusAndMsg(SubTaskEntity subTask, JSONObject mgmTaskInfo, String logPrefix) {
		//更新关联子任务状态及消息
		subTask.setRelateTaskStatus(mgmTaskInfo.getIntValue("status"));
		// MGM's errors field becomes the relate message, which startTask copies into the task
		// message when the sub-task fails.
		subTask.setRelateTaskMsg(mgmTaskInfo.getString("errors"));
		subTaskDao.updateRelateStatusAndMsg(subTask);
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("子任务表",
				 new String[]{"关联子任务状态",	"关联子任务回执"},
				 subTask,
				 new String[]{"id", "relateTaskStatus",	"relateTaskMsg"}))
				 .toString();
		logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: getTaskInfoFromMGM
	 * @Description:调用MGM任务查询接口
	 * @param: @param siteId
	 * @param: @param mgmTaskId		MGM子任务编码
	 * @param: @param dfSubTaskConfig	子任务定义
	 * @param: @return
	 * @return: JSONObject	MGM子任务
	 */
	private JSONObject getTaskInfoFromMGM(String siteId, String mgmTaskId, DefinitionSubTaskConfigEntity dfSubTaskConfig) throws APIException {
		//调用MGM任务查询接口
		String urlPattern = "/{0}/tasks/{1}";
		// MessageFormat fills in the version and the task id, e.g. task id abc gives
		// /v1.0/tasks/abc.
		String url = MessageFormat.format(urlPattern, "v1.0", mgmTaskId);
		//查询子任务状态
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url, dfSubTaskConfig.getSearchRetryCnt(), dfSubTaskConfig.getSearchRetryIntervalTime());
		// Only 200 counts as success; any other status throws with the response message.
		if(httpRespJson.getStatus() == 200) {
			return (JSONObject) httpRespJson.getData();
		}else {
			//http请求出错
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * 
	 * @Title: executeAfterAsyncSubTask
	 * @Description:异步子任务请求后操作
	 * @param: @param subTask
	 * @param: @param task
	 * @param: @param respJson
	 * @return: void
	 */
	private void executeAfterAsyncSubTask(SubTaskEntity subTask, TaskEntity task, JSONObject respJson) {
		// Called only from startTask's async branch, right after the request.
		String logPrefix = LogUtils.formate(task, subTask.getActionType() + "_" + subTask.getObjName());
		
		// respJson must hold MGM's reply: task_id is stored for polling, and id, plus units for a
		// created sub-service, become the relate ids of the created object.
		if(subTask.isAsync()) {
			//更新关联子任务编码
			updateSubTaskRelateId(subTask, respJson.getString("task_id"), logPrefix);
			
			switch(subTask.getObjType()) {
			case "subserv":
				switch(subTask.getActionType()) {
				case "create":
					SubServEntity subServ = (SubServEntity) subTask.getObj();
					// Local units are paired with MGM's units by position in
					// updateUnitRelateIdAndName.
					subServ.setRelateId(respJson.getString("id"));
					//更新子服务关联编码
					updateSubServRelateId(subServ, logPrefix);
					//更新子服务信息：单元关联编码和关联名称
					updateUnitRelateIdAndName(subServ.getUnits(), respJson.getJSONArray("units"), logPrefix);
					break;
				case "image_update":
					break;
				case "scale_up":
					break;
				case "start":
					break;
				case "stop":
					break;
				}
				break;
			case "unit":
				switch(subTask.getActionType()) {
				case "add_slave":
					break;
				case "backup":
					break;
				case "migrate":
					break;
				case "rebuild":
					break;
				case "restore":
					break;
				case "start":
					break;
				case "stop":
					break;
				}
				break;
			case "software_image":
				switch(subTask.getActionType()) {
				case "create":
					SubServSoftwareImageEntity subServSoftwareImage = (SubServSoftwareImageEntity) subTask.getObj();
					subServSoftwareImage.setRelateId(respJson.getString("id"));
					//更新子服务软件镜像关联编码
					updateSoftwareImageRelateId(subServSoftwareImage, logPrefix);
					break;
				}
				break;
			case "host":
				switch(subTask.getActionType()) {
				case "input":
					HostEntity host = (HostEntity) subTask.getObj();
					host.setRelateId(respJson.getString("id"));
					//更新主机关联编码
					updateHostRelateId(host, logPrefix);
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * 
	 * @Title: executeAfterSubTaskSuccess
	 * @Description:子任务成功后处理
	 * @param: @param subTask
	 * @param: @param task
	 * @param: @param respJson
	 * @return: void
	 */
	private void executeAfterSubTaskSuccess(SubTaskEntity subTask, TaskEntity task, JSONObject respJson) throws APIException{
		// Runs the per-object follow-up for a finished sub-task, then marks it success; respJson
		// is the last async POST response of the run.
		String logPrefix = LogUtils.formate(task, subTask.getActionType() + "_" + subTask.getObjName());
		
		switch(subTask.getObjType()) {
		case "subserv":
			SubServEntity subServ = (SubServEntity) subTask.getObj();
			switch(subTask.getActionType()) {
			case "create":
				break;
			case "image_update":
				break;
			case "scale_up":
				break;
			case "start":
				break;
			case "stop":
				break;
			case "remove":
				// A sub-service remove depends on the parent task: a whole-service remove deletes
				// the local sub-service, its units and port use, while a redo keeps the rows and
				// clears their relate ids.
				switch(task.getActionType()) {
				case "remove": //整服务删除
					//删除子服务及单元，释放子服务占用的端口
					removeSubServ(subServ, logPrefix);
					break;
				case "redo": //重做
					//清空关联编码（子服务、单元）
					subServ.setRelateId(null);
					//更新子服务关联编码
					updateSubServRelateId(subServ, logPrefix);
					//更新子服务信息：单元关联编码和关联名称
					updateUnitRelateIdAndName(subServ.getUnits(), null, logPrefix);
					break;
				}
				break;
			}
			break;
		case "unit":
			UnitEntity unit = (UnitEntity) subTask.getObj();
			switch(subTask.getActionType()) {
			case "add_slave":
				JSONArray addUnitInfos = respJson.getJSONArray("add_units");
				// Only the first added unit is recorded, and a missing or blank id adds no unit.
				if(addUnitInfos != null && addUnitInfos.size() > 0) {
					String newUnitRelateId = addUnitInfos.getJSONObject(0).getString("id");
					if(StringUtils.isNotBlank(newUnitRelateId)) {
						//子服务中新增子服务单元
						UnitEntity newUnit = new UnitEntity();
						newUnit.setId(PrimaryKeyUtils.uniqueId());
						// Reads the same first entry again for id and name; the new unit joins the
						// source unit's sub-service.
						newUnit.setRelateId(respJson.getJSONArray("add_units").getJSONObject(0).getString("id"));
						newUnit.setRelateName(respJson.getJSONArray("add_units").getJSONObject(0).getString("name"));
						newUnit.setSubServ(unit.getSubServ());
						unitDao.save(newUnit);
						
						//任务流水记录
						String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - 新增单元(")
												.append(newUnit.getRelateId()).append(")")
												.toString();
						logger.info(logDescr);
					}
				}
				break;
			case "backup":
				break;
			case "migrate":
				break;
			case "rebuild":
				break;
			case "restore":
				break;
			case "start":
				break;
			case "stop":
				break;
			case "isolate":
				break;
			case "recover":
				break;
			}
			break;
		case "software_image":
			switch(subTask.getActionType()) {
			case "create": //软件镜像制作
				break;
			}
			break;
		case "host":
			HostEntity host = (HostEntity) subTask.getObj();
			switch(subTask.getActionType()) {
			case "input":
				break;
			case "output":
				//更新主机关联编码
				host.setRelateId(null);
				// Output clears the host's relate id here; the host status itself is set later in
				// executeAfterTaskSuccess.
				updateHostRelateId(host, logPrefix);
				break;
			case "enable":
				break;
			case "disable":
				break;
			}
			break;
		}

		//子任务更新（状态、结束时间）
		subTask.setStatus("success");
		// Status success and the end time are set here and written by updateSubTaskToEnd, which
		// sets the end time once more from the database clock.
		subTask.setEndDateTime(systemDao.getCurrentDateTime());
		updateSubTaskToEnd(subTask, logPrefix);
	}
	
	/**
	 * 
	 * @Title: executeAfterSubTaskFailure
	 * @Description:执行子任务失败后操作
	 * @param: @param subTask
	 * @param: @param task
	 * @return: void
	 */
	private void executeAfterSubTaskFailure(SubTaskEntity subTask, TaskEntity task) {
		// updateSubTaskToEnd sets the sub-task's end time, and that same value becomes the task's
		// end time, so both rows agree.
		String logPrefix = LogUtils.formate(task, subTask.getActionType() + "_" + subTask.getObjName());
		
		//子任务更新（状态、结束时间）
		subTask.setStatus("failure");
		updateSubTaskToEnd(subTask, logPrefix);
		//父任务更新（状态、结束时间）
		task.setStatus(getTaskFailureStatus(task));
		task.setEndDateTime(subTask.getEndDateTime());
		updateTaskToEnd(task, logPrefix);
	}
	
	/**
	 * 
	 * @Title: executeAfterSubTaskTimeout
	 * @Description:执行子任务超时后操作
	 * @param: @param subTask
	 * @param: @param task
	 * @return: void
	 */
	private void executeAfterSubTaskTimeout(SubTaskEntity subTask, TaskEntity task) {
		// Both the sub-task and the task end as unknown with the timeout message, unlike the
		// failure path, which derives a status per object type and action.
		String logPrefix = LogUtils.formate(task, subTask.getActionType() + "_" + subTask.getObjName());
		
		//子任务更新（状态、结束时间）
		subTask.setStatus("unknown");
		updateSubTaskToEnd(subTask, logPrefix);
		//父任务更新（状态、结束时间）
		task.setStatus("unknown");
		task.setEndDateTime(subTask.getEndDateTime());
		task.setMsg("任务超时");
		updateTaskToEnd(task, logPrefix);
	}
	
	/**
	 * 
	 * @Title: executeAfterTaskSuccess
	 * @Description:任务成功后操作
	 * @param: @param task
	 * @return: void
	 */
	private void executeAfterTaskSuccess(TaskEntity task) {
		// Applies whole-task effects by object type and action, then writes the task's final
		// status and end time.
		String logPrefix = LogUtils.formate(task, null);
		
		switch(task.getObjType()) {
		case "serv":
			ServEntity serv = (ServEntity) task.getObj();
			switch(task.getActionType()) {
			case "create": //整服务创建
			case "redo": //重做
				//通过子任务来判断是否更新服务创建成功标志
				boolean createSuccessFlg = false;
				// A create task always sets the flag; a redo sets it only when one of its
				// sub-tasks is a create.
				if("create".equals(task.getActionType())) {
					createSuccessFlg = true;
				}else {
					//子任务中若包含create，则表示已安装成功
					List<SubTaskEntity> subTasks = task.getSubTasks();
					for(SubTaskEntity subTask : subTasks) {
						if("create".equals(subTask.getActionType())) {
							createSuccessFlg = true;
							break;
						}
					}
				}

				if(createSuccessFlg) {
					//更新服务表中的创建成功标志
					updateServSuccessFlg(serv, logPrefix);
				}
				break;
			case "remove": //整服务删除
				//删除服务、配置文件关联和备份策略
				removeServ(serv, logPrefix);
				break;
			case "backup": //服务备份
				break;
			case "scale_up": //服务扩展
				break;
			case "image_update": //镜像升级
				break;
			case "start": //服务启动
				break;
			case "stop": //服务停止
				break;
			}
			break;
		case "unit":
			switch(task.getActionType()) {
			case "add_slave":
				break;
			case "backup":
				break;
			case "migrate":
				break;
			case "rebuild":
				break;
			case "restore":
				break;
			case "start":
				break;
			case "stop":
				break;
			case "isolate":
				break;
			case "recover":
				break;
			case "recover_slave":
				break;
			}
			break;
		case "software_image":
			SubServSoftwareImageEntity subSerivceSoftwareImage = (SubServSoftwareImageEntity) task.getObj();
			switch(task.getActionType()) {
			case "create": //软件镜像制作
				//更新软件镜像可用状态
				updateSoftwareImageEnabled(subSerivceSoftwareImage, logPrefix);
				break;
			}
			break;
		case "host":
			HostEntity host = (HostEntity) task.getObj();
			switch(task.getActionType()) {
			case "input":
				//更新主机状态
				host.setStatus("enable");
				// Host status after success: input and enable give enable, output gives input_no,
				// and disable gives disable.
				hostDao.updateStatus(host);
				break;
			case "output":
				//更新主机状态
				host.setStatus("input_no");
				hostDao.updateStatus(host);
				break;
			case "enable":
				//更新主机状态
				host.setStatus("enable");
				hostDao.updateStatus(host);
				break;
			case "disable":
				//更新主机状态
				host.setStatus("disable");
				hostDao.updateStatus(host);
				break;
			}
			break;
		}

		//更新结束时间和任务状态
		String status = getTaskSuccessStatus(task);
		// An object type and action pair that getTaskSuccessStatus does not list gives a null
		// status.
		task.setStatus(status);
		// The end time is the latest sub-task end time, not the current time.
		task.setEndDateTime(getLastSubTaskEndTime(task));
		updateTaskToEnd(task, logPrefix);
	}
	
	/**
	 * 
	 * @Title: getLastSubTaskEndTime
	 * @Description:获取子任务最晚结束时间
	 * @param: @param task
	 * @param: @return
	 * @return: Date						
	 */
	private Date getLastSubTaskEndTime(TaskEntity task) {
		// Starts from the task's start time, so the result is never earlier than it; sub-tasks
		// without an end time are ignored.
		Date date = task.getStartDateTime();
		List<SubTaskEntity> subTasks = task.getSubTasks();
		//查找最晚结束时间的子任务
		for(SubTaskEntity subTask : subTasks) {
			if(subTask.getEndDateTime() != null && date.compareTo(subTask.getEndDateTime()) < 0) {
				date = subTask.getEndDateTime();
			}
		}
		
		return date;
	}
	
	/**
	 * 
	 * @Title: getTaskSuccessStatus
	 * @Description:获取父任务成功状态
	 * @param: @param task
	 * @return: String	任务状态
	 */
	private String getTaskSuccessStatus(TaskEntity task) {
		// Maps object type and action to a status string; pairs not listed give null.
		String status = null;
		
		switch(task.getObjType()) {
		case "serv":
			switch(task.getActionType()) {
			case "create":
				status = "create_success";
				break;
			case "remove":
				status = "remove_success";
				break;
			case "backup":
				status = "backup_success";
				break;
			case "scale_up":
				status = "scale_up_success";
				break;
			case "image_update":
				status = "image_update_success";
				break;
			case "start":
				status = "start_success";
				break;
			case "stop":
				status = "stop_success";
				break;
			case "redo":
				//根据子任务状态来判断父任务状态
				List<SubTaskEntity> subTasks = task.getSubTasks();
				// Redo takes its status from the first sub-task, in list order, whose action is
				// create, scale_up or image_update: for [remove, create, link] it is
				// create_success. If none match, the status stays null.
				for(SubTaskEntity subTask : subTasks) {
					switch(subTask.getActionType()) {
					case "create":
						status = "create_success";
						break;
					case "scale_up":
						status = "scale_up_success";
						break;
					case "image_update":
						status = "image_update_success";
						break;
					}
					
					if(status != null) {
						//退出子任务循环(若找出了，则直接退出循环，不继续查找)
						break;
					}
				}
				break;
			}
			break;
		case "unit":
			switch(task.getActionType()) {
			case "add_slave":
				status = "add_slave_success";
				break;
			case "backup":
				status = "backup_success";
				break;
			case "migrate":
				status = "migrate_success";
				break;
			case "rebuild":
				status = "rebuild_success";
				break;
			case "restore":
				status = "restore_success";
				break;
			case "start":
				status = "start_success";
				break;
			case "stop":
				status = "stop_success";
				break;
			case "isolate":
				status = "isolate_success";
				break;
			case "recover":
				status = "recover_success";
				break;
			case "recover_slave":
				status = "recover_slave_success";
				break;
			}
			break;
		case "software_image":
			switch(task.getActionType()) {
			case "create":
				//子服务镜像制作成功的状态
				status = "create_success";
				break;
			}
			break;
		case "host":
			switch(task.getActionType()) {
			case "input":
				status = "input_success";
				break;
			case "output":
				status = "output_success";
				break;
			case "enable":
				status = "enable_success";
				break;
			case "disable":
				status = "disable_success";
				break;
			}
			break;
		}
		
		return status;
	}
	
	/**
	 * 
	 * @Title: getTaskFailureStatus
	 * @Description:获取父任务失败状态
	 * @param: @param task
	 * @return: String	任务状态
	 */
	private String getTaskFailureStatus(TaskEntity task) {
		// Mirror of getTaskSuccessStatus with _failure suffixes; redo uses the same first-matching
		// sub-task rule.
		String status = null;

		switch(task.getObjType()) {
		case "serv":
			switch(task.getActionType()) {
			case "create":
				status = "create_failure";
				break;
			case "remove":
				status = "remove_failure";
				break;
			case "backup":
				status = "backup_failure";
				break;
			case "scale_up":
				status = "scale_up_failure";
				break;
			case "image_update":
				status = "image_update_failure";
				break;
			case "start":
				status = "start_failure";
				break;
			case "stop":
				status = "stop_failure";
				break;
			case "redo":
				//根据子任务状态来判断父任务状态
				List<SubTaskEntity> subTasks = task.getSubTasks();
				for(SubTaskEntity subTask : subTasks) {
					switch(subTask.getActionType()) {
					case "create":
						status = "create_failure";
						break;
					case "scale_up":
						status = "scale_up_failure";
						break;
					case "image_update":
						status = "image_update_failure";
						break;
					}
					
					if(status != null) {
						//退出子任务循环(若找出了，则直接退出循环，不继续查找)
						break;
					}
				}
				break;
			}
			break;
		case "unit":
			switch(task.getActionType()) {
			case "add_slave":
				status = "add_slave_failure";
				break;
			case "backup":
				status = "backup_failure";
				break;
			case "migrate":
				status = "migrate_failure";
				break;
			case "rebuild":
				status = "rebuild_failure";
				break;
			case "restore":
				status = "restore_failure";
				break;
			case "start":
				status = "start_failure";
				break;
			case "stop":
				status = "stop_failure";
				break;
			case "isolate":
				status = "isolate_failure";
				break;
			case "recover":
				status = "recover_failure";
				break;
			case "recover_slave":
				status = "recover_slave_failure";
				break;
			}
			break;
		case "software_image":
			switch(task.getActionType()) {
			case "create":
				//子服务镜像制作失败的状态
				status = "create_failure";
				break;
			}
			break;
		case "host":
			switch(task.getActionType()) {
			case "input":
				status = "input_failure";
				break;
			case "output":
				status = "output_failure";
				break;
			case "enable":
				status = "enable_failure";
				break;
			case "disable":
				status = "disable_failure";
				break;
			}
			break;
		}
				
		return status;
	}
	
	/**
	 * 
	 * @Title: updateSoftwareImageRelateId
	 * @Description:更新子服务软件镜像关联编码
	 * @param: @param image
	 * @param: @param logPrefix	日志前缀
	 * @return: void
	 */
	private void updateSoftwareImageRelateId(SubServSoftwareImageEntity image, String logPrefix) {
		//更新子服务软件镜像关联编码
		subServSoftwareImageDao.updateRelateId(image);
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("子服务软件镜像表",
				 new String[]{"关联编码"},
				 image,
				 new String[]{"id", "relateId"}))
				 .toString();
		logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: updateSoftwareImageEnabled
	 * @Description:更新子服务软件镜像可用状态
	 * @param: @param subServSoftwareImage
	 * @param: @param logPrefix
	 * @return: void
	 */
	private void updateSoftwareImageEnabled(SubServSoftwareImageEntity subServSoftwareImage, String logPrefix) {
		//更新子服务软件镜像可用状态
		subServSoftwareImage.setEnabled(true);
		// The flag is set on the entity before the write, so the log line shows the new value.
		subServSoftwareImageDao.updateEnabled(subServSoftwareImage);
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("子服务软件镜像表",
				 new String[]{"可用状态"},
				 subServSoftwareImage,
				 new String[]{"id", "enabled"}))
				 .toString();
		logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: updateHostRelateId
	 * @Description:更新主机关联编码
	 * @param: @param host
	 * @param: @param logPrefix	日志前缀
	 * @return: void
	 */
	private void updateHostRelateId(HostEntity host, String logPrefix) {
		//更新主机关联编码
		hostDao.updateRelateId(host);
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("主机表",
				 new String[]{"关联编码"},
				 host,
				 new String[]{"id", "relateId"}))
				 .toString();
		logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: updateSubServRelateId
	 * @Description:更新子服务关联编码
	 * @param: @param subServ
	 * @param: @param logPrefix	日志前缀
	 * @return: void
	 */
	private void updateSubServRelateId(SubServEntity subServ, String logPrefix) {
		//更新子服务关联编码
		subServDao.updateRelateId(subServ);
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("子服务表",
				 new String[]{"关联编码"},
				 subServ,
				 new String[]{"id", "relateId"}))
				 .toString();
		logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: updateUnitRelateIdAndName
	 * @Description:更新单元关联编码
	 * @param: @param units
	 * @param: @param relateUnits
	 * @param: @param logPrefix	日志前缀
	 * @return: void
	 */
	private void updateUnitRelateIdAndName(List<UnitEntity> units, JSONArray relateUnits, String logPrefix) {
		// Pairs units[i] with relateUnits[i] by index, so MGM's array must list at least as many
		// units, in the same order. A null array clears both fields on every unit.
		for(int i = 0; i < units.size(); i++) {
			UnitEntity unit = units.get(i);
			//更新单元关联编码
			if(relateUnits != null) {
				JSONObject unitInfo = relateUnits.getJSONObject(i);
				unit.setRelateId(unitInfo.getString("id"));
				unit.setRelateName(unitInfo.getString("name"));
			}else {
				unit.setRelateId(null);
				unit.setRelateName(null);
			}
			unitDao.updateRelateIdAndName(unit);
			
			//任务流水记录
			String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("单元表",
					 new String[]{"关联编码",	"关联名称"},
					 unit,
					 new String[]{"id", "relateId", "relateName"}))
					 .toString();
					 logger.info(logDescr);
		}
	}
	
	/**
	 * 
	 * @Title: removeSubServ
	 * @Description:删除子服务及单元，释放子服务使用的端口
	 * @param: @param subServ
	 * @param: @param logPrefix	日志前缀
	 * @return: void
	 */
	private void removeSubServ(SubServEntity subServ, String logPrefix) {
		//删除子服务关联的单元
		subServDao.removeRelativeUnit(subServ.getId());
		//删除子服务
		subServDao.remove(subServ.getId());
		//释放子服务使用的端口
		portDao.updatePortToUnused(subServ.getPort());
		
		//任务流水记录
		String servName = subServ.getSubOrder().getDefinitionSubServ().getName();
		// The units are removed before the sub-service row, and the port is only marked unused so
		// it can be given out again.
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - 删除子服务(").append(servName).append(")及单元并释放子服务使用的端口").toString();
		logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: removeServ
	 * @Description:删除服务、配置文件关联和备份策略
	 * @param: @param serv
	 * @param: @param logPrefix	日志前缀
	 * @return: void
	 */
	private void removeServ(ServEntity serv, String logPrefix) {
		//删除服务
		servDao.remove(serv.getId());
		
		//删除配置文件关联
		servDao.removeRelativeConfig(serv.getId());
		
		//删除服务备份策略
		backupStrategyDao.removeByServId(serv.getId());
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - 删除服务、备份策略和配置文件").toString();
		logger.info(logDescr);
	}
	
	/**
	 * 
	 * @Title: updateServSuccessFlg
	 * @Description:更新服务表中的创建成功标志
	 * @param: @param serv
	 * @param: @param logPrefix	日志前缀
	 * @return: void
	 */
	private void updateServSuccessFlg(ServEntity serv, String logPrefix) {
		//更新服务表中的创建成功标志
		serv.setCreateSuccessFlg(true);
		servDao.updateCreateSuccessFlg(serv);
		
		//任务流水记录
		String logDescr = new StringBuilder(String.valueOf(logPrefix)).append(" - ").append(LogUtils.formateUpdate("服务表",
				 new String[]{"创建成功标志"},
				 serv,
				 new String[]{"id", "createSuccessFlg"}))
				 .toString();
		logger.info(logDescr);
	}

	/**
	 * 
	 * @Title: getTopology
	 * @Description:获取拓扑信息
	 * @param: @param serv
	 * @param: @return
	 * @param: @throws APIException
	 * @return: JSONObject
	 */
	public JSONObject getTopology(ServEntity serv) throws APIException {
		JSONObject topologyInfo = null;
		
		// The site comes from the service's order area. The result is null for service types other
		// than the two handled, and for an swm service with no switch_manager relate id.
		String siteId = serv.getOrder().getArea().getSite().getId();
		String servType = serv.getOrder().getDefinitionServ().getName();
		if ("upsql_upproxy_swm".equals(servType)) {
			// 高可用集群：调用swm拓扑接口
			List<SubServEntity> subServs = serv.getSubServs();
			for (SubServEntity subServ : subServs) {
				String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
				if ("switch_manager".equals(dfServType)
						&& StringUtils.isNotBlank(subServ.getRelateId())) {
					//若relateId不存在，则不需要调用拓扑接口
					List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
					if(ipAndPorts.size() == 0) {
						throw new APIException("获取不到swm地址");
					}
					Resp resp = null;
					// The first address answering 200 returns its parsed content directly; other
					// statuses or exceptions move on to the next address.
					for(Map<String, Object> ipAndPort : ipAndPorts) {
						String url = new StringBuilder("http://").append(ipAndPort.get("ip")).append(":").append(ipAndPort.get("port")).toString();
						try {
							logger.info("调用swm拓扑接口");
							resp = Smlib.GetTopology(url);
							if(resp.status == 200) {
								topologyInfo = JSONObject.parseObject(resp.content);
								return topologyInfo;
							}
						}catch(Exception e) {
							//尝试下一个地址
						}
					}
					
					// Reached when no address returned 200 for this switch_manager; resp holds the
					// last reply that did not throw, if any.
					if(resp == null || resp.status != 200){
						String msg = "规定时间内得不到响应";
						if(resp != null) {
							msg = resp.content;
						}
						throw new APIException("调用swm拓扑接口异常:" + msg);
					}
				}
			}
		} else if ("upredis_urproxy_sentinel".equals(servType)) {
			// For the sentinel service type the topology comes from monitoring: the
			// replication_status metrics of upsql and upredis sub-services, grouped so
			// sub-services sharing a metric name go into one horus query.
			List<SubServEntity> subServs = serv.getSubServs();
			Map<String, List<String>> replicationStatusMetrics = new HashMap<String, List<String>>();
			for (SubServEntity subServ : subServs) {
				String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
				// 查询所有upsql和upredis的复制状态监控
				if (StringUtils.isNotBlank(subServ.getRelateId())
						&& ("upsql".equals(dfServType) || "upredis".equals(dfServType))) {
					String replicationStatusMetric = definitionMetricCache.getMetric(dfServType, "replication_status");
					if (replicationStatusMetrics.containsKey(replicationStatusMetric)) {
						replicationStatusMetrics.get(replicationStatusMetric).add(subServ.getRelateId());
					} else {
						List<String> replicationStatus_subservs = new ArrayList<String>();
						replicationStatus_subservs.add(subServ.getRelateId());
						replicationStatusMetrics.put(replicationStatusMetric, replicationStatus_subservs);
					}
				}
			}
			// Window of the last 120 seconds, in epoch seconds.
			long endTime = System.currentTimeMillis() / 1000;
			long startTime = endTime - 120;
			Map<String, Map<String, JSONObject>> unitMonitor_latest = new HashMap<String, Map<String, JSONObject>>();
			for (Map.Entry<String, List<String>> entry : replicationStatusMetrics.entrySet()) {
				String metric = entry.getKey();
				List<String> value = entry.getValue();
				String[] subServRelateIds = value.toArray(new String[value.size()]);
				try {
					JSONArray subserv_unitMonitors = listUnitMonitorInfoFromHS(siteId, startTime, endTime, subServRelateIds, metric);
					// putAll merges per-metric results keyed by sub-service relate id; a failed
					// query only logs a warning, so the topology may be partial or empty.
					unitMonitor_latest.putAll(getLatestUnitMonitor(subserv_unitMonitors));
				} catch (Exception e) {
					// 查询失败时不抛异常，只记录日志
					logger.warn("upredis拓扑接口异常");
				}
			}
			// Result shape: {sub-service relate id: {unit name: latest monitor point}}.
			topologyInfo = new JSONObject();
			for (Map.Entry<String, Map<String, JSONObject>> entry : unitMonitor_latest.entrySet()) {
				topologyInfo.put(entry.getKey(), entry.getValue());
			}
		}
		
		return topologyInfo;
	}
	
	/**
	 * 
	 * @Title: getMasterUnitRelateName
	 * @Description:获取服务主库单元关联名称
	 * @param: @param serv
	 * @param: @return
	 * @param: @throws APIException
	 * @return: Map<String,String>	key:子服务编码，value：主库单元关联名称
	 */
	public Map<String, String> getMasterUnitRelateName(ServEntity serv) throws APIException {
		// Keys and values depend on the service type. For swm, each datanode_group key from the
		// topology maps to the first unit there whose type is master and status normal, or to
		// null. For mysql, the first mysql sub-service's relate id maps to its first unit's relate
		// name. Other types give an empty map.
		Map<String, String> masterMap = new HashMap<>();
		String servType = serv.getOrder().getDefinitionServ().getName();
		if("upsql_upproxy_swm".equals(servType)){
			JSONObject topologyInfo = getTopology(serv);
			if(topologyInfo != null) {
				JSONObject groupInfo = topologyInfo.getJSONObject("datanode_group");
				if(groupInfo != null) {
					for(Map.Entry<String, Object> subServ : groupInfo.entrySet()) {
						String unitRelateName = null;
						JSONObject subServInfo = (JSONObject) subServ.getValue();
						for(Map.Entry<String, Object> unit : subServInfo.entrySet()) {
							JSONObject unitInfo = (JSONObject) unit.getValue();
							if("master".equals(unitInfo.getString("type")) &&
								"normal".equals(unitInfo.getString("status"))) {
								unitRelateName = unit.getKey();
								break;
							}
						}
						masterMap.put(subServ.getKey(), unitRelateName);
					}
				}
			}
		}else if("mysql".equals(servType)){
			List<SubServEntity> subServs = serv.getSubServs();
			for(SubServEntity subServ : subServs) {
				if("mysql".equals(subServ.getSubOrder().getDefinitionSubServ().getName())){
					masterMap.put(subServ.getRelateId(), subServ.getUnits().get(0).getRelateName());
					break;
				}
			}
		}
		return masterMap;
	}
	
	/**
	 * 
	 * @Title: existMaster
	 * @Description:判断主库是否存在
	 * @param: @param masterMap
	 * @param: @return
	 * @return: boolean	true：主库存在，false：主库不存在
	 */
	public boolean existMaster(Map<String, String> masterMap) {
		// An empty map, or one whose values are all null or blank, gives false.
		boolean exist = false;
		
		for(Map.Entry<String, String> entry : masterMap.entrySet()) {
			//只要有一个主库单元编码不为空，表明主库存在
			if(StringUtils.isNotBlank(entry.getValue())) {
				exist = true;
				break;
			}
		}
		
		return exist;
	}
	
	/**
	 * 
	 * @Title: listIpAndPortFromMGM
	 * @Description:获取服务所有单元IP和端口
	 * @param: @param siteId
	 * @param: @param mgmServId
	 * @param: @param mgmPortKey
	 * @param: @return
	 * @param: @throws APIException
	 * @return: List<Map<String,Object>>
	 */
	public List<Map<String, Object>> listIpAndPortFromMGM(String siteId, String mgmServId, String mgmPortKey) throws APIException {
		// One entry per MGM unit: ip from its first networking entry and port from the service's
		// opts under mgmPortKey, so every entry gets the same port. Null or empty service info
		// gives an empty list.
		List<Map<String, Object>> ipAndPorts = new ArrayList<Map<String, Object>>();
		
		JSONObject mgmServInfo = getServInfoFromMGM(siteId, mgmServId);

		if(mgmServInfo != null && !mgmServInfo.isEmpty()) {
			//端口
			JSONObject optsJson = mgmServInfo.getJSONObject("opts");
			JSONArray unitInfos = mgmServInfo.getJSONArray("units");
			for(int i=0; i < unitInfos.size(); i++) {
				JSONObject unitInfo = unitInfos.getJSONObject(i);
				//ip
				JSONArray networkingsInfo = unitInfo.getJSONArray("networkings");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ip", networkingsInfo.getJSONObject(0).getString("ip_addr"));
				map.put("port", optsJson.getInteger(mgmPortKey));
				ipAndPorts.add(map);
			}
		}
		
		return ipAndPorts;
	}
	
	/**
	 * 
	 * @Title: getLinkParam
	 * @Description:获取调用MGM链路创建接口的参数
	 * @param: @param serv
	 * @param: @param mgmUnitId	MGM单元ID
	 * @param: @return
	 * @return: String
	 */
	public String getLinkParam(ServEntity serv, String mgmUnitId) {
		// Builds MGM's link request: a mode chosen from the service definition code, an optional
		// nameOrID, and a links array.
		JSONObject paramJson = new JSONObject();
		
		String mode = null;
		String defitionServCode = serv.getOrder().getDefinitionServ().getCode();
		// Definition codes other than the two give a null mode.
		if("upsql_upproxy_swm".equals(defitionServCode)) {
			mode = "SwitchManager_Upproxy_UpSQL";
		}else if("upredis_urproxy_sentinel".equals(defitionServCode)) {
			mode = "Sentinel_Urproxy_Upredis";
		}
		paramJson.put("mode", mode);
		if(StringUtils.isNotBlank(mgmUnitId)) {
			paramJson.put("nameOrID", mgmUnitId);
		}
		JSONArray links = new JSONArray();
		paramJson.put("links", links);
		
		// For each relation, every stored relate id of the from type gets one link whose deps are
		// the relate ids of all to types: relation upproxy to [upsql] with proxies p1, p2 and
		// databases d1, d2 gives {id:p1, deps:[d1,d2]} and {id:p2, deps:[d1,d2]}.
		List<DefinitionSubServRelationEntity> relations = definitionSubServRelationDao.listByDefinitionServCode(defitionServCode);
		for(DefinitionSubServRelationEntity relation : relations) {
			List<String> fromSubServRelateIds = subServDao.listRelateIdByServIdAndDfSubServName(
							serv.getId(), relation.getFromDefinitionSubServName());
			for(String fromSubServRelateId : fromSubServRelateIds) {

				// The link is added to the array before it is filled; it is the same object, so
				// the later puts still appear in the output.
				JSONObject link = new JSONObject();
				links.add(link);
				
				// from
				link.put("id", fromSubServRelateId);

				// to
				List<String> toSubServNames = relation.getToDefinitionSubServNames();
				JSONArray deps = new JSONArray();
				link.put("deps", deps);
				for(String subServName : toSubServNames) {
					List<String> toSubServRelateIds =  subServDao.listRelateIdByServIdAndDfSubServName(serv.getId(), subServName);
					deps.addAll(toSubServRelateIds);
				}
			}
		}

		return paramJson.toJSONString();
	}
	
	/**
	 * 
	 * @Title: getServInfoFromMGM
	 * @Description:从服务接口中获取服务详情
	 * @param: @param siteId
	 * @param: @param mgmServId
	 * @param: @return
	 * @param: @throws APIException
	 * @return: JSONObject
	 */
	public JSONObject getServInfoFromMGM(String siteId, String mgmServId) throws APIException {
		//调用MGM服务查询接口
		String urlPattern = "/{0}/services/{1}";
		// Requests /v1.0/services/{id}; any reply other than 200 throws with the response message.
		String url = MessageFormat.format(urlPattern, "v1.0", mgmServId);
		//查询服务信息
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		if(httpRespJson.getStatus() == 200) {
			return (JSONObject) httpRespJson.getData();
		}else {
			//http请求出错
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	/**
	 * 
	 * @Title: executeMgmExec
	 * @Description:执行MGM容器操作
	 * @param: @param siteId
	 * @param: @param mgmServId
	 * @param: @param param
	 * @param: @return
	 * @param: @throws APIException
	 * @return: String
	 */
	public String executeMgmExec(String siteId, String mgmServId, String param) throws APIException {
		//调用MGM服务接口
		String urlPattern = "/{0}/services/{1}/exec?sync=true";
		// With sync=true, MGM's 201 reply carries exitCode and output: exit code 0 returns the
		// output, and any other code throws with the output as the message.
		String url = MessageFormat.format(urlPattern, "v1.0", mgmServId);
		//执行命令
		RespJson httpRespJson = sendHttpPost(siteId, "interface_type_mgm", url, param);
		if(httpRespJson.getStatus() == 201) {
			JSONObject respJson = (JSONObject) httpRespJson.getData();
			if (respJson.getIntValue("exitCode") != 0) {
				throw new APIException(respJson.getString("output"));
			}else {
				//返回输出的值
				return respJson.getString("output");
			}
		}else {
			//http请求出错
			throw new APIException(httpRespJson.getMsg());
		}
	}
	/**
	 * Window of the last 4 * 30 = 120 seconds, in epoch seconds.
	 */
	public Map<String,JSONArray> getNohistory(String siteId, String metric, String tag) throws APIException {			
		long end = System.currentTimeMillis() / 1000;
		long start = end - 4 * 30;
		return getNohistoryWithTime(siteId, metric, tag, start, end);
	}

	/**
	 * Each horus entry is reduced to its latest point, and the points are grouped by tag; an entry
	 * with no points becomes an empty object and is grouped under the null key.
	 */
	public Map<String,JSONArray> getNohistoryWithTime(String siteId, String metric, String tag,long start,long end) throws APIException {
		// The arguments go end first, then start, matching the parameter order of
		// getMetrisWithTagFromHorus.
		JSONArray ret = getMetrisWithTagFromHorus(siteId, metric, end, start, tag);
		JSONArray units  = new JSONArray();
		for(Object tmp : ret){
			units.add(getNoHistoryFromcommonType((JSONObject)tmp));
		}
		return getSubServMap(units);
	}		

	/**
	 * Returns the metric's description, or the literal text null when the entity or its
	 * description is missing.
	 */
	public String getMetricName( String type, String metric){
		DefinitionMetricEntity definitionMetricEntity = this.definitionMetricCache.getMetricEntity(type, metric);
		if(definitionMetricEntity !=null && definitionMetricEntity.getDescription() != null){
			return definitionMetricEntity.getDescription();
		}
		return "null";
	}
	/**
	 * tag goes into the query only when it is not null; %d writes the epoch seconds without
	 * grouping separators.
	 */
	private JSONArray getMetrisWithTagFromHorus(String siteId, String metric, long end, long start, String tag) throws APIException {
		String url = null;
		if (tag != null) {
			url = String.format("/%s/units?start_time=%d&end_time=%d&metric=%s&tag=%s", "v1", start, end, metric, tag);
		}else{
			url = String.format("/%s/units?start_time=%d&end_time=%d&metric=%s", "v1", start, end, metric);
		}
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs", url);
		// A non-200 reply is logged with the whole response and then thrown as APIException.
		if (httpRespJson.getStatus() != 200) {
			logger.error(new StringBuilder("get horus fail:").append(httpRespJson).toString());
			throw new APIException(httpRespJson.getMsg());
		}
		return (JSONArray) httpRespJson.getData();
	}
	/**
	 * Groups objects by their tag value, keeping input order within a group; HashMap accepts the
	 * null key for objects without a tag.
	 */
	private Map<String,JSONArray> getSubServMap(JSONArray metrics){
		Map<String,JSONArray> maps = new HashMap<String,JSONArray>();
		for(Object tmp : metrics) {
			String key = ((JSONObject)tmp).getString("tag");
			if(maps.containsKey(key)){
				maps.get(key).add(tmp);
			} else {
				maps.put(key, new JSONArray());
				maps.get(key).add(tmp);
			}
		}
		return maps;
	}
	
	/**
	 * Filters only by sub-service image types, leaving out the tag filter.
	 */
	public JSONArray listServInfosFromMGM(String siteId, List<String> subServTypes) throws APIException {
		return this.listServInfosFromMGM(siteId, null, subServTypes);
	}
	
	public JSONArray listServInfosFromMGM(String siteId, String servName) throws APIException {
		return this.listServInfosFromMGM(siteId, servName, null);
	}
	
	/**
	 * Adds the optional tag and image_name filters, each ending in &, then drops the last
	 * character, which is the trailing & or the bare ?. Name s1 with types [upsql, upproxy] gives
	 * /v1.0/services?tag=s1&image_name=upsql,upproxy, and no filters give /v1.0/services.
	 */
	public JSONArray listServInfosFromMGM(String siteId, String servName, List<String> subServTypes) throws APIException {
		//调用MGM服务查询接口
		String urlPattern = "/{0}/services?";
		if(StringUtils.isNotBlank(servName)) {
			urlPattern += ("tag=" + servName + "&");
		}
		if(subServTypes != null && subServTypes.size() != 0) {
			urlPattern += ("image_name=" + StringUtils.join(subServTypes, ",") + "&");
		}
		urlPattern = urlPattern.substring(0, urlPattern.length() - 1);
		// The built string is a MessageFormat pattern, so a servName or type containing an
		// apostrophe or braces is read as pattern syntax.
		String url = MessageFormat.format(urlPattern, "v1.0");
		//查询服务信息
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
		if(httpRespJson.getStatus() == 200) {
			return (JSONArray) httpRespJson.getData();
		}else {
			//http请求出错
			throw new APIException(httpRespJson.getMsg());
		}
	}
	
	public JSONArray listUnitMonitorInfoFromHS(String siteId, long startTime, long endTime, String metric) throws APIException {
		// {1,number,#} prints the epoch seconds without grouping, which a plain {1} would add:
		// 1700000000 would print as 1,700,000,000.
		String urlPattern = "/{0}/units?start_time={1,number,#}&end_time={2,number,#}&metric={3}";
		String url = MessageFormat.format(urlPattern, "v1", startTime, endTime, metric);
		RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs", url);
		if (httpRespJson.getStatus() == 200) {
			return (JSONArray) httpRespJson.getData();
		}
		throw new APIException(httpRespJson.getMsg());
	}
	
	/**
	 * Tag variant: the sub-service relate ids go in a POST body {tag:[...]}, and success is 201
	 * instead of 200.
	 */
	public JSONArray listUnitMonitorInfoFromHS(String siteId, long startTime, long endTime, String[] subServRelateIds, String metric) throws APIException {
		String urlPattern = "/{0}/units/tags?start_time={1,number,#}&end_time={2,number,#}&metric={3}";
		String url = MessageFormat.format(urlPattern, "v1", startTime, endTime, metric);
		JSONObject paramJson = new JSONObject();
		paramJson.put("tag", subServRelateIds);
		RespJson httpRespJson = sendHttpPost(siteId, "interface_type_hs", url, paramJson.toJSONString());
		if (httpRespJson.getStatus() == 201) {
			return (JSONArray) httpRespJson.getData();
		}
		throw new APIException(httpRespJson.getMsg());
	}
	
	/**
	 * Groups each unit's series by the tag and name of its first point, giving {sub-service id:
	 * {unit id: points}}. Series with no points or a blank tag are dropped, and a repeated unit id
	 * replaces the earlier series.
	 */
	public Map<String,Map<String,JSONArray>> formatUnitMonitor(JSONArray unitMonitorInfos){
		if(unitMonitorInfos == null)
			return null;
		
		Map<String,Map<String,JSONArray>> retMap = new HashMap<String, Map<String,JSONArray>>();
		for (int i = 0; i < unitMonitorInfos.size(); i++) {
			JSONObject unitMonitorInfo = unitMonitorInfos.getJSONObject(i);
			if (unitMonitorInfo != null) {
				JSONArray metricInfos = unitMonitorInfo.getJSONArray("metrics");
				if (metricInfos != null && metricInfos.size() > 0) {
					JSONObject metricInfo = metricInfos.getJSONObject(0);
					if (metricInfo != null) {
						String subServId = metricInfo.getString("tag");// tag对应子服务ID
						String unitId = metricInfo.getString("name");// name对应单元ID
						if(StringUtils.isNotBlank(subServId)) {
							if (retMap.containsKey(subServId)) {
								retMap.get(subServId).put(unitId, metricInfos);
							} else {
								Map<String,JSONArray> map = new HashMap<String, JSONArray>();
								map.put(unitId, metricInfos);
								retMap.put(subServId, map);
							}
						}
					}
				}
			}
		}
		return retMap;
	}
	
	/**
	 * Keeps one point per unit, the one with the largest timestamp; >= lets a later equal
	 * timestamp replace an earlier one. A unit whose points are all null maps to null, and null
	 * input gives null.
	 */
	public Map<String, Map<String, JSONObject>> getLatestUnitMonitor(JSONArray unitMonitorInfos){
		Map<String,Map<String,JSONArray>> tmp = formatUnitMonitor(unitMonitorInfos);
		if(tmp == null)
			return null;
		
		Map<String, Map<String, JSONObject>> retMap = new HashMap<String, Map<String,JSONObject>>();
		for(Map.Entry<String,Map<String,JSONArray>> subServMap : tmp.entrySet()) {
			String subServId = subServMap.getKey();
			Map<String,JSONArray> unitMap = subServMap.getValue();
			Map<String,JSONObject> map = new HashMap<String,JSONObject>();
			for(Map.Entry<String,JSONArray> unit : unitMap.entrySet()) {
				JSONArray monitors = unit.getValue();
				long maxTimestamp = 0;
				JSONObject retJson = null;
				for (int i = 0; i < monitors.size(); i++) {
					JSONObject monitor = monitors.getJSONObject(i);
					if (monitor != null) {
						if (monitor.getLongValue("timestamp") >= maxTimestamp) {
							maxTimestamp = monitor.getLongValue("timestamp");
							retJson = monitor;
						}
					}
				}
				map.put(unit.getKey(), retJson);
			}
			retMap.put(subServId, map);
		}
		return retMap;
	}
	
	/**
	 * 
	 * @Title: getServMonitors
	 * @Description:获取服务下所有单元最新监控值
	 * @param: @param serv
	 * @param: @return
	 * @return: Map<String,Map<String,Map<String,JSONObject>>>
	 */
	public Map<String, Map<String, Map<String, JSONObject>>> getServMonitors(ServEntity serv){
		return getServMonitors(serv, null);
	}
	
	/**
	 * Collects, per category (status, replication_status, qps, connection), a map from metric name
	 * to the relate ids of the sub-services using it, so each distinct metric needs one horus
	 * query. A non-blank subServType limits this to sub-services of that type; sub-services
	 * without a relate id are skipped.
	 */
	public Map<String, Map<String, Map<String, JSONObject>>> getServMonitors(ServEntity serv, String subServType){
		Map<String, Map<String, Map<String, JSONObject>>> unitMonitors = new HashMap<String, Map<String,Map<String,JSONObject>>>();
		Map<String, Map<String, List<String>>> metrics = new HashMap<String, Map<String,List<String>>>();
		List<SubServEntity> subServs = serv.getSubServs();
		for (SubServEntity subServ : subServs) {
			String curSubServType = subServ.getSubOrder().getDefinitionSubServ().getName();
			if(StringUtils.isNotBlank(subServType) && !subServType.equals(curSubServType))
				continue;
			
			if(StringUtils.isNotBlank(subServ.getRelateId())) {
				// 所有子服务进行status监控
				Map<String, List<String>> statusMetrics = null;
				if (metrics.containsKey("status")) {
					statusMetrics = metrics.get("status");
				} else {
					statusMetrics = new HashMap<String, List<String>>();
					metrics.put("status", statusMetrics);
				}
				
				// Every collected sub-service gets status; replication_status and qps are added
				// only for upsql and upredis, and connection for those two plus upproxy and
				// urproxy.
				String statusMetric = definitionMetricCache.getMetric(curSubServType, "status");
				if (statusMetrics.containsKey(statusMetric)) {
					statusMetrics.get(statusMetric).add(subServ.getRelateId());
				} else {
					List<String> status_subservs = new ArrayList<String>();
					status_subservs.add(subServ.getRelateId());
					statusMetrics.put(statusMetric, status_subservs);
				}
	
				// 子服务不同类型，执行不同的监控指标
				// 只有upsql和upredis有replication_status指标
				if ("upsql".equals(curSubServType)
						|| "upredis".equals(curSubServType)) {
					Map<String, List<String>> replicationStatusMetrics = null;
					if (metrics.containsKey("replication_status")) {
						replicationStatusMetrics = metrics.get("replication_status");
					}else {
						replicationStatusMetrics = new HashMap<String, List<String>>();
						metrics.put("replication_status", replicationStatusMetrics);
					}
					String replicationStatusMetric = definitionMetricCache.getMetric(curSubServType, "replication_status");
					if (replicationStatusMetrics.containsKey(replicationStatusMetric)) {
						replicationStatusMetrics.get(replicationStatusMetric).add(subServ.getRelateId());
					}else {
						List<String> replicationStatus_subservs = new ArrayList<String>();
						replicationStatus_subservs.add(subServ.getRelateId());
						replicationStatusMetrics.put(replicationStatusMetric, replicationStatus_subservs);
					}
				}
	
				// 只有upsql和upredis有qps
				if ("upsql".equals(curSubServType)
						|| "upredis".equals(curSubServType)) {
					Map<String, List<String>> qpsMetrics = null;
					if (metrics.containsKey("qps")) {
						qpsMetrics = metrics.get("qps");
					} else {
						qpsMetrics = new HashMap<String, List<String>>();
						metrics.put("qps", qpsMetrics);
					}
					
					String qpsMetric = definitionMetricCache.getMetric(curSubServType, "qps");
					if (qpsMetrics.containsKey(qpsMetric)) {
						qpsMetrics.get(qpsMetric).add(subServ.getRelateId());
					} else {
						List<String> qps_subservs = new ArrayList<String>();
						qps_subservs.add(subServ.getRelateId());
						qpsMetrics.put(qpsMetric, qps_subservs);
					}
				}
	
				// 只有upsql, upredis, upproxy, urproxy有connection指标
				if ("upsql".equals(curSubServType) || "upredis".equals(curSubServType)
						|| "upproxy".equals(curSubServType) || "urproxy".equals(curSubServType)) {
					Map<String, List<String>> connectionMetrics = null;
					if (metrics.containsKey("connection")) {
						connectionMetrics = metrics.get("connection");
					} else {
						connectionMetrics = new HashMap<String, List<String>>();
						metrics.put("connection", connectionMetrics);
					}
					
					String connectionMetric = definitionMetricCache.getMetric(curSubServType, "connection");
					if (connectionMetrics.containsKey(connectionMetric)) {
						connectionMetrics.get(connectionMetric).add(subServ.getRelateId());
					} else {
						List<String> connection_subservs = new ArrayList<String>();
						connection_subservs.add(subServ.getRelateId());
						connectionMetrics.put(connectionMetric, connection_subservs);
					}
				}
			}
		}


		// Window of the last two minutes, in epoch seconds.
		long endTime = System.currentTimeMillis() / 1000;
		// 查询最近2分钟
		long startTime = endTime - 2 * 60;
		String siteId = serv.getOrder().getArea().getSite().getId();
		// 发送http请求，获取单元最新监控值
		for (Map.Entry<String, Map<String, List<String>>> map : metrics.entrySet()) {
			// Result: {category: {sub-service relate id: {unit id: latest point}}}. A failed query
			// leaves its sub-services out of that category, and a category is present only when
			// some sub-service was collected for it.
			Map<String, Map<String, JSONObject>> unitMonitor_latest = new HashMap<String, Map<String, JSONObject>>();
			for (Map.Entry<String, List<String>> entry : map.getValue().entrySet()) {
				String metric = entry.getKey();
				List<String> value = entry.getValue();
				String[] subServRelateIds = value.toArray(new String[value.size()]);
				try {
					JSONArray subserv_unitMonitors = listUnitMonitorInfoFromHS(siteId, startTime, endTime, subServRelateIds, metric);
					unitMonitor_latest.putAll(getLatestUnitMonitor(subserv_unitMonitors));
				} catch (Exception e) {
					// 查询失败时不抛异常，只记录日志
					logger.warn("监控查询异常");
				}
			}
			unitMonitors.put(map.getKey(), unitMonitor_latest);
		}
		
		return unitMonitors;
	}
	
	/**
	 * Appends the order number padded to three digits: db with 7 gives db007, and with 1234 gives
	 * db1234; a null number leaves the name unchanged.
	 */
	public String getServName(String orderServName, Integer orderNo) {
		String servName = orderServName;
		if(orderNo != null) {
			servName += String.format("%03d", orderNo);
		}
		
		return servName;
	}
}
