/*
 * Validates requests to save or remove a site and returns a CheckResult carrying a status code and
 * message for the first rule that fails. A save runs field checks first, then logical checks: a
 * unique name, a region found in the dictionary cache, well-formed Consul IPv4 addresses, and MGM
 * and HORUS instances discovered through Consul. Every MGM instance must report the same Consul
 * addresses and port in its /configs/system data. Every HORUS instance must answer its ping with
 * 200. A removal is refused when the site is null or still referenced by backup storage,
 * networking, port or SAN records.
 */
package com.jalderia.upm.check;

import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.http.HttpClientException;
import com.jalderia.upm.http.HttpClientUtils;
import com.jalderia.upm.http.HttpConnectionException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.util.IpV4Utils;
import com.google.common.net.HostAndPort;
import com.orbitz.consul.Consul;
import com.orbitz.consul.HealthClient;
import com.orbitz.consul.model.State;
import com.orbitz.consul.model.health.HealthCheck;
import com.orbitz.consul.model.health.ServiceHealth;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SiteCheck extends BaseCheck {

	/**
	 * 保存站点的校验
	 * 
	 * @param paramMap
	 * @return
	 */
	public CheckResult checkSave(Map<String, Object> paramMap) {
		// The logical stage runs only after the field stage passes, because it splits consulIps
		// and unboxes consulPort. A null value there would throw instead of producing a 400
		// result.
		CheckResult chkRS = null;
		
		// 非逻辑参数判断
		chkRS = checkSaveNonLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}
		
		// 逻辑参数判断
		chkRS = checkSaveLogic(paramMap);
		if (chkRS.isError()) {
			return chkRS;
		}

		return chkRS;
	}
	
	/**
	 * 删除站点的校验
	 * 
	 * @param site
	 * @return
	 */
	public CheckResult checkRemove(SiteEntity site) {
		CheckResult chkRS = new CheckResult();
		
		// 检查存在性
		if (site == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "站点"));
			return chkRS;
		}
		
		// 被备份存储关联，不可删除
		if (backupStorageDao.countBySiteId(site.getId()) > 0) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该站点已关联备份存储，无法删除");
			return chkRS;
		}
		
		// 被网段关联，不可删除
		if (networkingDao.countBySiteId(site.getId()) > 0) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该站点已关联网段，无法删除");
			return chkRS;
		}
		
		// 被端口关联，不可删除
		if (portDao.countBySiteId(site.getId()) > 0) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该站点已关联端口，无法删除");
			return chkRS;
		}
		
		// 被san关联，不可删除
		if (sanDao.countBySiteId(site.getId()) > 0) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg("该站点已关联SAN，无法删除");
			return chkRS;
		}

		return chkRS;
	}

	private CheckResult checkSaveNonLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();

		// The value is cast directly, so a non-String under "name" throws ClassCastException
		// rather than producing a 400 result.
		String name = (String) paramMap.get("name");
		if (StringUtils.isBlank(name)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "站点名称"));
			return chkRS;
		}
		
		// Length is measured after trimming: "  abc  " counts as 3, so only the trimmed content
		// must stay within 64 characters.
		if (StringUtils.trim(name).length() > 64) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 最大长度不能超过 {1} 位", "站点名称", 64));
			return chkRS;
		}
		
		String regionCode = (String) paramMap.get("regionCode");
		if (StringUtils.isBlank(regionCode)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "地域"));
			return chkRS;
		}
		
		String consulIps = (String) paramMap.get("consulIps");
		if (StringUtils.isBlank(consulIps)) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "consul地址"));
			return chkRS;
		}
		
		// The port must arrive as an Integer object; only its presence is checked here, and its
		// value is compared later against what MGM reports.
		Integer consulPort = (Integer) paramMap.get("consulPort");
		if (consulPort == null) {
			chkRS.setStatus(400);
			chkRS.setErrorMsg(MessageFormat.format("{0} 不能为空", "consul端口"));
			return chkRS;
		}

		return chkRS;
	}
	
	private CheckResult checkSaveLogic(Map<String, Object> paramMap) {
		CheckResult chkRS = new CheckResult();
		
		String name = (String) paramMap.get("name");
		// The duplicate lookup uses the name exactly as submitted, not the trimmed form used for
		// the length check.
		if (siteDao.countByName(name) > 0) {
			chkRS.setStatus(409);
			chkRS.setErrorMsg(MessageFormat.format("该{0}已经存在", "站点名称"));
			return chkRS;
		}
		
		String regionCode = (String) paramMap.get("regionCode");
		if (dictTypeCache.getDictFromCache("region", regionCode) == null) {
			chkRS.setStatus(410);
			chkRS.setErrorMsg(MessageFormat.format("该{0}不存在", "地域"));
			return chkRS;
		}
		
		// consulIps格式判断
		String consulIps = (String) paramMap.get("consulIps");
		String[] consulIpArr = consulIps.split(",");
		for (String ip : consulIpArr) {
			if (StringUtils.isBlank(ip) || !IpV4Utils.ipV4Validate(ip)) {
				chkRS.setStatus(400);
				chkRS.setErrorMsg("consul地址错误");
				return chkRS;
			}
		}
		
		// consulIps读取并核对Manager地址
		Integer consulPort = (Integer) paramMap.get("consulPort");
		// A null list means no Consul client could be built from any listed address. An empty list
		// means Consul returned no passing service whose name starts with the prefix, and each
		// case gets its own message.
		List<String> managerHttpUrls = listAddrFromConsul(consulIps, consulPort, "MG");
		if (managerHttpUrls == null) {
			chkRS.setStatus(503);
			chkRS.setErrorMsg("consul网络连接异常");
			return chkRS;
		}
		
		if (managerHttpUrls.size() == 0) {
			chkRS.setStatus(503);
			chkRS.setErrorMsg("从consul上获取不到MGM地址");
			return chkRS;
		}
		
		// consulIps读取并核对Horus地址
		List<String> monitorHttpUrls = listAddrFromConsul(consulIps, consulPort, "HS");
		if (monitorHttpUrls == null) {
			chkRS.setStatus(503);
			chkRS.setErrorMsg("consul网络连接异常");
			return chkRS;
		}
		
		if (monitorHttpUrls.size() == 0) {
			chkRS.setStatus(503);
			chkRS.setErrorMsg("从consul上获取不到HORUS地址");
			return chkRS;
		}
		
		try {
			// The submitted addresses are sorted in place so the comparison below ignores order.
			// For example, "b,a" matches an MGM setting of "a,b".
			Arrays.sort(consulIpArr);
			for (String managerHttpUrl : managerHttpUrls) {
				// 读取配置验证consul信息
				String httpUrl = managerHttpUrl + "/configs/system";
				// The first non-200 response from any MGM instance ends the check, so every
				// discovered instance must be reachable and consistent.
				RespJson respJson = HttpClientUtils.sendHttpGet(httpUrl, true);
				if (respJson.getStatus() != 200) {
					chkRS.setStatus(503);
					chkRS.setErrorMsg("MGM网络连接异常");
					return chkRS;
				}
	
				// The response data is treated as a JSON object holding the keys consul_ip and
				// consul_port.
				JSONObject configJson = (JSONObject) respJson.getData();
				String consul_ips = configJson.getString("consul_ip");
				if (StringUtils.isBlank(consul_ips)) {
					chkRS.setStatus(503);
					chkRS.setErrorMsg("MGM系统参数匹配失败：consul地址匹配失败");
					return chkRS;
				}
				String[] consul_ipArr = consul_ips.split(",");
				Arrays.sort(consul_ipArr);
				
				// Arrays.equals needs the same length and the same elements in each position. Both
				// arrays are sorted first, and a duplicated address on only one side still causes
				// a mismatch.
				if (!Arrays.equals(consulIpArr, consul_ipArr)) {
					chkRS.setStatus(503);
					chkRS.setErrorMsg("MGM系统参数匹配失败：consul地址匹配失败(系统参数："
							+ consul_ips + "; 注册参数： " + consulIps);
					return chkRS;
				}
	
				Integer consul_port = configJson.getInteger("consul_port");
				// The null test comes first because a missing consul_port would otherwise be
				// compared as null and give a misleading message.
				if (consul_port == null || !consulPort.equals(consul_port)) {
					chkRS.setStatus(503);
					chkRS.setErrorMsg("MGM系统参数匹配失败：consul端口匹配失败(系统参数："
							+ consul_port + "; 注册参数： " + consulPort);
					return chkRS;
				}
			}
		} catch (HttpClientException e) {
			e.printStackTrace();
			chkRS.setStatus(503);
			chkRS.setErrorMsg("网络连接异常");
			return chkRS;
		} catch (HttpConnectionException e) {
			e.printStackTrace();
			chkRS.setStatus(503);
			chkRS.setErrorMsg("网络连接异常");
			return chkRS;
		}
		
		// 检查HORUS的可用性
		try {
			for (String monitorHttpUrl : monitorHttpUrls) {
				String httpUrl = monitorHttpUrl + "/" + "v1" + "/_ping";
				RespJson respJson = HttpClientUtils.sendHttpGet(httpUrl, true);
				if (respJson.getStatus() != 200) {
					chkRS.setStatus(503);
					chkRS.setErrorMsg("HORUS网络连接异常");
					return chkRS;
				}
			}
		} catch (HttpConnectionException e) {
			chkRS.setStatus(503);
			chkRS.setErrorMsg("网络连接异常");
			return chkRS;
		} catch (HttpClientException e) {
			e.printStackTrace();
			chkRS.setStatus(503);
			chkRS.setErrorMsg("网络连接异常");
			return chkRS;
		}

		return chkRS;
	}
	
	
	/**
	 * 从consul集群查询服务地址（ManagerAPI地址、HorusAPI地址）
	 * 
	 * @param consulIps
	 * @param consulPort
	 * @param prefix
	 * @return
	 */
	private List<String> listAddrFromConsul(String consulIps, int consulPort, String prefix) {
		List<String> addrs = new ArrayList<>();
		
		String[] consulIpArr = consulIps.split(",");
		Consul consul = null;
		// Addresses are tried in the order given. The loop stops at the first one for which
		// building the client does not throw, and failures are only logged.
		for (String consulIp : consulIpArr) {
			HostAndPort hostAndPort = HostAndPort.fromParts(consulIp, consulPort);
			try {
				consul = Consul.builder().withHostAndPort(hostAndPort).build();
				break;
			} catch (Exception e) {
				logger.error("consul: " + consulIp + "连接异常");
				continue;
			}
		}
		
		if (consul == null) {
			return null;
		}
		
		HealthClient healthClient = consul.healthClient();
			
		// 仅获取service name满足要求的、状态可用的实例信息
		List<HealthCheck> healthChecks = healthClient.getChecksByState(State.PASS).getResponse();
		for (HealthCheck healthCheck : healthChecks) {
			// Optional.get() throws NoSuchElementException for a check that has no service name.
			if (healthCheck.getServiceName().get().startsWith(prefix)) {
				List<ServiceHealth> serviceHealths = healthClient.getHealthyServiceInstances(
						healthCheck.getServiceName().get()).getResponse();
				for (ServiceHealth serviceHealth : serviceHealths) {
					// Only instances whose service name matches exactly are kept, which filters
					// out any other services the query returns.
					if (serviceHealth.getService().getService().equals(healthCheck.getServiceName().get())) {
						String manageHttpUrl = "http://" + serviceHealth.getService().getAddress() 
								+ ":" + serviceHealth.getService().getPort();
						addrs.add(manageHttpUrl);
					}
				}
			}
		}
		
		// The client is destroyed only on this normal path. An exception from the health queries
		// leaves it open.
		consul.destroy();
		return addrs;
	}
	
}
