/*
 * Answers metric queries for a computing unit, routing each request by where the metric is
 * defined. Both handlers add unitId and metric to the query map and then check
 * DefinitionMetricCache. A metric defined for "container" goes to MonitorContainerService.
 * Otherwise the unit's type is fetched and stored as "type", and a metric defined for that type
 * goes to MonitorUnitService. A metric found under neither gives 400 naming unitType:metric, and
 * any exception gives 500 with its message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.cache.DefinitionMetricCache;
import com.jalderia.upm.dao.DefinitionMetricDao;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.MonitorContainerService;
import com.jalderia.upm.service.MonitorUnitService;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * 监控请求接口
 * - 参数：计算单元id，一段时间范围
 */

@Controller
@RequestMapping(value="/v1.0/monitor/unit")
public class MonitorUnitController {
    @Resource
    private MonitorContainerService monitorContainerService;
    @Resource
    private MonitorUnitService monitorUnitService;
    @Resource
	private DefinitionMetricDao definitionMetricDao;
	/**
	 * Checked before any service call to decide which service owns the requested metric.
	 */
	@Resource
	private DefinitionMetricCache definitionMetricCache;
    
    
     /**
     * 单元查询 需要metric字段
     * 1. 判断metric属于container还是单元类型
     * 2. 判断是否是查询历史数据
     * @param unitId
     */
    @RequestMapping(value = "{unit_id}/{metric}", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getMetric(@PathVariable("unit_id") String unitId,@PathVariable("metric") String metric,@RequestParam Map<String,Object>
                                                                  paramMap,
                                                                  HttpServletResponse response){
        // The path values go into the same map the services receive, so a query parameter named
        // unitId or metric is overwritten by the path value.
        paramMap.put("unitId", unitId);
        paramMap.put("metric", metric);
        try{
            //先判定是否是container主机metric
            if (definitionMetricCache.isExist("container", metric)){
            	// History is requested only when both start_time and end_time are present. With
            	// one or neither, the current-data handler runs.
            	if (paramMap.containsKey("start_time") && paramMap.containsKey("end_time")) {
            		return monitorContainerService.historyHandle(paramMap);
            	}else{
            		return monitorContainerService.noHistoryHandle(paramMap);
            	}
            	
            }else{
            	// Reached only for non-container metrics. The unit type found here is both the key
            	// for the second cache check and the type value the unit service reads.
            	String unitType = monitorContainerService.getUnitType(unitId);
            	paramMap.put("type", unitType);
            	if(definitionMetricCache.isExist(unitType, metric)){
            		if (paramMap.containsKey("start_time") && paramMap.containsKey("end_time")) {
            			return monitorUnitService.historyHandle(paramMap);
                    }else{
                    	return monitorUnitService.noHistoryHandle(paramMap);
            		}
            	}else{
                	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                	return RespJsonFactory.build(HttpServletResponse.SC_BAD_REQUEST, unitType + ":" + metric + "(unitType:metric):don't find the relate metric");
					
                }
                
            }           
        }catch (Exception e){
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * 可查主机，也可以服务，通过metric字段进行判断
     * @param unitId
     * @param metric
     * @param paramMap
     * @param response
     */
    @RequestMapping(value = "compress/{unit_id}/{metric}", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getCompressMetric(@PathVariable("unit_id") String unitId,@PathVariable("metric") String metric,@RequestParam Map<String,Object>
            paramMap,
                                               HttpServletResponse response){
        paramMap.put("unitId", unitId);
        paramMap.put("metric", metric);
        try {
        	//先判定是否是container主机metric
            if (definitionMetricCache.isExist("container", metric)){
            	// Compressed queries have no history/current split. Container metrics go to
            	// compressHistoryHandle whether or not start_time and end_time are present.
            	return monitorContainerService.compressHistoryHandle(paramMap);
            }else{
                String unitType = monitorContainerService.getUnitType(unitId);
                paramMap.put("type", unitType);
                
                // Unit metrics are also sent to compressHistoryHandle directly; an undefined
                // metric gets the same 400 reply as in getMetric.
                if(definitionMetricCache.isExist(unitType, metric)){
                	return monitorUnitService.compressHistoryHandle(paramMap);
                }else{
                	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return RespJsonFactory.build(HttpServletResponse.SC_BAD_REQUEST, unitType + ":" + metric + "(unitType:metric):don't find the relate metric");
				}
                
            }

        }  catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return RespJsonFactory.build(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
