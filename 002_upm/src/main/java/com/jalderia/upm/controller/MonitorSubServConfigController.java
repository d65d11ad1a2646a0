/*
 * Serves HTTP endpoints under /v1.0/monitor/subserv that read sub-service metrics and switch
 * metric classes, events and event levels on or off for a list of sub-services. Each handler takes
 * its inputs from the path, query or JSON body and passes them to one of three injected services.
 * It returns that service's RespJson, and the config handlers also copy its status onto the
 * servlet response. Write handlers choose between the container config service and the sub-service
 * config service. For metric classes the choice comes from isContainerMetricClass. For events it
 * comes from the type that getMetricType reports for the first sub-service in the list. Any
 * exception becomes a 500 status with a RespJson carrying the exception message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.MonitorContainerConfigService;
import com.jalderia.upm.service.MonitorSubServConfigService;
import com.jalderia.upm.service.MonitorSubServService;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * 子服务监控配置
 * *
 */
@Controller
@RequestMapping(value="/v1.0/monitor/subserv")
public class MonitorSubServConfigController {
	/**
	 * Answers whether a metric class or metric belongs to the container side, and handles the
	 * container branch of every write endpoint.
	 */
	@Resource
	private MonitorContainerConfigService monitorContainerConfigService;
	/**
	 * Handles the non-container branch of the write endpoints and both config listing endpoints.
	 */
	@Resource
	private MonitorSubServConfigService monitorSubServConfigService;
	/**
	 * Serves the two metric read endpoints.
	 */
	@Resource
	private MonitorSubServService monitorSubServService;

	

	/**
	 * Reads metrics for a whole service, passing the required type query parameter through
	 * unchanged. The service's status is not copied onto the response here, so only an exception
	 * changes the HTTP status.
	 */
	@RequestMapping(value = "serv/{serv_id}/{metric}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listMetricsByServId(@PathVariable("serv_id") String servId,@PathVariable("metric") String metric,@RequestParam("type") String type, 
									@RequestParam Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			respJson=monitorSubServService.listMetricsByServId(servId,metric,type);
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}


