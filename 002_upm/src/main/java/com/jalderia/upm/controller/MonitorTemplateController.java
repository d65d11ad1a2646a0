/*
 * Serves site-level monitoring template settings under /v1.0/monitor/template. It turns events and
 * event levels on or off, updates an event's level and start/end values, reads and sets the clean
 * intervals for metrics and events, and sets a metric class's interval time. It also lists the
 * event and metric-class templates. Every handler reads the site id and any other values from the
 * query string or JSON body, passes them to the single TemplateConfigService, and returns its
 * RespJson. Most handlers copy the service's status onto the HTTP response; the two listing
 * handlers do so only when it is not 200. An exception yields 500 with the exception message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.TemplateConfigService;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * 监控模板配置
 * *
 */
@Controller
@RequestMapping(value="/v1.0/monitor/template")
public class MonitorTemplateController {
	@Resource
	private TemplateConfigService templateConfigService;
	

	/**
	 * The body needs site and metric. A missing key is read as null by Map.get and is passed to
	 * the service as null rather than rejected here.
	 */
	@RequestMapping(value = "/event/enable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson enableEvent(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			String metric=(String)paramMap.get("metric");
			respJson=templateConfigService.enableEvent(siteId,metric);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Counterpart of enableEvent, calling disableEvent with the same two body values.
	 */
	@RequestMapping(value = "/event/disable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson disableEvent(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			String metric=(String)paramMap.get("metric");
			respJson=templateConfigService.disableEvent(siteId, metric);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}


	/**
	 * Reads site, metric and level from the body and forwards them to the service's
	 * enbleEventLevel.
	 */
	@RequestMapping(value = "/event/level/enable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson enableEventLevel(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			String metric=(String)paramMap.get("metric");
			String level=(String)paramMap.get("level");
			respJson=templateConfigService.enbleEventLevel(siteId,metric,level);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Counterpart of enableEventLevel with the same three body values.
	 */
	@RequestMapping(value = "/event/level/disable", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson disableEventLevel(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			String metric=(String)paramMap.get("metric");
			String level=(String)paramMap.get("level");
			respJson=templateConfigService.disableEventLevel(siteId,metric,level);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
	/**
	 * start and end are cast to String, so the client must send them as JSON strings. A numeric
	 * value fails the cast and returns 500.
	 */
	@RequestMapping(value = "/event/update", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateEvent(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			String metric=(String)paramMap.get("metric");
			String level=(String)paramMap.get("level");
			String start=(String)paramMap.get("start");
			String end=(String)paramMap.get("end");
			respJson=templateConfigService.updateEvent(siteId,metric,level,start,end);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * The GET variant takes site from the query string, where Spring binds each parameter value as
	 * a String.
	 */
	@RequestMapping(value = "/metric/clean/intervaltime", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getMetricCleanDay(@RequestParam Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			respJson=templateConfigService.getMetricCleanDay(siteId);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/metric/clean/intervaltime", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateMetricCleanDay(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			// interval_day must be a JSON integer. A string or a decimal such as 7.5 fails the
			// Integer cast, and a missing key makes unboxing throw. Both cases end as 500.
			int day=(Integer)paramMap.get("interval_day");
			respJson=templateConfigService.updateMetricCleanDay(siteId, day);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * Same pattern as getMetricCleanDay, but reading the event clean interval.
	 */
	@RequestMapping(value = "/event/clean/intervaltime", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getEventCleanDay(@RequestParam Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			respJson=templateConfigService.getEventCleanDay(siteId);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/event/clean/intervaltime", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateEventCleanDay(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			// Same Integer rule as the metric clean interval: a non-integer or missing
			// interval_day ends as 500.
			int day=(Integer)paramMap.get("interval_day");
			respJson=templateConfigService.updateEventCleanDay(siteId, day);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}


	@RequestMapping(value = "/metric_class/intervaltime", method = RequestMethod.PUT)
	@ResponseBody
	public RespJson updateMetricClassIntervalTime(@RequestBody Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			String metricClass=(String)paramMap.get("metric_class");
			// interval_time follows the same Integer rule, so it must be present and a whole
			// number in the JSON body.
			int time=(Integer)paramMap.get("interval_time");
			respJson=templateConfigService.updateMetricClassIntervalTime(siteId,metricClass,time);
			response.setStatus(respJson.getStatus());
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/event/infos", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listEventTempalte(@RequestParam Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			respJson=templateConfigService.getEventTemplate(siteId);
			// A 200 from the service leaves the servlet status at its default of 200; only other
			// statuses are copied onto the response.
			if (respJson.getStatus()!=200){
				response.setStatus(respJson.getStatus());
			}
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}


	@RequestMapping(value = "/metrics_class/infos", method = RequestMethod.GET)
	@ResponseBody
	public RespJson listMetricClassTempalte(@RequestParam Map<String,Object> paramMap,HttpServletResponse response){
		RespJson respJson = null;
		try{
			//1. 获取paramerer参数
			String siteId=(String)paramMap.get("site");
			respJson=templateConfigService.getMetricClassTemplate(siteId);
			// Same conditional status copy as listEventTempalte, applied to the metric-class
			// template.
			if (respJson.getStatus()!=200){
				response.setStatus(respJson.getStatus());
			}
		}catch(Exception e){
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}
}
