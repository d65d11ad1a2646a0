/*
 * Validates requests for service lifecycle actions (start, stop, backup, scale-up, image version
 * update, redo, remove, password reset) before they run. Each public method runs guard checks in a
 * fixed order and returns at the first failure, with a CheckResult carrying a numeric status and a
 * message; if every check passes, it returns a fresh CheckResult with nothing set. The checks read
 * service, task, order, scale and software-image data through DAO fields inherited from BaseCheck.
 * Scale-up and image update first check the request's shape, then check it against stored data,
 * and the second stage runs only if the first passed.
 */
package com.jalderia.upm.check;

import com.jalderia.upm.entity.DefinitionSubServUnitScaleEntity;
import com.jalderia.upm.entity.OrderEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.SubServSoftwareImageEntity;
import com.jalderia.upm.entity.TaskEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ServCheck extends BaseCheck {

	/**
	 * The caller passes an already-loaded entity. Checks run in this order: missing service gives
	 * 410, a service not created successfully gives 400, and a latest task still running gives
	 * 409.
	 */
	public CheckResult checkStart(ServEntity serv){
		CheckResult chkRS = new CheckResult();
		
		//服务不存在
		if(serv == null){
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在","服务"));
			return chkRS;
		}
		
		//服务未创建成功
		if(!serv.getCreateSuccessFlg()){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("服务未创建成功，无法启动");
			return chkRS;
		}
		
		//最新一条任务未结束
		TaskEntity task = taskDao.getLatestTaskByObjId(serv.getId());
		// A task with no end time counts as still running. The latest task of any action type
		// blocks the request, not just a start task.
		if (task!=null && task.getEndDateTime()==null){
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该服务任务尚未结束，无法启动");
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * Runs the same three guards in the same order as checkStart.
	 */
	public CheckResult checkStop(ServEntity serv){
		CheckResult chkRS = new CheckResult();
		
		//服务不存在
		if(serv == null){
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在","服务"));
			return chkRS;
		}
		
		//服务未创建成功
		if(!serv.getCreateSuccessFlg()){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("服务未创建成功，无法停止");
			return chkRS;
		}
		
		//最新一条任务未结束
		TaskEntity task = taskDao.getLatestTaskByObjId(serv.getId());
		if (task!=null && task.getEndDateTime()==null){
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该服务任务尚未结束，无法启动");
			return chkRS;
		}
		
		return chkRS;
	}
	
	public CheckResult checkBackup(Map<String, Object> paramMap){
		CheckResult chkRS = new CheckResult();
		// The servId value must be a String or null. Any other type fails the cast with a
		// ClassCastException before any check runs.
		String servId = (String)paramMap.get("servId");
		
		//输入参数逻辑校验
		ServEntity serv = servDao.getBase(servId);
		//服务不存在
		if(serv == null){
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在","服务"));
			return chkRS;
		}
		//服务未创建成功
		if(!serv.getCreateSuccessFlg()){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("服务未创建成功，无法备份");
			return chkRS;
		}
		//类型服务不能备份
		boolean canBackup = false;
		List<SubServEntity> subServs = serv.getSubServs();
		for(SubServEntity subServ : subServs){
			if(subServ.getSubOrder().getDefinitionSubServ().getCanBackup()){
				canBackup = true;
				break;
			}
		}
		if(!canBackup){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("该类型服务无法备份");
			return chkRS;
		}
		
		//最新一条任务未结束
		TaskEntity task = taskDao.getLatestTaskByObjId(servId);
		if (task!=null && task.getEndDateTime()==null){
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该服务任务尚未结束，无法启动");
			return chkRS;
		}
		
		return chkRS;
	}

	public CheckResult checkScaleUp(Map<String, Object> paramMap){
		// If the shape check passes, the data stage can rely on definitionSubServs being a
		// non-empty list whose entries all have a name.
		CheckResult chkRS = this.checkScaleUpNonLogic(paramMap);
		if(chkRS.isError()) return chkRS;
		chkRS = this.checkScaleUpLogic(paramMap);
		if(chkRS.isError()) return chkRS;
		return chkRS;
	}
	
	public CheckResult checkUpdateImageVersion(Map<String, Object> paramMap){
		CheckResult chkRS = this.checkUpdateImageVersionNonLogic(paramMap);
		if(chkRS.isError()) return chkRS;
		chkRS = this.checkUpdateImageVersionLogic(paramMap);
		if(chkRS.isError()) return chkRS;
		return chkRS;
	}
	
	/**
	 * Unlike start and stop, redo does not require the create-success flag. It targets services
	 * whose last create, scale-up or version change did not succeed.
	 */
	public CheckResult checkRedo(ServEntity serv){
		CheckResult chkRS = new CheckResult();
		
		//服务不存在
		if(serv == null){
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在","服务"));
			return chkRS;
		}
		
		//最新一条任务未结束
		TaskEntity task = taskDao.getLatestTaskByObjId(serv.getId());
		if (task!=null && task.getEndDateTime()==null){
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该服务任务尚未结束，无法重做");
			return chkRS;
		}
		
		//已进行重做、扩容、版本变更之一，无法重做
		TaskEntity redoTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "redo");
		// With no redo task, redo is blocked if the latest scale-up or image update succeeded, or
		// if creation succeeded and neither action was ever attempted. Example: create_success
		// plus a scale-up with a failed status passes the check at 159, finds no image update, and
		// fails the condition at 173 because scaleUpTask is not null, so redo is allowed.
		if(redoTask == null){
			TaskEntity scaleUpTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "scale_up");
			if(scaleUpTask != null && "scale_up_success".equals(scaleUpTask.getStatus())){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("创建/扩容/版本变更失败/未知时，才能重做");
				return chkRS;
			}
			
			TaskEntity imageUpdateTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "image_update");
			if(imageUpdateTask != null && "image_update_success".equals(imageUpdateTask.getStatus())){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("创建/扩容/版本变更失败/未知时，才能重做");
				return chkRS;
			}
			
			TaskEntity createTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "create");
			if("create_success".equals(createTask.getStatus())  
				&& scaleUpTask == null 
				&& imageUpdateTask == null){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("创建/扩容/版本变更失败/未知时，才能重做");
				return chkRS;
			}
		}else{
			// Once a redo task exists, only its own status decides. Any of the three success
			// statuses blocks another redo, and any other status allows it.
			if("create_success".equals(redoTask.getStatus())
					|| "scale_up_success".equals(redoTask.getStatus())
					|| "image_update_success".equals(redoTask.getStatus())){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("创建/扩容/版本变更失败/未知时，才能重做");
				return chkRS;
			}
		}
		
		
		
		return chkRS;
	}
	
	/**
	 * There is no create-success check here, so a service whose creation failed can still be
	 * removed once no task is running.
	 */
	public CheckResult checkRemove(ServEntity serv){
		CheckResult chkRS = new CheckResult();
		
		//服务不存在
		if(serv == null){
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在","服务"));
			return chkRS;
		}
		
		//最新一条任务未结束
		TaskEntity task = taskDao.getLatestTaskByObjId(serv.getId());
		if (task!=null && task.getEndDateTime()==null){
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该服务任务尚未结束，无法删除");
			return chkRS;
		}
		
		return chkRS;
	}
	
	/**
	 * The password-reset check has the same first two guards as start and stop. After those, it
	 * only inspects paramMap for one service type.
	 */
	public CheckResult checkResetPwd(ServEntity serv, Map<String, Object> paramMap){
		CheckResult chkRS = new CheckResult();
		
		//服务不存在
		if(serv == null){
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在","服务"));
			return chkRS;
		}
		
		//服务未创建成功
		if(!serv.getCreateSuccessFlg()){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("服务未创建成功，无法停止");
			return chkRS;
		}
	
		//服务类型 
		String servType = serv.getOrder().getDefinitionServ().getName();
		// Credentials are required only when the service definition name equals this value. Other
		// types pass without paramMap being read. StringUtils.isBlank rejects null, empty and
		// whitespace-only values.
		if("upsql_upproxy_swm".equals(servType)){
			//用户名不能为空
			String username = (String)paramMap.get("username");
			if(StringUtils.isBlank(username)){
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "用户名"));
				return chkRS;
			}
			//密码不能为空
			String password = (String)paramMap.get("password");
			if(StringUtils.isBlank(password)){
				chkRS.setStatus(400);
				chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "密码"));
				return chkRS;
			}
		}
		return chkRS;
	}
	
	/**
	 * 只针对扩容非逻辑验证
	 */
	private CheckResult checkScaleUpNonLogic(Map<String, Object> paramMap){
		CheckResult chkRS = new CheckResult();
		// The list is cast without per-element checks. A null or empty list is rejected at once.
		List<Map<String, Object>> dfSubServs_input = (List<Map<String, Object>>)paramMap.get("definitionSubServs");
		if(dfSubServs_input==null || dfSubServs_input.size()==0){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("扩容参数错误");
			return chkRS;
		}
		
		//输入参数非逻辑校验
		for(Map<String, Object> map : dfSubServs_input){
			//子服务名称
			String name = (String)map.get("name");
			if(StringUtils.isBlank(name)){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("扩容参数错误：必须指定子服务");
				return chkRS;
			}
			
			//规模不能为空
			if(map.containsKey("scale") 
					&&  StringUtils.isBlank((String)map.get("scale"))){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("扩容参数错误："+(String)map.get("name")+"规模不能为空");
				return chkRS;
			}
			
			//容量不能为空
			if(map.containsKey("dataDirSize") 
					&&  map.get("dataDirSize")==null){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("扩容参数错误："+(String)map.get("name")+"数据容量不能为空");
				return chkRS;
			}
			
			//带宽不能为空
			if(map.containsKey("networkBandwidth") 
					&&  map.get("networkBandwidth") == null){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("扩容参数错误："+(String)map.get("name")+"带宽不能为空");
				return chkRS;
			}
			
		}
		
		return chkRS;
	}
	
	/**
	 * 只针对扩容逻辑验证
	 */
	private CheckResult checkScaleUpLogic(Map<String, Object> paramMap){
		CheckResult chkRS = new CheckResult();
		
		//输入参数逻辑校验
		String servId = (String)paramMap.get("servId");
		// The service is loaded here from servId, unlike start and stop, which receive it
		// ready-made.
		ServEntity serv = servDao.getBase(servId);
		
		//服务不存在
		if(serv == null){
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在","服务"));
			return chkRS;
		}
		
		//服务未创建成功
		if(!serv.getCreateSuccessFlg()){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("服务未创建成功，无法扩容");
			return chkRS;
		}
		
		//变更单未执行
		OrderEntity order = serv.getOrder();
		// Counts orders not yet executed for the site of the service's order area and the service
		// name. Any count above zero blocks the scale-up.
		int unexecutedCnt = orderDao.countUnexecutedBySiteIdAndServName(
				order.getArea().getSite().getId(), order.getServName());
		if(unexecutedCnt>0){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("变更单未执行，无法再次扩容");
			return chkRS;
		}
		
	
		//最新一条任务未结束
		TaskEntity task = taskDao.getLatestTaskByObjId(serv.getId());
		if (task!=null && task.getEndDateTime()==null){
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该服务任务尚未结束，无法扩容");
			return chkRS;
		}
		
		//最新重做/扩容/版本变更失败无法扩容
		TaskEntity redoTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "redo");
		// With no redo task, the latest scale-up and the latest image update must each be absent
		// or successful. Otherwise the result is 409.
		if(redoTask == null){
			TaskEntity scaleUpTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "scale_up");
			if(scaleUpTask != null 
				&& !"scale_up_success".equals(scaleUpTask.getStatus())){
				chkRS.setStatus(409);
				chkRS.setErrorMsg("扩容失败时，无法再次扩容");
				return chkRS;
			}
	
			
			TaskEntity imageUpdateTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "image_update");
			if(imageUpdateTask != null
					&& !"image_update_success".equals(imageUpdateTask.getStatus())){
				chkRS.setStatus(409);
				chkRS.setErrorMsg("版本变更失败时，无法扩容");
				return chkRS;
			}
		}else{
			// With a redo task present, its status alone must be one of the three success values.
			// Earlier scale-up or image-update tasks are not consulted. Example: a redo task with
			// status scale_up_success passes.
			if(!"create_success".equals(redoTask.getStatus())
					&& !"scale_up_success".equals(redoTask.getStatus())
					&& !"image_update_success".equals(redoTask.getStatus())){
				chkRS.setStatus(409);
				chkRS.setErrorMsg("扩容/版本变更失败时，无法扩容");
				return chkRS;
			}
		}
				
		// This list is known to be non-empty because the shape check ran first.
		List<Map<String, Object>> dfSubServs_input = (List<Map<String, Object>>)paramMap.get("definitionSubServs");
		for(Map<String, Object> map : dfSubServs_input){
			//规格必须存在
			if(map.containsKey("scale")) {
				String scaleId = (String)map.get("scale");
				DefinitionSubServUnitScaleEntity scale = 
						definitionSubServUnitScaleDao.get(scaleId);
				// The scale id must exist and belong to the sub-service named in the entry. The
				// short-circuit keeps a null scale from being dereferenced. Example: an entry
				// named "a" with a scale defined under "b" gives 400.
				if(scale == null 
						|| !scale.getDefinitionSubServ().getName().equals(map.get("name"))){
					chkRS.setStatus(400);
					chkRS.setErrorMsg("扩容参数错误："+(String)map.get("name")+"规模不存在");
					return chkRS;
				}
			}
		}
		
		return chkRS;
	}
	
	/**
	 * 只针对版本变更非逻辑验证
	 */
	private CheckResult checkUpdateImageVersionNonLogic(Map<String, Object> paramMap){
		CheckResult chkRS = new CheckResult();
		// Mirrors the scale-up shape check, with softwareImage as the only optional field. That
		// field must be a non-blank String when present.
		List<Map<String, Object>> dfSubServs_input = (List<Map<String, Object>>)paramMap.get("definitionSubServs");
		if(dfSubServs_input==null || dfSubServs_input.size()==0){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("版本变更参数错误");
			return chkRS;
		}
		
		//输入参数非逻辑校验
		for(Map<String, Object> map : dfSubServs_input){
			//子服务名称
			String name = (String)map.get("name");
			if(StringUtils.isBlank(name)){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("版本变更参数错误：必须指定子服务");
				return chkRS;
			}
			
			//软件版本不能为空
			if(map.containsKey("softwareImage") 
					&&  StringUtils.isBlank((String)map.get("softwareImage"))){
				chkRS.setStatus(400);
				chkRS.setErrorMsg("版本变更参数错误："+(String)map.get("name")+"软件版本不能为空");
				return chkRS;
			}
		}
		
		return chkRS;
	}
	
	/**
	 * 只针对版本变更逻辑验证
	 */
	private CheckResult checkUpdateImageVersionLogic(Map<String, Object> paramMap){
		CheckResult chkRS = new CheckResult();
		
		//输入参数逻辑校验
		String servId = (String)paramMap.get("servId");
		ServEntity serv = servDao.getBase(servId);
		
		//服务不存在
		if(serv == null){
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在","服务"));
			return chkRS;
		}
		
		//服务未创建成功
		if(!serv.getCreateSuccessFlg()){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("服务未创建成功，无法再次变更版本");
			return chkRS;
		}
		
		//变更单未执行
		OrderEntity order = serv.getOrder();
		// Same pending-order guard as scale-up: any unexecuted order for this site and service
		// name blocks the update.
		int unexecutedCnt = orderDao.countUnexecutedBySiteIdAndServName(order.getArea().getSite().getId(), order.getServName());
		if(unexecutedCnt>0){
			chkRS.setStatus(400);
			chkRS.setErrorMsg("变更单未执行，无法再次变更版本");
			return chkRS;
		}
	
		//最新一条任务未结束
		TaskEntity task = taskDao.getLatestTaskByObjId(serv.getId());
		if (task!=null && task.getEndDateTime()==null){
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该服务任务尚未结束，无法再次变更版本");
			return chkRS;
		}
		
		//最新重做/扩容失败无法版本变更
		TaskEntity redoTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "redo");
		// Mirrors the scale-up history check, but tests the image update before the scale-up. When
		// both failed, this order decides which message is returned.
		if(redoTask == null){
			TaskEntity imageUpdateTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "image_update");
			if(imageUpdateTask != null 
					&& !"image_update_success".equals(imageUpdateTask.getStatus())){
				chkRS.setStatus(409);
				chkRS.setErrorMsg("版本变更失败时，无法再次变更版本");
				return chkRS;
			}
		
			TaskEntity scaleUpTask = taskDao.getLatestTaskByObjIdAndActionType(serv.getId(), "scale_up");
			if(scaleUpTask != null
					&& !"scale_up_success".equals(scaleUpTask.getStatus())){
				chkRS.setStatus(409);
				chkRS.setErrorMsg("扩容失败时，无法变更版本");
				return chkRS;
			}
		}else{
			if(!"create_success".equals(redoTask.getStatus())
					&& !"scale_up_success".equals(redoTask.getStatus())
					&& !"image_update_success".equals(redoTask.getStatus())){
				chkRS.setStatus(409);
				chkRS.setErrorMsg("扩容/版本变更失败时，无法变更版本");
				return chkRS;
			}
		}
				
		
		//指定的版本要存在且有效
		List<Map<String, Object>> dfSubServs_input = (List<Map<String, Object>>)paramMap.get("definitionSubServs");
		for(Map<String, Object> map : dfSubServs_input){
			
			// Entries without a softwareImage key are skipped. When the key is present, a missing
			// image or one belonging to another sub-service gives 400, and an existing but
			// disabled image gives 410. Existence and ownership are checked before the enabled
			// flag.
			if(map.containsKey("softwareImage")) {
				String softwareImageId = (String)map.get("softwareImage");
				SubServSoftwareImageEntity image = 
						subServSoftwareImageDao.get(softwareImageId);
				if(image == null 
						|| !image.getDefinitionSubServSoftware().getDefinitionSubServName().equals(map.get("name"))){
					chkRS.setStatus(400);
					chkRS.setErrorMsg("版本变更参数错误："+(String)map.get("name")+"软件版本不存在");
					return chkRS;
				}else if(!image.isEnabled()){
					chkRS.setStatus(410);
					chkRS.setErrorMsg(MessageFormat.format("该{0}已停用", "软件版本"));
					return chkRS;
				}
			}
		}
		
		return chkRS;
	}
	

}
