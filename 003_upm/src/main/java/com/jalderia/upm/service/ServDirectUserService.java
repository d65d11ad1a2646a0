/*
 * Lists, adds and removes a service's directly-connected database users. Each action builds a JSON
 * command for /root/user_mgm.sh and runs it through executeMgmExec on a shard's master unit. Each
 * public method loads the service, then maps each sub-service's relateId to its master unit name
 * with getMasterUnitRelateName and acts on the sub-services found in that map. list stops after
 * the first such sub-service, while save and remove run on all of them. The three private builders
 * produce the {nameOrID, cmd} payload, each with its own positional script arguments. Failures are
 * logged and rethrown as APIException with the cause's message appended.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.ServDirectUserCheck;
import com.jalderia.upm.dto.ServDirectUserDto;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ServDirectUserService extends BaseService {

	@Resource
	private ServDirectUserCheck servDirectUserCheck;

	/**
	 * Returns the users reported by one master unit only, so for a sharded service just the first
	 * shard with a master is queried. An unknown servId yields 410 and an unsupported type 400,
	 * both as responses, not exceptions.
	 */
	public RespJson list(String servId) throws APIException {
		try {
			JSONArray results = new JSONArray();

			// 服务
			ServEntity serv = servDao.getBase(servId);
			if (serv == null) {
				return RespJsonFactory.build(410, "服务不存在");
			}

			// Only the two listed definition codes are accepted; any other service type is
			// answered with 400 before any master lookup runs.
			if (!"upsql_upproxy_swm".equals(serv.getOrder().getDefinitionServ().getCode()) && !"mysql".equals(serv.getOrder().getDefinitionServ().getCode())) { // 目前仅支持:SWM, UpSQL Single
				return RespJsonFactory.build(400, "该类型服务无直连用户");
			}

			Map<String, String> masterMap = getMasterUnitRelateName(serv);

			boolean existMasterUnit = existMaster(masterMap);
			// If no master unit is found, the APIException thrown here is caught below and
			// rethrown with the query-error prefix.
			if (!existMasterUnit) {
				throw new APIException("获取不到主单元");
			}

			String siteId = serv.getOrder().getArea().getSite().getId();

			List<SubServEntity> subServs = serv.getSubServs();
			for (SubServEntity subServ : subServs) { // 随便取一台执行 是主MySQL的
				String unitRelateName = masterMap.get(subServ.getRelateId());
				// The double negation skips sub-services whose relateId has no master unit name,
				// meaning null or blank.
				if (!StringUtils.isNotBlank(unitRelateName)) {
					continue;
				}

				String param = buildParamForExecList(unitRelateName, serv);

				// Output is read as one user per line, with four fields separated by "::":
				// username, IP list, database name and privilege list.
				String userInfo = executeMgmExec(siteId, subServ.getRelateId(), param);
				if (StringUtils.isNotBlank(userInfo)) {
					String[] userInfoArr = userInfo.split("\\n");
					for (int i = 0; i < userInfoArr.length; i++) {
						if (StringUtils.isNotBlank(userInfoArr[i])) {
							String[] arr = userInfoArr[i].split("::");
							if (arr.length != 4) {
								continue;
							}

							ServDirectUserDto userDto = new ServDirectUserDto();
							userDto.setUsername(arr[0]);

							if (StringUtils.isNotBlank(arr[1])) {
								userDto.setIps(Arrays.asList(arr[1].replaceAll(" ", "").split(",")));
							}

							userDto.setDatabaseName(arr[2]);

							if (StringUtils.isNotBlank(arr[3])) {
								userDto.setPrivileges(Arrays.asList(arr[3].replaceAll(" ", "").split(",")));
							}

							results.add(userDto);
						}
					}
				}

				// Reached for the first sub-service with a master unit whether or not it returned
				// output, so no other unit is queried.
				break;
			}

			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("直连用户查询异常", e);
			throw new APIException(new StringBuilder("直连用户查询异常:").append(e.getMessage()).toString());
		}
	}

	/**
	 * Adds the user on every shard's master unit; every failure leaves as APIException, so the
	 * rollback rule applies. A failed check returns its status without running any command.
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "add";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {

			CheckResult chkRS = servDirectUserCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			String servId = (String) paramMap.get("servId");
			ServEntity serv = servDao.getBase(servId);

			Map<String, String> masterMap = getMasterUnitRelateName(serv);
			// All entries are checked before any command runs, so a service with one masterless
			// shard gets no user added on any shard.
			for (Map.Entry<String, String> entry : masterMap.entrySet()) {
				if (StringUtils.isBlank(entry.getValue())) {
					throw new APIException("存在分片没有主单元");
				}
			}

			String siteId = serv.getOrder().getArea().getSite().getId();

			List<SubServEntity> subServs = serv.getSubServs();
			for (SubServEntity subServ : subServs) { // 全部执行
				if (!StringUtils.isNotBlank(masterMap.get(subServ.getRelateId()))) {
					continue;
				}

				String param = buildParamForExecAdd(masterMap.get(subServ.getRelateId()), paramMap);

				// The script output is ignored; only an exception from executeMgmExec stops the
				// loop, and then no operation log is written.
				executeMgmExec(siteId, subServ.getRelateId(), param);
			}
			
			// The username fills both the id and name positions, matching how the site log passes
			// id then name.
			saveOperateLog("serv_direct_user", operateAcion, (String)paramMap.get("username"), (String)paramMap.get("username"));


			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error(new StringBuilder("直连用户").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("直连用户").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	/**
	 * Mirrors save, except that checkRemove receives the loaded service, which is null for an
	 * unknown servId. The delete command for the given username and ip runs on every shard's
	 * master unit.
	 */
	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String servId, String username, String ip) throws APIException {
		String operateAcion = "remove";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {

			ServEntity serv = servDao.getBase(servId);
			CheckResult chkRS = servDirectUserCheck.checkRemove(serv);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			Map<String, String> masterMap = getMasterUnitRelateName(serv);
			for (Map.Entry<String, String> entry : masterMap.entrySet()) {
				if (StringUtils.isBlank(entry.getValue())) {
					throw new APIException("存在分片没有主单元");
				}
			}

			String siteId = serv.getOrder().getArea().getSite().getId();

			List<SubServEntity> subServs = serv.getSubServs();
			for (SubServEntity subServ : subServs) { // 全部执行
				if (!StringUtils.isNotBlank(masterMap.get(subServ.getRelateId()))) {
					continue;
				}

				String param = buildParamForExecDelete(masterMap.get(subServ.getRelateId()), username, ip);
				executeMgmExec(siteId, subServ.getRelateId(), param);
			}
			
			saveOperateLog("serv_direct_user", operateAcion, username, username);

			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error(new StringBuilder("直连用户").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("直连用户").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	/**
	 * Builds {"nameOrID": unit, "cmd": ["/root/user_mgm.sh", "list", "exclude", ips]}; the cmd
	 * array is put before it is filled, which works because the object holds that same array
	 * instance.
	 */
	private String buildParamForExecList(String masterMgmUnit, ServEntity serv) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("nameOrID", masterMgmUnit);

		JSONArray cmdJsonArr = new JSONArray();
		paramJson.put("cmd", cmdJsonArr);
		cmdJsonArr.add("/root/user_mgm.sh");
		cmdJsonArr.add("list");
		cmdJsonArr.add("exclude");

		List<String> ips = new ArrayList<String>();
		String siteId = serv.getOrder().getArea().getSite().getId();
		String servType = serv.getOrder().getDefinitionServ().getName();
		List<SubServEntity> subServs = serv.getSubServs();
		for (SubServEntity subServ : subServs) {
			String dfServType = subServ.getSubOrder().getDefinitionSubServ().getName();
			// IPs are gathered only when the service definition name equals upsql_upproxy_swm and
			// the sub-service is a switch_manager or upproxy; otherwise the last argument is an
			// empty string.
			if ("upsql_upproxy_swm".equals(servType) && ("switch_manager".equals(dfServType) || "upproxy".equals(dfServType))) { // 收集 switch_manager 和 upproxy 的IP列表
				if (StringUtils.isNotBlank(subServ.getRelateId())) { // 仅已搭建完成的子服务
					List<Map<String, Object>> ipAndPorts = listIpAndPortFromMGM(siteId, subServ.getRelateId(), subServ.getSubOrder().getDefinitionSubServ().getPortKey());
					for (Map<String, Object> map : ipAndPorts) {
						ips.add((String) map.get("ip"));
					}
				}
			}
		}

		cmdJsonArr.add(StringUtils.join(ips.toArray(), ","));

		return paramJson.toJSONString();
	}

	/**
	 * Argument order after "add" is username, comma-joined IPs, databaseName, comma-joined
	 * privileges, password, authType. If ips or privileges is missing, toArray throws
	 * NullPointerException, which save wraps in APIException.
	 */
	private String buildParamForExecAdd(String masterMgmUnit, Map<String, Object> paramMap) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("nameOrID", masterMgmUnit);

		JSONArray cmdJsonArr = new JSONArray();
		paramJson.put("cmd", cmdJsonArr);
		cmdJsonArr.add("/root/user_mgm.sh");
		cmdJsonArr.add("add");
		cmdJsonArr.add((String) paramMap.get("username"));

		List<String> ips = (List<String>) paramMap.get("ips");
		cmdJsonArr.add(StringUtils.join(ips.toArray(), ","));
		cmdJsonArr.add((String) paramMap.get("databaseName"));

		List<String> privileges = (List<String>) paramMap.get("privileges");
		cmdJsonArr.add(StringUtils.join(privileges.toArray(), ","));
		cmdJsonArr.add((String) paramMap.get("password"));
		cmdJsonArr.add((String) paramMap.get("authType"));

		return paramJson.toJSONString();
	}

	/**
	 * Passes username and ip unchanged as the two arguments after "delete".
	 */
	private String buildParamForExecDelete(String masterMgmUnit, String username, String ip) throws APIException {
		JSONObject paramJson = new JSONObject();
		paramJson.put("nameOrID", masterMgmUnit);

		JSONArray cmdJsonArr = new JSONArray();
		paramJson.put("cmd", cmdJsonArr);
		cmdJsonArr.add("/root/user_mgm.sh");
		cmdJsonArr.add("delete");
		cmdJsonArr.add(username);
		cmdJsonArr.add(ip);

		return paramJson.toJSONString();
	}
}
