/*
 * Serves the REST endpoints under /v1.0/monitor/hosts for production-area host monitoring: host
 * lists and details, metric history, alarm thresholds, batch configuration changes and an Excel
 * report download. Each JSON endpoint wraps one service call in try/catch and turns any exception
 * into a RespJson with status 500, setting the same HTTP status. The threshold and configuration
 * endpoints also copy the result's status onto the HTTP response. Configuration endpoints share
 * one flow: read fields and a "hosts" list from the JSON body, return OK at once when the list is
 * empty, resolve the site from the first host, call the config service, then write an operator
 * log. Metric endpoints first check the metric name against DefinitionMetricCache.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.cache.DefinitionMetricCache;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.DictService;
import com.jalderia.upm.service.MonitorHostConfigService;
import com.jalderia.upm.service.MonitorHostService;
import com.jalderia.upm.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

/**
 * 生产区监控-主机
 *
 */
@SuppressWarnings("unchecked")
@Controller
@RequestMapping("/v1.0/monitor/hosts")
public class MonitorHostController {
	
	/**
	 * Backs the read-side endpoints: host lists, details, metric history, thresholds and the
	 * report workbook.
	 */
	@Resource
	private MonitorHostService monitorHostService;
	@Resource
	private DictService dictService;
	/**
	 * Consulted with category "host" to reject unknown metric names before any history query
	 * reaches the service.
	 */
	@Resource
	private DefinitionMetricCache definitionMetricCache;
	/**
	 * Handles every configuration endpoint: site lookup from a host id, enable/disable and
	 * interval changes, and the operator logs written after each change.
	 */
	@Resource
	private MonitorHostConfigService monitorHostConfigService;

	
	/**
	 * 获取生产区监控列表
	 * @param paramMap
	 * @param response
	 * @return
	 */
    @RequestMapping(method = RequestMethod.GET)
	@ResponseBody
    public RespJson listHost(@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
    	
    	RespJson respJson = null;
    	try{
    		String site = null;
    		// site stays null when the query string has no site parameter, and that null is passed
    		// to list unchanged.
    		if (paramMap.containsKey("site")) {
    			site = (String) paramMap.get("site");
			}
    		respJson = monitorHostService.list(site);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}
    
    /**
     * 获取某台主机的实时监控信息
     * @param hostId
     * @param response
     * @return
     */
    @RequestMapping(value = "/{host_id}", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getHostDetail(@PathVariable("host_id") String hostId, HttpServletResponse response){
    	RespJson respJson = null;
    	try{
    		// The service takes a map, so the path variable is wrapped under the key "hostId".
    		Map<String, Object> paramMap = new HashMap<String, Object>();
    		paramMap.put("hostId", hostId);
    		respJson = monitorHostService.getHostDetail(paramMap);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
    }
    
    
    /**
     * 获取某一项指标历史监控信息
     */
    @RequestMapping(value = "{host_id}/{metric}", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getHostMetric(@PathVariable("host_id") String hostId,
    		@PathVariable("metric") String metric,
    		@RequestParam Map<String, Object> paramMap, HttpServletResponse response){
    	
    	RespJson respJson = null;
    	// Unknown metrics stop here with 400 and no service call; for metric "foo" the message is
    	// "host:foo:don't the find the related metric".
    	if (!this.definitionMetricCache.isExist("host", metric)) {
			response.setStatus(400);
			return RespJsonFactory.build(400, new StringBuilder().append("host:")
					.append(metric).append(":don't the find the related metric").toString());
		}
    	
    	try{
    		// The path variables go into the same map as the query parameters, overwriting any
    		// query parameters named hostId or metric.
    		paramMap.put("hostId", hostId);
    		paramMap.put("metric", metric);
    		// Both start_time and end_time must be present to take the history path; a request
    		// with only one of them falls through to noHistoryHandle.
    		if(paramMap.containsKey("start_time") && paramMap.containsKey("end_time")) {
    			respJson = monitorHostService.historyHandle(paramMap);
    		}else{
    			respJson = monitorHostService.noHistoryHandle(paramMap);
    		}
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
    }
    
    /**
     * 压缩历史
     */
    @RequestMapping(value = "compress/{host_id}/{metric}", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getcompressHostMetric(@PathVariable("host_id") String hostId,
    		@PathVariable("metric") String metric,
    		@RequestParam Map<String, Object> paramMap, HttpServletResponse response){
    	
    	RespJson respJson = null;
    	// Same metric guard as getHostMetric, with the same 400 response.
    	if (!this.definitionMetricCache.isExist("host", metric)) {
			response.setStatus(400);
			return RespJsonFactory.build(400, new StringBuilder().append("host:")
					.append(metric).append(":don't the find the related metric").toString());
		}
    	
    	try{
    		paramMap.put("hostId", hostId);
    		paramMap.put("metric", metric);
   			// No branching on time parameters here; any start_time or end_time is passed to the
   			// service inside paramMap as sent.
   			respJson = monitorHostService.compressHistoryHandle(paramMap);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
    }
    
    
    /**
     * 获取阈值接口
     * @param response
     * @return
     */
    @RequestMapping(value = "threshold", method = RequestMethod.GET)
    @ResponseBody
    public RespJson getThreshold(HttpServletResponse response){
    	RespJson respJson = null;
    	try{
    		respJson = monitorHostService.getThreshold();
    		// Copies the service-chosen status onto the HTTP response; a null result would throw
    		// here and be reported as 500.
    		response.setStatus(respJson.getStatus());
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
    }

    /**
     * 修改阈值接口
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "threshold", method = RequestMethod.PUT)
    @ResponseBody
    public RespJson updateThreshold(@RequestBody Map<String, Object> paramMap, HttpServletResponse response){
    	RespJson respJson = null;

    	// This cast runs outside the try block, so a value that is not a JSON integer (such as "5"
    	// or 5.5) throws ClassCastException that this method does not catch; a missing key passes
    	// null to updateThreshold.
    	Integer value = (Integer) paramMap.get("value");
    	try{
    		respJson = monitorHostService.updateThreshold(value);
    		response.setStatus(respJson.getStatus());
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
    }

    /**********************************-接口-配置管理***************************************/
    /**
     * 启动某项指标事件管理接口
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/event/enable", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson enableEvent(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	
    	RespJson respJson = null;
    	try{
    		// The casts are unchecked; a missing "hosts" key gives null, and the isEmpty call then
    		// throws, which the catch reports as 500.
    		String metric = (String)paramMap.get("metric");
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		// An empty host list returns OK with no service call, no operator log and no explicit
    		// HTTP status.
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		
    		// The site is taken from the first host only, and the whole batch is sent to the
    		// service under that site.
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		
    		respJson = monitorHostConfigService.enableEvent(siteId, metric, hosts);
    		// The status is set before logging, and the log call runs whatever status the service
    		// returned.
    		response.setStatus(respJson.getStatus());
    		// Only the first host is logged, with a null level because the change covers the whole
    		// metric; if logging throws, the request reports 500 even though enableEvent has
    		// already run.
    		monitorHostConfigService.EventOperatorLog("monitor_event", "enable", hosts.get(0), metric, null);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}
    
    /**
     * 禁用某项指标事件管理接口
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/event/disable", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson disableEvent(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	RespJson respJson = null;
    	try{
    		String metric = (String)paramMap.get("metric");
    		// Same body format and flow as enableEvent.
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		
    		// Mirrors enableEvent, calling the disable operation with the same arguments.
    		respJson = monitorHostConfigService.disableEvent(siteId, metric, hosts);
    		response.setStatus(respJson.getStatus());
    		// Logged under action "disable" with a null level, as for whole-metric changes.
    		monitorHostConfigService.EventOperatorLog("monitor_event", "disable", hosts.get(0), metric, null);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}
    
    /**
     * 启动某一类指标
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/metricclass/enable", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson enableMetricClass(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	
    	RespJson respJson = null;
    	try{
    		// The class name is read from the "metric_class" key, not "metric".
    		String metric = (String)paramMap.get("metric_class");
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		
    		respJson = monitorHostConfigService.enableMetricClass(siteId, metric, hosts);
    		response.setStatus(respJson.getStatus());
    		// Metric-class changes go to MetricClassOperatorLog, which takes no level argument.
    		monitorHostConfigService.MetricClassOperatorLog("monitor_event", "enable", hosts.get(0), metric);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}
    
    /**
     * 禁用某一类指标
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/metricclass/disable", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson disableMetricClass(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	RespJson respJson = null;
    	try{
    		// Body format matches enableMetricClass: "metric_class" plus "hosts".
    		String metric = (String)paramMap.get("metric_class");
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		respJson = monitorHostConfigService.disableMetricClass(siteId, metric, hosts);
    		response.setStatus(respJson.getStatus());
    		monitorHostConfigService.MetricClassOperatorLog("monitor_event", "disable", hosts.get(0), metric);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}
    
    /**
     * 修改某一类指标的间隔
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/metricclass/intervaltime", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson updateMetricClassIntervalTime(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	RespJson respJson = null;
    	try{
    		String metric = (String)paramMap.get("metric_class");
    		// Unboxing to int runs before the empty-hosts check, so a missing interval_time
    		// (NullPointerException) or a non-integer one (ClassCastException) yields 500 even
    		// when hosts is empty.
    		int interval_time = (Integer)paramMap.get("interval_time");
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		
    		// The same interval is applied to every listed host under the first host's site.
    		respJson = monitorHostConfigService.updateMetricClassIntervalTime(siteId, metric, hosts, interval_time);
    		response.setStatus(respJson.getStatus());
    		// The log records only the action "intervaltime_update", not the new interval value.
    		monitorHostConfigService.MetricClassOperatorLog("monitor_event", "intervaltime_update", hosts.get(0), metric);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}
    
    /**
     * 启动某一级别告警
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/event/level/enable", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson enableEventLevel(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	RespJson respJson = null;
    	try{
    		String metric = (String)paramMap.get("metric");
    		// The level is read as a string, so a numeric JSON value fails the cast and is
    		// reported as 500.
    		String level = (String)paramMap.get("level");
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		// Argument order here is site, metric, level, hosts.
    		respJson = monitorHostConfigService.enableEventLevel(siteId, metric, level, hosts);
    		response.setStatus(respJson.getStatus());
    		// Logged under the same "enable" action as enableEvent; the non-null level is what
    		// distinguishes a level change in the log.
    		monitorHostConfigService.EventOperatorLog("monitor_event", "enable", hosts.get(0), metric, level);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}
    
    /**
     * 修改某一级别告警
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/event/level/update", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson updateEventLevel(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	RespJson respJson = null;
    	try{
    		String metric = (String)paramMap.get("metric");
    		String level = (String)paramMap.get("level");
    		// start and end must also be JSON strings; numbers would fail these casts and the
    		// request would report 500.
    		String start = (String)paramMap.get("start");
    		String end = (String)paramMap.get("end");
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		
    		// updateEvent takes hosts before metric, unlike the enable and disable calls.
    		respJson = monitorHostConfigService.updateEvent(siteId, hosts, metric, level, start, end);
    		response.setStatus(respJson.getStatus());
    		// Logged under action "update" with the level, but without the new start and end
    		// values.
    		monitorHostConfigService.EventOperatorLog("monitor_event", "update", hosts.get(0), metric, level);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}

    
    /**
     * 下线某一级别告警
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/event/level/disable", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson disableEventLevel(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	RespJson respJson = null;
    	try{
    		String metric = (String)paramMap.get("metric");
    		String level = (String)paramMap.get("level");
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		
    		// Same argument order as enableEventLevel: site, metric, level, hosts.
    		respJson = monitorHostConfigService.disableEventLevel(siteId, metric, level, hosts);
    		response.setStatus(respJson.getStatus());
    		// Logged under "disable" with the level, matching how enableEventLevel logs.
    		monitorHostConfigService.EventOperatorLog("monitor_event", "disable", hosts.get(0), metric, level);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}
    
   /**
    * 罗列某台主机所有指标配置信息
    * @param hostId
    * @param response
    * @return
    */
    @RequestMapping(value = "config/{host_id}/metricclass-infos", method = RequestMethod.GET)
    @ResponseBody
    public RespJson listHostMetricClass(@PathVariable("host_id") String hostId, HttpServletResponse response){
    	RespJson respJson = null;
    	try{
    		// Read-only lookup by host id; no site resolution and no operator log, and the HTTP
    		// status comes from the result.
    		respJson = monitorHostConfigService.listHostMetricClass(hostId);
    		response.setStatus(respJson.getStatus());
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
    }
    
    /**
     * 罗列某台主机所有事件配置信息
     * @param hostId
     * @param response
     * @return
     */
    @RequestMapping(value = "config/{host_id}/event-infos", method = RequestMethod.GET)
    @ResponseBody
    public RespJson listHostEvent(@PathVariable("host_id") String hostId, HttpServletResponse response){
    	RespJson respJson = null;
    	try{
    		// Same pattern as listHostMetricClass, for the host's event configuration.
    		respJson = monitorHostConfigService.listHostEvent(hostId);
    		response.setStatus(respJson.getStatus());
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
    }
    
    /**
     * 启动某一项指标的某一级别告警
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/alarm/enable", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson enableAlarm(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	RespJson respJson = null;
    	try{
    		String metric = (String)paramMap.get("metric");
    		String level = (String)paramMap.get("level");
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		// As in the other batch endpoints, the first host decides the site for all hosts in
    		// the list.
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		
    		respJson = monitorHostConfigService.enableAlarm(siteId, metric, level, hosts);
    		response.setStatus(respJson.getStatus());
    		// Alarm changes use the event log with the distinct action "alarm_enable" plus the
    		// level.
    		monitorHostConfigService.EventOperatorLog("monitor_event", "alarm_enable", hosts.get(0), metric, level);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}
    
    /**
     * 禁用某一项指标的某一级别告警
     * @param paramMap
     * @param response
     * @return
     */
    @RequestMapping(value = "config/alarm/disable", method = RequestMethod.PUT)
    @ResponseBody
	public RespJson disableAlarm(@RequestBody Map<String, Object> paramMap, HttpServletResponse response) {
    	RespJson respJson = null;
    	try{
    		String metric = (String)paramMap.get("metric");
    		String level = (String)paramMap.get("level");
    		ArrayList<String> hosts =  (ArrayList<String>)paramMap.get("hosts");
    		if (hosts.isEmpty()) {
				return RespJsonFactory.buildOK();
			}
    		String siteId = monitorHostConfigService.getSiteIdByHostId(hosts.get(0));
    		// Same argument order as enableAlarm.
    		respJson = monitorHostConfigService.disableAlarm(siteId, metric, level, hosts);
    		response.setStatus(respJson.getStatus());
    		// Logged under action "alarm_disable" with the level.
    		monitorHostConfigService.EventOperatorLog("monitor_event", "alarm_disable", hosts.get(0), metric, level);
    	}catch(Exception e){
    		response.setStatus(500);
    		respJson = RespJsonFactory.build(500, e.getMessage());
    	}
    	return respJson;
	}

    /**
     *监控报表下载
     * @param paramMap
     * @param request
     * @param response
     */
    @RequestMapping("/download")
    public void download(@RequestParam Map<String, Object> paramMap, HttpServletRequest request, HttpServletResponse response) {
    	// Declared outside the try block so the finally block can close whichever of them was
    	// created.
    	OutputStream os = null;
    	Workbook wb = null;
        try {
        	String siteId = null;
        	// site stays null when the parameter is absent and is passed to the service as is.
        	if(paramMap.containsKey("site")){
        		siteId = (String) paramMap.get("site");
        	}
        	 //获取项目的路径
            String filePath = request.getSession().getServletContext().getRealPath("WEB-INF/file/")
            		+ File.separator + "report_host_template.xls";
            // The name is the report prefix followed by the current date as DateUtils formats it;
            // URL-encoding it as UTF-8 keeps the non-ASCII prefix usable in a header, though any
            // space would become "+".
            String fileName = new StringBuilder().append("生产区主机监控报表").append(DateUtils.dateToString(new Date())).toString();
            fileName = URLEncoder.encode(fileName, "UTF-8");
            // The content type and disposition are set before the stream is opened and the
            // workbook is built. If the download throws before the response is committed, the
            // headers are cleared and status 500 is set.
            response.setContentType("application/vnd.ms-excel");
            // The header value is attachment;filename=<encoded name>.xls with no quotes around the
            // name.
            response.addHeader("Content-Disposition", new StringBuilder().append("attachment;")
            		.append("filename=")
            		.append(fileName)
            		.append(".xls")
            		.toString());
            os = response.getOutputStream();
            // The service builds the workbook from the template at filePath for the given site, or
            // for null when no site was sent.
            wb = monitorHostService.download(filePath, siteId);
            wb.write(os);
        } catch (Exception e) {
        	e.printStackTrace();
        	// Once bytes have reached the client the response is committed; then only the stack
        	// trace is printed and the client is left with a partial file.
        	if (!response.isCommitted()) {
        		response.reset();
        		response.setStatus(500);
        	}
        }finally{
        	// The stream is flushed and closed on both success and failure; an IOException here is
        	// only printed.
        	if (null != os) {
        		try{
        			os.flush();
        			os.close();
        		}catch(IOException e){
        			e.printStackTrace();
        		}
			}
        	
        	// wb is still null when the service threw, so only a workbook that was built gets
        	// closed, after the stream has been closed.
        	if (wb != null) {
				try{
					wb.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
        }
    }
    
}