	/**
	 * Queries a fixed window of the last 120 seconds, counted in Unix seconds, ending at the
	 * moment of the request. No query parameter changes that window.
	 */
	@RequestMapping(value = "{subserv_id}/{metric}", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getMetric(@PathVariable("subserv_id") String subservId,@PathVariable("metric") String metric,
									@RequestParam Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//查询最近120秒的数据
			long end=System.currentTimeMillis()/1000;
			// For example, with end = 5000 the service receives the range 4880 to 5000.
			long start=end-120;
			respJson=monitorSubServService.listMetricsBySubServIdWithTime(subservId,metric,start,end);
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}


	/**
	 * Lists the metric-class settings of one sub-service. The service's status becomes the HTTP
	 * status, so a non-200 RespJson also gives a non-200 reply.
	 */
	@RequestMapping(value = "config/{subserv_id}/metricclass-infos", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listMetricClass(@PathVariable("subserv_id") String subservId,HttpServletResponse response){
		RespJson respJson = null;
		try{
			respJson=monitorSubServConfigService.listMetricClass(subservId);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Same pattern as listMetricClass, but for the event settings of one sub-service.
	 */
	@RequestMapping(value = "config/{subserv_id}/event-infos", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listEvent(@PathVariable("subserv_id") String subservId,HttpServletResponse response){
		RespJson respJson = null;
		try{
			respJson=monitorSubServConfigService.listEvent(subservId);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Expects a JSON body with metric_class and a subServs array. The cast relies on the JSON
	 * binder turning arrays into ArrayList. A missing subServs key throws a NullPointerException
	 * inside the try and is reported as 500.
	 */
	@RequestMapping(value = "config/metricclass/enable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson enableMetricClass(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String metricClass=(String)paramMap.get("metric_class");
			ArrayList<String> subservIds=(ArrayList<String>)paramMap.get("subServs");
			// An empty list returns a plain OK before any service is called, and the servlet
			// status is not set on this path.
			if (subservIds.isEmpty()){
				return RespJsonFactory.buildOK();
			}
			//判断metricclass属于主机还是服务
			if (monitorContainerConfigService.isContainerMetricClass(metricClass)){
				respJson=monitorContainerConfigService.enableMetricClassBySubServ(subservIds,metricClass);
			}else{
				respJson=monitorSubServConfigService.enableMetricClassBySubServ(subservIds,metricClass);
			}
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Mirror of enableMetricClass that calls the disable methods of the same two services. It uses
	 * the same body keys and the same empty-list shortcut.
	 */
	@RequestMapping(value = "config/metricclass/disable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson diableeMetricClass(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String metricClass=(String)paramMap.get("metric_class");
			ArrayList<String> subservIds=(ArrayList<String>)paramMap.get("subServs");

			if (subservIds.isEmpty()){
				return RespJsonFactory.buildOK();
			}
			//判断metricclass属于主机还是服务
			if (monitorContainerConfigService.isContainerMetricClass(metricClass)){
				respJson=monitorContainerConfigService.disableMetricClassBySubServ(subservIds,metricClass);
			}else{
				respJson=monitorSubServConfigService.disableMetricClassBySubServ(subservIds,metricClass);
			}
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Reads metric and subServs from the body. The metric's type is looked up only for the first
	 * sub-service, and the whole list is routed by that one type.
	 */
	@RequestMapping(value = "config/event/disable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson disableEvent(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String metric=(String)paramMap.get("metric");
			ArrayList<String> subservIds=(ArrayList<String>)paramMap.get("subServs");

			if (subservIds.isEmpty()){
				return RespJsonFactory.buildOK();
			}
			//从第一个子服务中获取type
			String type=monitorContainerConfigService.getMetricType(subservIds.get(0),metric);
			// A null type means no type was found for the metric on the first sub-service. The
			// handler returns a RespJson with 410 and leaves the servlet status unset on this
			// path.
			if (type==null){
				return RespJsonFactory.build(410, "未找metric的类型");
			}else if (type.equals("container")){
				respJson=monitorContainerConfigService.disableEventBySubServ(subservIds,metric);
			}else{
				respJson=monitorSubServConfigService.disableEventBySubServ(subservIds,metric,type);
			}
			
			
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Same lookup and routing as disableEvent, but calling the enable methods.
	 */
	@RequestMapping(value = "config/event/enable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson enableEvent(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String metric=(String)paramMap.get("metric");
			ArrayList<String> subservIds=(ArrayList<String>)paramMap.get("subServs");
			
			//添加容错机制，子服务列表为空，不做处理
			if(subservIds.isEmpty()){
				return RespJsonFactory.buildOK();
			}
			//从第一个子服务中获取type
			String type=monitorContainerConfigService.getMetricType(subservIds.get(0),metric);
			if (type==null){
				return RespJsonFactory.build(410, "未找metric的类型");
			}else if (type.equals("container")){
				 respJson=monitorContainerConfigService.enableEventBySubServ(subservIds,metric);
			}else{
				respJson=monitorSubServConfigService.enableEventBySubServ(subservIds,metric,type);
			}
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Also reads level, after the empty-list check, and passes it to whichever service the first
	 * sub-service's metric type selects.
	 */
	@RequestMapping(value = "config/event/level/enable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson enbleEventLevel(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String metric=(String)paramMap.get("metric");
			ArrayList<String> subservIds=(ArrayList<String>)paramMap.get("subServs");
			//添加容错机制，子服务列表为空，不做处理
			if(subservIds.isEmpty()){
				return RespJsonFactory.buildOK();
			}
			String level=(String)paramMap.get("level");
			
			String type=monitorContainerConfigService.getMetricType(subservIds.get(0),metric);
			if (type==null){
				return RespJsonFactory.build(410, "未找metric的类型");
			}else if (type.equals("container")){
				respJson=monitorContainerConfigService.enableEventLevelBySubServ(subservIds,metric,level);
			}else{
				respJson=monitorSubServConfigService.enableEventLevelBySubServ(subservIds,metric, level, type);
			}
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Mirror of enbleEventLevel that calls the disable methods, with the same body keys and
	 * routing.
	 */
	@RequestMapping(value = "config/event/level/disable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson disableEventLevel(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String metric=(String)paramMap.get("metric");
			ArrayList<String> subservIds=(ArrayList<String>)paramMap.get("subServs");
			//添加容错机制，子服务列表为空，不做处理
			if(subservIds.isEmpty()){
				return RespJsonFactory.buildOK();
			}
			String level=(String)paramMap.get("level");
			String type=monitorContainerConfigService.getMetricType(subservIds.get(0),metric);

			if (type==null){
				return RespJsonFactory.build(410, "未找metric的类型");
			}else if (type.equals("container")){
				respJson=monitorContainerConfigService.disableEventLevelBySubServ(subservIds,metric, level);
			}else{
				respJson=monitorSubServConfigService.disableEventLevelBySubServ(subservIds,metric, level,type);
			}
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	/**
	 * Reads level, start and end as strings and passes them through unchanged. A value sent as
	 * another JSON type, such as a number, fails the String cast and is reported as 500.
	 */
	@RequestMapping(value = "config/event/level/update", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateEventLevel(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String metric=(String)paramMap.get("metric");
			ArrayList<String> subservIds=(ArrayList<String>)paramMap.get("subServs");
			//添加容错机制，子服务列表为空，不做处理
			if(subservIds.isEmpty()){
				return RespJsonFactory.buildOK();
			}
			String level=(String)paramMap.get("level");
			String start=(String)paramMap.get("start");
			String end=(String)paramMap.get("end");
			String type=monitorContainerConfigService.getMetricType(subservIds.get(0),metric);

			if (type==null){
				return RespJsonFactory.build(410, "未找metric的类型");
			}else if (type.equals("container")){
				respJson=monitorContainerConfigService.updateEventLevelBySubServ(subservIds,metric,level,start,end);
			}else{
				respJson=monitorSubServConfigService.updateEventLevelBySubServ(subservIds,metric,level,start,end,type);
			}
			
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}


}
