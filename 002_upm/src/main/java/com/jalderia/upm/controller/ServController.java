/*
 * Serves the REST endpoints under /v1.0/servs for services and the resources nested under one
 * service: sub-services and their parameter and content configuration, databases, backup
 * strategies, users, direct-connection users, password resets, and a spreadsheet export. Every
 * JSON handler follows one pattern: copy path variables into the request data, delegate to one
 * injected service, then set the HTTP status from the status carried by the returned RespJson so
 * that status and body agree. An APIException from the service becomes a 500 whose body carries
 * the exception message; other exceptions are not caught by those handlers. The export handler
 * instead streams an Excel workbook built from a template, filtered by the session user's role.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.BackupStrategyService;
import com.jalderia.upm.service.DatabaseService;
import com.jalderia.upm.service.ServDirectUserService;
import com.jalderia.upm.service.ServService;
import com.jalderia.upm.service.ServUserService;
import com.jalderia.upm.service.SubServConfigService;
import com.jalderia.upm.service.SubServParamterConfigService;
import com.jalderia.upm.service.SubServService;
import com.jalderia.upm.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v1.0/servs")
public class ServController {

	@Resource
	private ServService servService;

	@Resource
	private SubServService subServService;

	/**
	 * Backs the /configs endpoints, which list and update configuration for one sub-service type
	 * as a list of entries.
	 */
	@Resource
	private SubServParamterConfigService subServParamterConfigService;

	/**
	 * Backs the /config_contents endpoints, which read content by service id and sub-service type
	 * and save it from a single map.
	 */
	@Resource
	private SubServConfigService subServConfigService;

	@Resource
	private DatabaseService databaseService;

	@Resource
	private BackupStrategyService backupStrategyService;

	@Resource
	private ServUserService servUserService;

	@Resource
	private ServDirectUserService servDirectUserService;

	/**
	 * 服务列表
	 * 
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public RespJson listServ(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Only three query keys are forwarded, each renamed to the key the service expects,
			// and every other query parameter is dropped. Example: ?site=3&serv_type=X&page=2
			// gives {siteId=3, definitionServCode=X}. Values bound through @RequestParam Map are
			// the first string value of each parameter.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			if (paramMap.containsKey("site"))
				searchParamMap.put("siteId", paramMap.get("site"));
			if (paramMap.containsKey("serv_type"))
				searchParamMap.put("definitionServCode", paramMap.get("serv_type"));
			if (paramMap.containsKey("software_image"))
				searchParamMap.put("softwareImageId", paramMap.get("software_image"));
			// With none of the three keys present the service receives an empty map.
			respJson = this.servService.list(searchParamMap);
			// The service chooses the status; copying it keeps the HTTP status equal to the status
			// inside the body, so if the service reports 404 the client gets a 404 response rather
			// than 200.
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			// Only APIException is mapped here; the status is forced to 500 whatever the cause,
			// and the exception message becomes the body so the caller still sees the reason.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 服务详情
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getServ(@PathVariable(value = "serv_id") String servId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// servId is passed as the raw path string; any format or existence check is left to
			// the service.
			respJson = this.servService.get(servId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 服务更新
	 * 
	 * @param servId
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateServ(@PathVariable(value = "serv_id") String servId, @RequestParam(value = "type") String type,
			@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Writing servId after the body is bound means the path value replaces any servId the
			// client put in the body.
			paramMap.put("servId", servId);
			// type comes from a required query parameter, so a request without ?type= is rejected
			// by Spring before this method runs.
			respJson = this.servService.update(paramMap, type);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 服务开启
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/start", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson startServ(@PathVariable(value = "serv_id") String servId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Start and stop have the same shape and differ only in the service call made; both
			// are requested as a PUT on an action sub-path.
			respJson = this.servService.start(servId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 服务停止
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/stop", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson stopServ(@PathVariable(value = "serv_id") String servId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = this.servService.stop(servId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 服务备份
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/backup", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson backupServ(@PathVariable(value = "serv_id") String servId,
			@RequestBody(required = false) Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The body is optional, so a PUT with no body arrives as null and gets an empty map to
			// carry the id and remark.
			if (paramMap == null)
				paramMap = new HashMap<String, Object>();
			// servId and the fixed remark are written after binding, so they replace any values
			// the client sent under the same keys.
			paramMap.put("servId", servId);
			paramMap.put("remark", "手动备份");
			// The false flag is fixed for every call made from this endpoint.
			respJson = this.servService.backup(paramMap, false);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 服务重试
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/redo", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson redoServ(@PathVariable(value = "serv_id") String servId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Delegates with the id alone; no body is read.
			respJson = this.servService.redo(servId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 服务删除
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}", method = RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeServ(@PathVariable(value = "serv_id") String servId,
			@RequestParam(value = "force", required = false, defaultValue = "false") Boolean force,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// force is false when the query parameter is absent; ?force=true is converted to
			// Boolean.TRUE by Spring, and a value it cannot convert fails binding before this
			// method.
			respJson = this.servService.remove(servId, force);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 服务转交
	 * 
	 * @param servId
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/transfer", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson transferServ(@PathVariable(value = "serv_id") String servId, @RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The target username is read from the body's username key; a body without that key
			// passes null to the service, and a non-string value makes this cast throw
			// ClassCastException, which the catch below does not handle.
			String username = (String) paramMap.get("username");
			respJson = this.servService.transfer(servId, username);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 服务下载
	 * 
	 * @param paramMap
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/download")
	public void download(@RequestParam Map<String, Object> paramMap, HttpServletRequest request, HttpServletResponse response) {
		// Declared outside the try so the finally block can close whichever of the two was
		// created.
		OutputStream os = null;
		Workbook wb = null;
		try {
			// type only labels the file name: it gets a label when serv_type matches one of the
			// two codes below, and for any other code, or none, it adds nothing.
			String type = "";
			// Same key renaming as listServ, except software_image is not forwarded by this
			// handler.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			if (paramMap.containsKey("site"))
				searchParamMap.put("siteId", paramMap.get("site"));
			if (paramMap.containsKey("serv_type")) {
				searchParamMap.put("definitionServCode", paramMap.get("serv_type"));
				if ("upsql_upproxy_swm".equals(paramMap.get("serv_type"))) {
					type = "UPSQL";
				} else if ("upredis_urproxy_sentinel".equals(paramMap.get("serv_type"))) {
					type = "UPREDIS";
				}
			}

			// The template is resolved inside the deployed web application's WEB-INF/file
			// directory and passed to the service together with the filters.
			String filePath = request.getSession().getServletContext().getRealPath("WEB-INF/file/") + File.separator + "serv_download_template.xls";
			// Example: for serv_type upsql_upproxy_swm the name is the fixed prefix, then UPSQL,
			// then the fixed suffix, then the current date as formatted by DateUtils; the .xls
			// extension is added in the header below.
			String fileName = "生产区" + type + "报表" + DateUtils.dateToString(new Date());
			// URL-encoding in UTF-8 turns the Chinese characters into ASCII percent sequences so
			// they can travel in the Content-Disposition header; URLEncoder also turns spaces into
			// '+'.
			fileName = URLEncoder.encode(fileName, "UTF-8");

			// Headers and the output stream are set up before the workbook is built; if building
			// fails nothing has been written yet, so the catch can still reset them and send a 500
			// instead of a broken download.
			response.setContentType("application/vnd.ms-excel");
			response.addHeader("Content-Disposition", new StringBuilder("attachment;filename=").append(fileName).append(".xls").toString());
			os = response.getOutputStream();

			// Reads the logged-in user from the session; the attribute is cast and dereferenced
			// without a check, so a session without a user throws inside the try and ends in the
			// 500 path.
			UserEntity user = (UserEntity) request.getSession().getAttribute("user");
			String roleCode = user.getUserRole().getCode();
			// Tenants are limited to rows whose owner is their own username; other roles get no
			// owner filter. The role code is also handed to the service.
			if ("tenant".equals(roleCode))
				searchParamMap.put("owner", user.getUsername());
			wb = this.servService.download(filePath, searchParamMap, roleCode);
			// Once wb.write starts sending bytes the response may be committed, after which the
			// catch can only log the failure.
			wb.write(os);
		} catch (Exception e) {
			e.printStackTrace();
			// reset also clears the Excel content type and attachment header set above, so an
			// error reply is not presented as a file download; when already committed, status and
			// headers can no longer change.
			if (!response.isCommitted()) {
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			// Flush pushes any buffered bytes before closing; each close has its own try so a
			// failure on the stream still lets the workbook be closed.
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (wb != null) {
				try {
					wb.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 子服务列表
	 * 
	 * @param servId
	 * @param subServType
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/subservs/{subserv_type}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listSubServ(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "subserv_type") String subServType,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// subServType comes from the path and is forwarded unchanged along with servId.
			respJson = this.subServService.list(servId, subServType);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 子服务配置查询
	 * 
	 * @param servId
	 * @param subServType
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/subservs/{subserv_type}/configs", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listConfigs(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "subserv_type") String subServType,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Same URL prefix as the config_contents endpoints but served by the parameter-config
			// service, which returns the configuration as entries.
			respJson = this.subServParamterConfigService.list(servId, subServType);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 子服务配置更新
	 * 
	 * @param servId
	 * @param subServType
	 * @param paramMaps
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/subservs/{subserv_type}/configs", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateConfigs(@PathVariable(value = "serv_id") String servId,
			@PathVariable(value = "subserv_type") String subServType, @RequestBody List<Map<String, Object>> paramMaps,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The body must be a JSON array of objects; servId and subServType are passed as
			// separate arguments rather than merged into each entry.
			respJson = this.subServParamterConfigService.update(servId, subServType, paramMaps);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 数据库列表
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/databases", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listDatabase(@PathVariable(value = "serv_id") String servId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Lists by service id only; no query filters are read.
			respJson = this.databaseService.list(servId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 数据库查询
	 * 
	 * @param servId
	 * @param dbName
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/databases/{dbname}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getDatabase(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "dbname") String dbName,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// dbname is taken as given from the path and passed straight to the service with
			// servId.
			respJson = this.databaseService.get(servId, dbName);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 数据库新增
	 * 
	 * @param servId
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/databases", method = RequestMethod.POST)
	@ResponseBody
	public RespJson saveDatabase(@PathVariable(value = "serv_id") String servId, @RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The path servId replaces any servId in the body before the whole map goes to the
			// service.
			paramMap.put("servId", servId);
			respJson = this.databaseService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 数据库更新
	 * 
	 * @param servId
	 * @param name
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/databases/{name}", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateDatabase(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "name") String name,
			@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Both path values are written after binding, so a body cannot point the update at
			// another service or database name; the remaining keys carry the changes.
			paramMap.put("servId", servId);
			paramMap.put("name", name);
			respJson = this.databaseService.update(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 数据库删除
	 * 
	 * @param servId
	 * @param databaseName
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/databases/{name}", method = RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeDatabase(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "name") String databaseName,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Removal is keyed by service id and database name; no body is read.
			respJson = this.databaseService.remove(servId, databaseName);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 备份策略列表
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/backup_strategys", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listBackupStartegy(@PathVariable(value = "serv_id") String servId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Lists strategies for the service in the path.
			respJson = this.backupStrategyService.list(servId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 备份策略查询
	 * 
	 * @param servId
	 * @param backupStrategyId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/backup_strategys/{backup_strategy_id}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getBackupStartegy(@PathVariable(value = "serv_id") String servId,
			@PathVariable(value = "backup_strategy_id") String backupStrategyId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Lookup is by strategy id alone; servId from the path is accepted for the URL shape
			// but not passed to the service, as also in enable, disable and remove.
			respJson = this.backupStrategyService.get(backupStrategyId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 备份策略新增
	 * 
	 * @param servId
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/backup_strategys", method = RequestMethod.POST)
	@ResponseBody
	public RespJson saveBackupStartegy(@PathVariable(value = "serv_id") String servId, @RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The path servId replaces any servId in the body before saving.
			paramMap.put("servId", servId);
			respJson = this.backupStrategyService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 备份策略更新
	 * 
	 * @param servId
	 * @param backupStrategyId
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/backup_strategys/{backup_strategy_id}", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateBackupStartegy(@PathVariable(value = "serv_id") String servId,
			@PathVariable(value = "backup_strategy_id") String backupStrategyId, @RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Unlike get, enable, disable and remove, update passes servId along with the strategy
			// id, both overriding same-named body keys.
			paramMap.put("servId", servId);
			paramMap.put("backupStrategyId", backupStrategyId);
			respJson = this.backupStrategyService.update(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 备份策略开关打开
	 * 
	 * @param servId
	 * @param backupStrategyId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/backup_strategys/{backup_strategy_id}/enable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson enableBackupStartegy(@PathVariable(value = "serv_id") String servId,
			@PathVariable(value = "backup_strategy_id") String backupStrategyId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Enable and disable share one service method; this endpoint passes true and the
			// disable endpoint passes false.
			respJson = this.backupStrategyService.enable(backupStrategyId, true);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 备份策略开关关闭
	 * 
	 * @param servId
	 * @param backupStrategyId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/backup_strategys/{backup_strategy_id}/disable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson disableBackupStartegy(@PathVariable(value = "serv_id") String servId,
			@PathVariable(value = "backup_strategy_id") String backupStrategyId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Same call as enable with false; no body is read.
			respJson = this.backupStrategyService.enable(backupStrategyId, false);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 备份策略删除
	 * 
	 * @param servId
	 * @param backupStrategyId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/backup_strategys/{backup_strategy_id}", method = RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeBackupStartegy(@PathVariable(value = "serv_id") String servId,
			@PathVariable(value = "backup_strategy_id") String backupStrategyId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Removal uses the strategy id alone.
			respJson = this.backupStrategyService.remove(backupStrategyId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 用户列表
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/users", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listUser(@PathVariable(value = "serv_id") String servId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Lists users of the service in the path.
			respJson = this.servUserService.list(servId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 用户查询
	 * 
	 * @param servId
	 * @param username
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/users/{username}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getUser(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "username") String username,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Lookup by service id and username from the path.
			respJson = this.servUserService.get(servId, username);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 用户新增
	 * 
	 * @param servId
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/users", method = RequestMethod.POST)
	@ResponseBody
	public RespJson saveUser(@PathVariable(value = "serv_id") String servId, @RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The path servId replaces any servId in the body; the new user's details come from
			// the rest of the body.
			paramMap.put("servId", servId);
			respJson = this.servUserService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 用户更新
	 * 
	 * @param servId
	 * @param username
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/users/{username}", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateUser(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "username") String username,
			@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Path values overwrite servId and username in the body, so the user updated is the
			// one named in the URL.
			paramMap.put("servId", servId);
			paramMap.put("username", username);
			respJson = this.servUserService.update(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 用户删除
	 * 
	 * @param servId
	 * @param username
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/users/{username}", method = RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeUser(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "username") String username,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Removal is keyed by service id and username; no body is read.
			respJson = this.servUserService.remove(servId, username);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 直连用户列表
	 * 
	 * @param servId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/direct_users", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listDirectUser(@PathVariable(value = "serv_id") String servId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Lists direct-connection users of the service.
			respJson = this.servDirectUserService.list(servId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 直连用户新增
	 * 
	 * @param servId
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/direct_users", method = RequestMethod.POST)
	@ResponseBody
	public RespJson saveDirectUser(@PathVariable(value = "serv_id") String servId, @RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The path servId replaces any servId in the body before saving.
			paramMap.put("servId", servId);
			respJson = this.servDirectUserService.save(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 直连用户删除
	 * 
	 * @param servId
	 * @param username
	 * @param ips
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/direct_users/{username}", method = RequestMethod.DELETE)
	@ResponseBody
	public RespJson removeDirectUser(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "username") String username,
			@RequestParam(value = "ip") String ips, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// ip is a required query parameter passed on as the raw string, so a request without
			// it is rejected by Spring before this method runs.
			respJson = this.servDirectUserService.remove(servId, username, ips);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
	
	/**
	 * Reads configuration content for one sub-service type through the content-config service, as
	 * opposed to the entry-based /configs endpoints, with the same status-copy and error handling
	 * as the rest of the class.
	 */
	@RequestMapping(value = "/{serv_id}/subservs/{subserv_type}/config_contents", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getConfigContent(@PathVariable(value = "serv_id") String servId,
			@PathVariable(value = "subserv_type") String subServType, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = this.subServConfigService.getContent(servId, subServType);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
	
	@RequestMapping(value = "/{serv_id}/subservs/{subserv_type}/config_contents", method = RequestMethod.POST)
	@ResponseBody
	public RespJson saveConfigContent(@PathVariable(value = "serv_id") String servId,
			@PathVariable(value = "subserv_type") String subServType, @RequestBody Map<String,Object> paramMap ,HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Path values are merged into the body under servId and subServType, replacing any
			// client values, before the whole map goes to the service.
			paramMap.put("servId", servId);
			paramMap.put("subServType", subServType);
			respJson = this.subServConfigService.saveContent(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
	
	/**
	 * 重置密码
	 * 
	 * @param servId
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/pwd", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson resetPwd(@PathVariable(value = "serv_id") String servId, @RequestBody Map<String, Object> paramMap,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Shares servService.resetPwd with the per-user overload below; this one adds only
			// servId, so a username reaches the service only if the body carries one.
			paramMap.put("servId", servId);
			respJson = this.servService.resetPwd(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 重置密码
	 * 
	 * @param servId
	 * @param username
	 * @param paramMap
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/{serv_id}/users/{username}/pwd", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson resetPwd(@PathVariable(value = "serv_id") String servId, @PathVariable(value = "username") String username,
			@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Writing username from the path after binding replaces any username in the body, so
			// the same service call receives the user named in the URL.
			paramMap.put("servId", servId);
			paramMap.put("username", username);
			respJson = this.servService.resetPwd(paramMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			respJson = RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return respJson;
	}
}
