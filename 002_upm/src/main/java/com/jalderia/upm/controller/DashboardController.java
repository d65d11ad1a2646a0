/*
 * Serves read-only dashboard figures under /v1.0/dashboards, each taken from the matching
 * DashboardService method and keyed by a site id or, for clusterinfo, a cluster id. The alarminfo
 * handler is the only one that reshapes its input: it turns optional epoch-millisecond bounds into
 * formatted date strings and gathers them with owner and siteId into a search map. Every handler
 * copies the RespJson status onto the HTTP response and replaces an APIException with a 500
 * carrying its message.
 */
package com.jalderia.upm.controller;

import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.service.DashboardService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1.0/dashboards")
public class DashboardController {

	@Resource
	private DashboardService dashboardService;

	@RequestMapping(value = "/{site_id}/info", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getSiteCommonInfo(@PathVariable("site_id") String siteId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			respJson = dashboardService.getSiteInfo(siteId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{site_id}/resource", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getMonitorResource(@PathVariable("site_id") String siteId, HttpServletResponse response) {
		RespJson respJson = null;

		try {
			respJson = dashboardService.getMonitorResource(siteId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{site_id}/alarminfo", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getMonotorAlarmResource(@PathVariable("site_id") String siteId,
			@RequestParam Map<String, Object> paramMap, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// The map is new for each request, so only the keys added below reach the service. The
			// formatter is also created per call, which keeps it unshared; this matters because
			// SimpleDateFormat is not thread-safe.
			Map<String, Object> searchParamMap = new HashMap<String, Object>();
			// start_time and end_time arrive as epoch milliseconds
			SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 	if (paramMap.containsKey("start_time")) {
			 		String start_time=(String) paramMap.get("start_time");
					// The string is parsed into a Long, and DateFormat.format treats a Number as
					// milliseconds since the epoch; for example start_time=0 becomes 1970-01-01
					// 00:00:00 when the default zone is UTC, and a non-numeric value makes the
					// Long constructor throw NumberFormatException.
					searchParamMap.put("start", format.format(new Long(start_time)));
				}
			 	if (paramMap.containsKey("end_time")) {
			 		String end_time=(String) paramMap.get("end_time");
					// end_time goes through the same conversion in the server's default time zone
					// and is stored under the key end.
					searchParamMap.put("end", format.format(new Long(end_time)));
				}
			 	if (paramMap.containsKey("owner")) {
					// owner is forwarded unchanged, and any absent parameter leaves its key out of
					// the map entirely.
					searchParamMap.put("owner", paramMap.get("owner"));
				}
			// siteId comes from the path rather than the query string, so it is always present in
			// the search map.
			searchParamMap.put("siteId", siteId);
			respJson = dashboardService.getMonotorAlarmResource(searchParamMap);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	@RequestMapping(value = "/{cluster_id}/clusterinfo", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getClusterInfo(@PathVariable("cluster_id") String clusterId, HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// This path segment is read as a cluster id, although the same position holds a site
			// id in the other routes.
			respJson = dashboardService.getClusterInfo(clusterId);
			response.setStatus(respJson.getStatus());
		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 按照站点，获取站点下所有订单每种状态的订单数量
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "{site_id}/orders", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getOrderStatus(@PathVariable("site_id") String siteId, HttpServletRequest request,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// Only the site id is supplied: the second argument is always null here, and the
			// request object is never read.
			respJson = dashboardService.getOrderStatus(siteId, null);
			response.setStatus(respJson.getStatus());

		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

	/**
	 * 获取服务实例每种状态的数量
	 * @param siteId
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "{site_id}/serv_status", method = RequestMethod.GET)
	@ResponseBody
	public RespJson getSubServStatus(@PathVariable("site_id") String siteId, HttpServletRequest request,
			HttpServletResponse response) {
		RespJson respJson = null;
		try {
			// As with orders, the second argument is null and the request goes unused, so the
			// counts depend on the site id alone.
			respJson = dashboardService.getServStatus(siteId, null);
			response.setStatus(respJson.getStatus());

		} catch (APIException e) {
			response.setStatus(500);
			respJson = RespJsonFactory.build(500, e.getMessage());
		}
		return respJson;
	}

}
