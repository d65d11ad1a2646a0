/*
 * Returns the operation log for display as a JSON array, one object per row that the DAO returns
 * for the given filter map. In each object the stored action and model codes are replaced by their
 * names from the "operate_action" and "operate_model" dictionaries, and a code with no dictionary
 * entry is shown as it is.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.cache.DictTypeCache;
import com.jalderia.upm.dao.OperateLogDao;
import com.jalderia.upm.entity.DictEntity;
import com.jalderia.upm.entity.OperateLogEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class OperateLogService extends BaseService {
    
    @Resource
    private OperateLogDao operateLogDao;
    
    @Resource
    private DictTypeCache dictTypeCache;
    
    /**
     * Unlike the other services, this method has no catch, so DAO exceptions pass through
     * unchanged.
     */
    public RespJson list(Map<String, Object> paramMap) throws APIException {
        JSONArray ret = new JSONArray();

        List<OperateLogEntity> logs = this.operateLogDao.list(paramMap);
        // An empty result returns an empty array, which is the same output the loop would give.
        if (logs.size() == 0) {
            return RespJsonFactory.buildOK(ret);
        }

        for (OperateLogEntity log : logs) {
            ret.add(this.getShowObjFromEntity(log));
        }
        
        return RespJsonFactory.buildOK(ret);
    }
    
    /**
     * Maps one log row to the keys user, create_time, obj_name, action and model.
     */
    private JSONObject getShowObjFromEntity(OperateLogEntity operateLogEntity) {
        JSONObject object = new JSONObject();
        String actionName = operateLogEntity.getAction();
        String modelName = operateLogEntity.getModelName();
        object.put("user", operateLogEntity.getCreateUserLoginName());
        object.put("create_time", DateUtils.dateTimeToString(operateLogEntity.getCreateDateTime()));
        object.put("obj_name", operateLogEntity.getObjName());
        
        // Starts from the raw code and overwrites it only when the dictionary has an entry, so
        // unknown codes still show as they are.
        DictEntity actionEntity = this.dictTypeCache.getDictFromCache("operate_action", operateLogEntity.getAction());
        if (actionEntity != null) {
            actionName = actionEntity.getName();
        }
        
        DictEntity modelEntity = this.dictTypeCache.getDictFromCache("operate_model", operateLogEntity.getModelName());
        if (modelEntity != null) {
            modelName = modelEntity.getName();
        }
        
        object.put("action", actionName);
        object.put("model", modelName);
        
        return object;
    }
}
