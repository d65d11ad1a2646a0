/*
 * Fetches per-unit metric data through sendHttpGet with the site's "interface_type_hs" interface
 * and wraps it in RespJson responses. The three public handlers map the requested metric through
 * DefinitionMetricCache. A mapped value containing '#' names several metrics, so the matching
 * getBuld* method splits it and runs one query per metric. getHistoryMetric sends a time-range GET
 * with compress, min and max flags, and getNoHistoryMetric sends a GET for the last 120 seconds.
 * getCompressHistoryMetric calls getHistoryMetric three times, for average, minimum and maximum.
 * All parameters travel in a string-keyed map, and some methods change that map in place.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.cache.DefinitionMetricCache;
import com.jalderia.upm.dao.UnitDao;
import com.jalderia.upm.entity.UnitEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorUnitService extends BaseService
{
    @Resource
    private DefinitionMetricCache definitionMetricCache;
    @Resource
    private UnitDao unitDao;
    
    /**
     * paramMap must hold "type" and "metric". For a single metric the original name stays in the
     * map and getHistoryMetric maps it again. For a combined one the mapped "a#b" string replaces
     * it in the caller's map before splitting.
     */
    public RespJson historyHandle(Map<String, Object> paramMap) throws APIException
    {
        String unitType = (String)paramMap.get("type");
        String metric = definitionMetricCache.getMetric(unitType,(String)paramMap.get("metric") );
        if(!metric.contains("#"))
        {
            return this.getHistoryMetric(paramMap);
        }
        paramMap.put("metric", metric);
        return this.getBuldHistoryMetric(paramMap);
        

    }

    public RespJson noHistoryHandle(Map<String, Object> paramMap) throws APIException
    {
        String unitType = (String)paramMap.get("type");
        String metric = definitionMetricCache.getMetric(unitType,(String)paramMap.get("metric") );
        if(!metric.contains("#"))
        {
            return this.getNoHistoryMetric(paramMap);
        }
         paramMap.put("metric", metric);
         return this.getBuldNoHistoryMetric(paramMap);
        
    }
    
    /**
     * Dispatches the same way as historyHandle, but each metric yields an object with average,
     * minimum and maximum series.
     */
    public RespJson compressHistoryHandle(Map<String, Object> paramMap) throws APIException
    {
        String unitType = (String)paramMap.get("type");
        String metric = definitionMetricCache.getMetric(unitType,(String)paramMap.get("metric") );
        if(!metric.contains("#"))
        {
            return this.getCompressHistoryMetric(paramMap);
        }
        paramMap.put("metric", metric);
        return this.getBuldCompressHistoryMetric(paramMap);
        
    }

    private RespJson getBuldHistoryMetric(Map<String, Object> paramMap) throws APIException
    {
        String metrics = (String)paramMap.get("metric");
        // Example: "cpu#mem" gives two queries, and the response object holds one key per metric,
        // named by getMetricName, with that query's data. Each query gets its own copy of
        // paramMap, so one iteration's metric override does not leak into the next.
        List<String> metricList = Arrays.asList(metrics.split("#"));
        JSONObject jSONObject = new JSONObject();
        for(String metric:metricList)
        {
           Map<String, Object> newmap= new HashMap<String, Object>(paramMap);
           newmap.put("metric", metric);
           String unitType = (String)paramMap.get("type");
           jSONObject.put(getMetricName(unitType, metric), this.getHistoryMetric(newmap).getData());
        }
        return RespJsonFactory.buildOK(jSONObject);
    }
    
    private RespJson getBuldNoHistoryMetric(Map<String, Object> paramMap) throws APIException
    {
        String metrics = (String)paramMap.get("metric");
        List<String> metricList = Arrays.asList(metrics.split("#"));
        JSONObject jSONObject = new JSONObject();
        for(String metric:metricList)
        {
           Map<String, Object> newmap= new HashMap<String, Object>(paramMap);
           newmap.put("metric", metric);
           String unitType = (String)paramMap.get("type");
           jSONObject.put(getMetricName(unitType, metric), this.getNoHistoryMetric(newmap).getData());
        }
        return RespJsonFactory.buildOK(jSONObject);
    }
    
   private RespJson getBuldCompressHistoryMetric(Map<String, Object> paramMap) throws APIException
   {
       String metrics = (String)paramMap.get("metric");
       List<String> metricList = Arrays.asList(metrics.split("#"));
       JSONObject jSONObject = new JSONObject();
       for(String metric:metricList)
       {
          Map<String, Object> newmap= new HashMap<String, Object>(paramMap);
          newmap.put("metric", metric);
          String unitType = (String)paramMap.get("type");
          jSONObject.put(getMetricName(unitType, metric), this.getCompressHistoryMetric(newmap).getData());
       }
       return RespJsonFactory.buildOK(jSONObject);
   }
   
    /**
     * Writes compress=true into the caller's map, then makes three copies of it. The plain copy
     * yields the average, and the copies with min or max set to "true" yield the minimum and
     * maximum. The keys are Chinese labels for average, minimum and maximum. Separate copies stop
     * the min flag from reaching the max query.
     */
    public RespJson getCompressHistoryMetric(Map<String, Object> paramMap) throws APIException
    {

        JSONObject jSONObject = new JSONObject();
        paramMap.put("compress", "true");
        Map<String, Object> averageParamMap= new HashMap<String, Object>(paramMap);
        jSONObject.put("平均值", this.getHistoryMetric(averageParamMap).getData());
        Map<String, Object> minParamMap= new HashMap<String, Object>(paramMap);
        minParamMap.put("min", "true");
        jSONObject.put("最小值", this.getHistoryMetric(minParamMap).getData());
        Map<String, Object> maxParamMap= new HashMap<String, Object>(paramMap);
        maxParamMap.put("max", "true");
        jSONObject.put("最大值", this.getHistoryMetric(maxParamMap).getData());
        return RespJsonFactory.buildOK(jSONObject);
    }

    /**
     * Resolves the unit's site and related id, and returns an empty array when the unit or its
     * related id is missing. start_time and end_time are passed through as strings without checks,
     * while compress, min and max default to "false" when absent.
     */
    public RespJson getHistoryMetric(Map<String, Object> paramMap) throws APIException {
        try {
            JSONArray retJsonArray = new JSONArray();
            UnitEntity unit = unitDao.get((String)paramMap.get("unitId"));
            if(unit == null || unit.getRelateId() == null){
                    return RespJsonFactory.buildOK(retJsonArray);
            }
            String siteId = unit.getSubServ().getServ().getOrder().getArea().getSite().getId();
            String unitId = unit.getRelateId();
            
            String start=(String)paramMap.get("start_time");
            String end = (String) paramMap.get("end_time");
           
            String unitType =(String)paramMap.get("type");
            String compress="false";
            if(paramMap.containsKey("compress"))
            {
                compress=(String)paramMap.get("compress");
            }
            String max="false";
            if(paramMap.containsKey("max"))
            {
                max=(String)paramMap.get("max");
            }
            String min="false";
            if(paramMap.containsKey("min"))
            {
                min=(String)paramMap.get("min");
            }
            String metric = definitionMetricCache.getMetric(unitType,(String)paramMap.get("metric") );
            // With unitId "u1", times "100" and "200" and metric "cpu", the path is
            // /v1/units/u1?start_time=100&end_time=200&metric=cpu&compress=false&min=false&max=false.
            String url = String.format("/%s/units/%s?start_time=%s&end_time=%s&metric=%s&compress=%s&min=%s&max=%s","v1", unitId, start, end,metric,compress,min,max);
            RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs", url);
            // A non-200 reply is logged and thrown, and the catch below wraps it again, so callers
            // see its message prefixed with "getHistoryMetric fail:".
            if (httpRespJson.getStatus() != 200) {
                logger.error( "get horus fail:"+httpRespJson);
                throw new APIException(httpRespJson.getMsg());
            }
            // 返回数据
            JSONObject metrics = (JSONObject) httpRespJson.getData();
            return RespJsonFactory.buildOK(this.getHistoryFromcommonType(metrics));
        } catch (Exception e) {
            logger.error("getHistoryMetric fail:", e);
            throw new APIException("getHistoryMetric fail:" + e.getMessage());
        }
    }
    
    /**
     * Unlike getHistoryMetric, it ignores any times in paramMap and asks for the 120 seconds
     * ending now, written as numbers with %d. A missing unit or related id gives an empty JSON
     * object rather than an array.
     */
    public RespJson getNoHistoryMetric(Map<String, Object> paramMap) throws APIException {
        try {
            JSONObject jSONObject = new JSONObject();
            UnitEntity unit = unitDao.get((String)paramMap.get("unitId"));
            if(unit == null || unit.getRelateId() == null){
                       return RespJsonFactory.buildOK(jSONObject);
            }
            String siteId = unit.getSubServ().getServ().getOrder().getArea().getSite().getId();
            String unitId = unit.getRelateId();
            String unitType =(String)paramMap.get("type");
            String metric = definitionMetricCache.getMetric(unitType,(String)paramMap.get("metric") );
            long end=System.currentTimeMillis()/1000;
            long start=end-120;
            String url = String.format("/%s/units/%s?start_time=%d&end_time=%d&metric=%s","v1", unitId, start, end,metric);
            RespJson httpRespJson = sendHttpGet(siteId, "interface_type_hs", url);
            if (httpRespJson.getStatus() != 200) {
                logger.error( "get horus fail:"+httpRespJson);
                throw new APIException(httpRespJson.getMsg());
            }
            // 返回数据
            JSONObject metrics = (JSONObject) httpRespJson.getData();
            return RespJsonFactory.buildOK(this.getNoHistoryFromcommonType(metrics));
        }
         catch (Exception e) {
             logger.error("getNoHistoryMetric fail:", e);
            throw new APIException("getNoHistoryMetric fail:" + e.getMessage());
        }
    }

}
