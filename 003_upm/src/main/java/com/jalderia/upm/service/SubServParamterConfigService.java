/*
 * Lists and changes the settable parameters of a service's sub-services through the management
 * HTTP interface of the service's site. Both entry points load the service and answer 410 when it
 * is missing. They match sub-services by definition name plus a non-blank relateId, which serves
 * as the service id in the remote URL. list reads the configs of the first match and turns each
 * key set into a DTO. update turns the caller's name/value maps into one key set body and posts
 * it. Any failure, including a non-success HTTP status, is rethrown as APIException.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dto.SubServParameterConfigDto;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SubServEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
* @Description: 子服务参数配置服务
*
*/
@Service
public class SubServParamterConfigService extends BaseService {
	/**
	* @Description: 查询子服务参数
	*/
	public RespJson list(String servId, String subServType) throws APIException {
		try {
			JSONArray retJsonArray = new JSONArray();
			ServEntity serv = servDao.getBase(servId);
			if (serv == null) {
				logger.warn("该服务不存在");
				return RespJsonFactory.build(410, "该服务不存在");
			}
			String siteId = serv.getOrder().getArea().getSite().getId();
			List<SubServEntity> subServs = serv.getSubServs();
			for (SubServEntity subServ : subServs) {
				String type = subServ.getSubOrder().getDefinitionSubServ().getName();
				// Sub-services without a relateId are passed over, since there is no remote id to
				// query.
				if (type.equals(subServType) && StringUtils.isNotBlank(subServ.getRelateId())) {
					JSONArray mgmServConfigInfos = getConfigFromMGM(siteId, subServ.getRelateId());
					// An empty or null reply leaves the result empty; only the first config
					// entry's keysets are read.
					if (mgmServConfigInfos != null && mgmServConfigInfos.size() > 0) {
						JSONArray mgmKeysetsInfo = mgmServConfigInfos.getJSONObject(0).getJSONArray("keysets");
						for (int i = 0; i < mgmKeysetsInfo.size(); i++) {
							JSONObject mgmKeysetInfo = mgmKeysetsInfo.getJSONObject(i);
							SubServParameterConfigDto configDto = buildShowDto(mgmKeysetInfo);
							retJsonArray.add(configDto);
						}
					}
					// The loop stops at the first match even when it yielded nothing; with no
					// match at all the answer is OK with an empty array.
					break;
				}
			}
			return RespJsonFactory.buildOK(retJsonArray);
		} catch (Exception e) {
			logger.error("子服务参数查询异常", e);
			throw new APIException("子服务参数查询异常:" + e.getMessage());
		}
	}
	
	/**
	* @Description: 修改子服务参数
	*/
	public RespJson update(String servId, String subServType, 
			List<Map<String, Object>> paramMaps) throws APIException {
		try {
			ServEntity serv = servDao.getBase(servId);
			if (serv == null) {
				logger.warn("该服务不存在");
				return RespJsonFactory.build(410, "该服务不存在");
			}
			String siteId = serv.getOrder().getArea().getSite().getId();
			List<SubServEntity> subServs = serv.getSubServs();
			for (SubServEntity subServ : subServs) {
				String type = subServ.getSubOrder().getDefinitionSubServ().getName();
				// There is no break here, so every sub-service of this type with a relateId receives
				// the same keysets. The first failed call stops the loop through the exception, and the
				// calls already made stay applied.
				if (type.equals(subServType) && StringUtils.isNotBlank(subServ.getRelateId())) {
					// If no sub-service matches, no request is sent and the answer is still OK.
					String jsonParam = buildUpdateConfigParam(paramMaps);
					updateConfigToMGM(siteId, subServ.getRelateId(), jsonParam);
				}
			}
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("子服务参数编辑异常", e);
			throw new APIException("子服务参数编辑异常:" + e.getMessage());
		}
	}
	
	private JSONArray getConfigFromMGM(String siteId, String mgmServId) throws APIException {
		String urlPattern = "/{0}/services/{1}/configs?canset=true";
		// MessageFormat fills the placeholders, so relateId abc gives
		// /v1.0/services/abc/configs?canset=true.
		String url = MessageFormat.format(urlPattern, "v1.0", mgmServId);
        RespJson httpRespJson = sendHttpGet(siteId, "interface_type_mgm", url);
        // Only status 200 counts as success, and its data is expected to be a JSON array; any
        // other status throws with the reply's message.
        if (httpRespJson.getStatus() == 200) {
        	return (JSONArray) httpRespJson.getData();
        } else {
			throw new APIException(httpRespJson.getMsg());
        }
	}
	
	private void updateConfigToMGM(String siteId, String mgmServId, String jsonParam) throws APIException {
		String urlPattern = "/{0}/services/{1}/config/update";
		String url = MessageFormat.format(urlPattern, "v1.0", mgmServId);
        RespJson httpRespJson = sendHttpPost(siteId, "interface_type_mgm", url, jsonParam);
        // Here success is exactly 201; 200 or any other status throws.
        if (httpRespJson.getStatus() != 201) {
			throw new APIException(httpRespJson.getMsg());
        }
	}
	
	private String buildUpdateConfigParam(List<Map<String, Object>> paramMaps) {
		JSONObject json = new JSONObject();
		// Example: a map with name max_conn and value 100 becomes
		// {"keysets":[{"key":"max_conn","value":"100"}]}. A value that is not a String fails the
		// cast, and the error reaches update's catch.
		JSONArray keysetJsonArr = new JSONArray(paramMaps.size());
		json.put("keysets", keysetJsonArr);
		
		for (Map<String, Object> paramMap : paramMaps) {
			JSONObject keysetJson = new JSONObject();
			keysetJson.put("key", (String) paramMap.get("name"));
			keysetJson.put("value", (String) paramMap.get("value"));
			keysetJsonArr.add(keysetJson);
		}
		return json.toJSONString();
	}
	
	private SubServParameterConfigDto buildShowDto(JSONObject mgmKeysetInfo) {
		SubServParameterConfigDto configDto = new SubServParameterConfigDto();
		// The remote fields key, value, must_restart and desc map to name, value, mustRestart and
		// description; absent fields read as null.
		configDto.setName(mgmKeysetInfo.getString("key"));
		configDto.setValue(mgmKeysetInfo.getString("value"));
		configDto.setMustRestart(mgmKeysetInfo.getBoolean("must_restart"));
		configDto.setDescription(mgmKeysetInfo.getString("desc"));
		return configDto;
	}	
}
