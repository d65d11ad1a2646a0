/*
 * Reads and saves a configuration text stored per service and sub-service type, then writes saved
 * text to the units of the service's upproxy sub-service. getContent looks the record up by
 * service id and type. saveContent validates the input map and inserts or updates that record. It
 * then sends each unit of the first sub-service whose definition is named upproxy a shell command
 * that writes the text to a configured file. Every exception is rethrown as APIException, which
 * the transaction rolls back on, so a failing exec call also undoes the database write.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.SubServConfigCheck;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServConfigEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.PrimaryKeyUtils;
import com.jalderia.upm.util.PropertyPlaceholder;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
* @Description: 子服务配置文件服务
*
*/
@Service
public class SubServConfigService extends BaseService {
	@Resource
	private SubServConfigCheck subServConfigCheck;
	
	/**
	* @Description: 查询子服务配置文件内容
	*/
	public RespJson getContent(String servId, String subServType) throws APIException {
		try {
			String content = null;
			// When no record exists for the pair, the response is still OK and carries null
			// content.
			SubServConfigEntity subServConfig = subServConfigDao.getByServIdAndSubServType(servId, subServType);
		    if (subServConfig != null) {
		    	content = subServConfig.getContent();
		    }
			return RespJsonFactory.buildOK(content);
		} catch (Exception e) {
			logger.error("子服务配置文件内容查询异常", e);
			throw new APIException("子服务配置文件内容查询异常:" + e.getMessage());
		}
	}
	
	/**
	* @Description: 保存子服务配置文件内容
	*/
	@Transactional(rollbackFor = APIException.class)
	public RespJson saveContent(Map<String, Object> paramMap) throws APIException {
		try {
			// A failed check returns its own status and message without throwing, so nothing is
			// written and no rollback is needed.
			CheckResult chkRS = this.subServConfigCheck.checkSave(paramMap);
			if (chkRS.isError()) {
			    logger.warn(chkRS.getErrorMsg());
			    return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}
			
			String servId = (String) paramMap.get("servId");
			String subServType = (String) paramMap.get("subServType");
			// There is one record per service id and sub-service type; an existing one only has
			// its content replaced and keeps its id.
			SubServConfigEntity subServConfig = subServConfigDao.getByServIdAndSubServType(servId, subServType);
			if (subServConfig == null) {
				subServConfig = buildSubServConfig(paramMap);  
				subServConfigDao.save(subServConfig);
			} else {
				subServConfig.setContent((String) paramMap.get("content"));
				subServConfigDao.update(subServConfig);
			}
			
			//通过资源管理服务将配置内容写入upproxy节点共享目录下的配置文件
			ServEntity serv = servDao.getBase(servId);
			// The site id selects which site's management interface receives the exec calls.
			String siteId = serv.getOrder().getArea().getSite().getId();
			String configFile = PropertyPlaceholder.getProperty("sys.upproxy.shared.path");
			List<SubServEntity> subServs = serv.getSubServs();
			for (SubServEntity subServ : subServs) {
				String dfSubServType = subServ.getSubOrder().getDefinitionSubServ().getName();
				if ("upproxy".equals(dfSubServType)) {
					List<UnitEntity> units = subServ.getUnits();
					for (UnitEntity unit : units) {
						JSONObject paramJson = new JSONObject();
						paramJson.put("nameOrID", unit.getRelateId());
						
						JSONArray cmdJsonArr = new JSONArray();
						paramJson.put("cmd", cmdJsonArr);
						cmdJsonArr.add("/bin/sh");
						cmdJsonArr.add("-c");
						String content = (String) paramMap.get("content");
						// 转义单引号，避免内容跳出shell单引号字符串
						String escapedContent = content == null ? null : content.replace("'", "'\\''");
						// Example: content a'b gives the command echo 'a'\''b' > followed by the
						// configured path, which the shell joins back into a'b.
						cmdJsonArr.add("echo '" + escapedContent + "' > " + configFile);
						// The sub-service's relateId is passed as an argument to the call, while
						// the unit's relateId travels inside the JSON body.
						executeMgmExec(siteId, subServ.getRelateId(), paramJson.toJSONString());
					}
					// Only the first upproxy sub-service is written to; any later one is skipped.
					break;
				}
			}
			
			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error("子服务配置文件内容保存异常", e);
			throw new APIException("子服务配置文件内容保存异常:" + e.getMessage());
		}
	}
	
	private SubServConfigEntity buildSubServConfig(Map<String, Object> paramMap) {
		SubServConfigEntity subServConfig = new SubServConfigEntity();
		// A new record gets a freshly generated key, and the other fields come straight from the
		// input map.
		subServConfig.setId(PrimaryKeyUtils.uniqueId());
		subServConfig.setServId((String)paramMap.get("servId"));
		subServConfig.setSubServType((String)paramMap.get("subServType"));
		subServConfig.setContent((String)paramMap.get("content"));
		return subServConfig;
	}
}
