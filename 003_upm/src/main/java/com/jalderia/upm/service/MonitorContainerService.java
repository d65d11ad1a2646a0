/*
 * Serves container metric queries for a unit by building GET requests to the unit's site and
 * wrapping the returned data in RespJson. Each public handler first resolves the requested metric
 * through DefinitionMetricCache. When the resolved value holds several metrics joined by "#", the
 * handler sends one request per metric and merges the results into one JSON object.
 * getHistoryMetric and getNoHistoryMetric do the actual lookups: they find the unit, take the site
 * id and container name from it, and format the query URL. getCompressHistoryMetric combines three
 * getHistoryMetric calls.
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
public class MonitorContainerService extends BaseService {
	@Resource
	private DefinitionMetricCache definitionMetricCache;
	@Resource
	private UnitDao unitDao;
	
	/**
	 * The resolved metric is checked for "#", which marks several metrics fetched together. A null
	 * from the cache fails here with an APIException.
	 */
	public RespJson historyHandle(Map<String,Object> paramMap) throws APIException{
		String metric=this.definitionMetricCache.getMetric("container", (String)paramMap.get("metric"));
		if(metric==null){
			throw new APIException("definitionMetricCache don't get the metric.(should not happen)");
		}
		//如果有#号，说明要获取多个值
		if(!metric.contains("#")){
			return getHistoryMetric(paramMap);
		}else{
			paramMap.put("metric", metric);
			return getBuldHistoryMetric(paramMap);
		}
	}
	
	/**
	 * Same dispatch as historyHandle, but for the latest value, which getNoHistoryMetric reads
	 * from a two-minute window ending now.
	 */
	public RespJson noHistoryHandle(Map<String,Object> paramMap) throws APIException{
		String metric=this.definitionMetricCache.getMetric("container", (String)paramMap.get("metric"));
		if(metric==null){
			throw new APIException("definitionMetricCache don't get the metric.(should not happen)");
		}
		// The branch tests "#", the same separator the bulk path splits on.
		if(!metric.contains("#")){
			return getNoHistoryMetric(paramMap);
		}else{
			paramMap.put("metric", metric);
			return getBuldNoHistoryMetric(paramMap);
		}
	}
	
	public RespJson compressHistoryHandle(Map<String,Object> paramMap) throws APIException{
		String metric=this.definitionMetricCache.getMetric("container", (String)paramMap.get("metric"));
		if(metric==null){
			throw new APIException("definitionMetricCache don't get the metric.(should not happen)");
		}
		//如果有#号，说明要获取多个值
		if(!metric.contains("#")){
			return getCompressHistoryMetric(paramMap);
		}else{
			paramMap.put("metric", metric);
			return getBuldCompressHistoryMetric(paramMap);
		}
	}
	
	/**
	 * Walks from the unit through its sub-service and sub-order to the definition sub-service
	 * name, or returns null when no unit has this id.
	 */
	public String getUnitType(String unitId){
		UnitEntity unit=unitDao.get(unitId);
		if(unit==null){
			return null;
		}else{
			return unit.getSubServ().getSubOrder().getDefinitionSubServ().getName();
		}
	}
	
	/**
	 * Each piece is put back as the raw metric and resolved through the cache again inside
	 * getHistoryMetric, so every piece must itself be a key the cache resolves. A copy of paramMap
	 * per piece keeps unitId and times while only metric differs, and results are keyed by the
	 * piece itself, so "a#b" gives {"a": dataA, "b": dataB}.
	 */
	private RespJson getBuldHistoryMetric(Map<String,Object> paramMap) throws APIException{
		String metrics=(String)paramMap.get("metric");
		List<String> metricList=Arrays.asList(metrics.split("#"));
		JSONObject jSONObject= new JSONObject();
		for(String metric:metricList){
			Map<String,Object> newmap=new HashMap(paramMap);
			newmap.put("metric", metric);
			jSONObject.put(metric,getHistoryMetric(newmap).getData());
		}
		return RespJsonFactory.buildOK(jSONObject);
	}
	
	private RespJson getBuldNoHistoryMetric(Map<String,Object> paramMap) throws APIException{
		String metrics=(String)paramMap.get("metric");
		List<String> metricList=Arrays.asList(metrics.split("#"));
		JSONObject jSONObject= new JSONObject();
		for(String metric:metricList){
			Map<String,Object> newmap=new HashMap(paramMap);
			newmap.put("metric", metric.trim());
			// Unlike getBuldHistoryMetric, results here are keyed by the name getMetricName
			// returns.
			jSONObject.put(this.getMetricName("container", metric),getNoHistoryMetric(newmap).getData());
		}
		return RespJsonFactory.buildOK(jSONObject);
	}
	
	private RespJson getBuldCompressHistoryMetric(Map<String,Object> paramMap) throws APIException{
		String metrics=(String)paramMap.get("metric");
		List<String> metricList=Arrays.asList(metrics.split("#"));
		JSONObject jSONObject= new JSONObject();
		for(String metric:metricList){
			Map<String,Object> newmap=new HashMap(paramMap);
			newmap.put("metric", metric);
			jSONObject.put(this.getMetricName("container", metric),getCompressHistoryMetric(newmap).getData());
		}
		return RespJsonFactory.buildOK(jSONObject);
	}
	
	/**
	 * Issues three history requests with compress set to "true": a plain one, one with min and one
	 * with max, stored under the Chinese labels for average, minimum and maximum. compress is
	 * written into the caller's map before the copies are taken, so all three inherit it, while
	 * min and max go only into their own copies. If any request fails, the exception propagates
	 * and no partial object is returned.
	 */
	public RespJson getCompressHistoryMetric(Map<String,Object> paramMap) throws APIException{
		JSONObject jSONObject= new JSONObject();
		paramMap.put("compress", "true");
		Map<String,Object> averageParamMap=new HashMap(paramMap);
		jSONObject.put("平均值", getHistoryMetric(averageParamMap).getData());
		
		Map<String,Object> minParamMap=new HashMap(paramMap);
		minParamMap.put("min", "true");
		jSONObject.put("最小值", getHistoryMetric(minParamMap).getData());
		
		Map<String,Object> maxParamMap=new HashMap(paramMap);
		maxParamMap.put("max", "true");
		jSONObject.put("最大值", getHistoryMetric(maxParamMap).getData());		
		return RespJsonFactory.buildOK(jSONObject);
	}
	
	/**
	 * A missing unit or one without a relate name gives an empty array, not an error. Otherwise
	 * the site id from the unit's order chain picks the site, and the relate name is the container
	 * id. Everything thrown inside, including the APIException for a non-200 reply, is caught and
	 * rethrown as one APIException prefixed "getHistoryMetric fail:".
	 */
	public RespJson getHistoryMetric(Map<String,Object> paramMap) throws APIException{
		try{
			JSONArray retJsonArray=new JSONArray();
			UnitEntity unit=unitDao.get((String)paramMap.get("unitId"));
			if(unit==null || unit.getRelateName()==null){
				return RespJsonFactory.buildOK(retJsonArray);
			}
			
			String siteId=unit.getSubServ().getServ().getOrder().getArea().getSite().getId();
			String containerId=unit.getRelateName();	
			String start=(String)paramMap.get("start_time");
			String end=(String)paramMap.get("end_time");
			String metric=this.definitionMetricCache.getMetric("container", (String)paramMap.get("metric"));
			String compress="false";
			// Each flag defaults to "false", so the URL always carries all three.
			if(paramMap.containsKey("compress")){
				compress=(String)paramMap.get("compress");
			}
			String max="false";
			if(paramMap.containsKey("max")){
				max=(String)paramMap.get("max");
			}
			String min="false";
			if(paramMap.containsKey("min")){
				min=(String)paramMap.get("min");
			}
			String urlFormat="/%s/containers/%s?start_time=%s&end_time=%s&metric=%s&compress=%s&min=%s&max=%s";
			// Example: container c1, start 100, end 200, metric m and no flags gives
			// /v1/containers/c1?start_time=100&end_time=200&metric=m&compress=false&min=false&max=false.
			String url=String.format(urlFormat, "v1", containerId,start,end,metric,compress,min,max);
			RespJson httpRespJson=sendHttpGet(siteId, "interface_type_hs", url);
			if(httpRespJson.getStatus()!=200){
				logger.error("get horus fail:"+httpRespJson);
				throw new APIException(httpRespJson.getMsg());
			}
			
			JSONObject metrics=(JSONObject)httpRespJson.getData();
			return RespJsonFactory.buildOK(getHistoryFromcommonType(metrics));		
			}catch(Exception e){
				logger.error("getHistoryMetric fail:",e);
				throw new APIException("getHistoryMetric fail:"+e.getMessage());
			}
	}
	
	/**
	 * Ignores any start_time or end_time in paramMap and queries a fixed window ending now. An
	 * unknown unit yields an empty JSON object, and failures are wrapped as in getHistoryMetric.
	 */
	public RespJson getNoHistoryMetric(Map<String,Object> paramMap) throws APIException{
		try{
			JSONObject jSONObject= new JSONObject();
			UnitEntity unit=unitDao.get((String)paramMap.get("unitId"));
			if(unit==null || unit.getRelateName()==null){
				return RespJsonFactory.buildOK(jSONObject);
			}
			
			String siteId=unit.getSubServ().getServ().getOrder().getArea().getSite().getId();
			String containerId=unit.getRelateName();	
			String metric=this.definitionMetricCache.getMetric("container", (String)paramMap.get("metric"));
			// Times are Unix seconds and the window is 120 seconds, e.g. end 1000000 gives start
			// 999880.
			long end=System.currentTimeMillis()/1000;
			long start=end-120;
			String urlFormat="/%s/containers/%s?start_time=%d&end_time=%d&metric=%s";
			String url=String.format(urlFormat, "v1", containerId,start,end,metric);
			RespJson httpRespJson=sendHttpGet(siteId, "interface_type_hs", url);
			if(httpRespJson.getStatus()!=200){
				logger.error("get horus fail:"+httpRespJson);
				throw new APIException(httpRespJson.getMsg());
			}


			JSONObject  metrics=(JSONObject)httpRespJson.getData();
			return RespJsonFactory.buildOK(getNoHistoryFromcommonType(metrics));		
		}catch(Exception e){
			logger.error("getNoHistoryMetric fail:",e);
			throw new APIException("getNoHistoryMetric fail:"+e.getMessage());
		}
	}
}
