/*
 * Registers, lists, shows and deregisters sites, each pointing at a Consul cluster. list and get
 * turn stored sites into SiteDto objects through getShowDto. getShowDto also queries the site's
 * Consul health checks to derive MGM and Horus server status. save builds a new entity from
 * request parameters after SiteCheck validation, and remove deletes only after its own check. Both
 * write operations log the operation after the DAO call succeeds, and any exception is logged and
 * rethrown as APIException.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.jalderia.upm.check.CheckResult;
import com.jalderia.upm.check.SiteCheck;
import com.jalderia.upm.dto.SiteDto;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.UserEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.DateUtils;
import com.jalderia.upm.util.PrimaryKeyUtils;
import com.google.common.net.HostAndPort;
import com.orbitz.consul.Consul;
import com.orbitz.consul.HealthClient;
import com.orbitz.consul.model.State;
import com.orbitz.consul.model.health.HealthCheck;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SiteService extends BaseService {

	@Resource
	private SiteCheck siteCheck;

	/**
	 * Each listed site triggers its own Consul health query. A site whose Consul client cannot be
	 * built is shown as critical rather than failing the list.
	 */
	public RespJson list(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray results = new JSONArray();
			List<SiteEntity> sites = siteDao.list(paramMap);
			for (SiteEntity site : sites) {
				SiteDto siteDto = getShowDto(site, false);
				results.add(siteDto);
			}

			return RespJsonFactory.buildOK(results);
		} catch (Exception e) {
			logger.error("站点查询异常", e);
			throw new APIException(new StringBuilder("站点查询异常:").append(e.getMessage()).toString());
		}
	}

	/**
	 * A missing site is answered with 410 as a response; other failures, including a failing
	 * health query, become APIException.
	 */
	public RespJson get(String siteId) throws APIException {
		try {
			SiteEntity site = siteDao.get(siteId);
			if (site == null) {
				logger.warn("该站点不存在");
				return RespJsonFactory.build(410, "该站点不存在");
			}

			SiteDto siteDto = getShowDto(site, true);
			return RespJsonFactory.buildOK(siteDto);
		} catch (Exception e) {
			logger.error("站点查询异常", e);
			throw new APIException(new StringBuilder("站点查询异常:").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson save(Map<String, Object> paramMap) throws APIException {
		String operateAcion = "register";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			CheckResult chkRS = siteCheck.checkSave(paramMap);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			SiteEntity site = buildSite(paramMap);
			siteDao.save(site);
			
			// Logged after siteDao.save, using the id, name and creation time set on the built
			// entity.
			saveOperateLog("site", operateAcion, site.getId(), site.getName(), site.getCreateDateTime());
			

			return RespJsonFactory.buildCreated();
		} catch (Exception e) {
			logger.error(new StringBuilder("站点").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("站点").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	@Transactional(rollbackFor = APIException.class)
	public RespJson remove(String id) throws APIException {
		String operateAcion = "deregister";
		String operateAcionText = dictTypeCache.getTextFromCache("operate_action", operateAcion);
		try {
			// site.getName() is read after a passing check, so a null site reaching that line
			// would throw NullPointerException, which is wrapped as APIException.
			SiteEntity site = siteDao.get(id);

			CheckResult chkRS = siteCheck.checkRemove(site);
			if (chkRS.isError()) {
				logger.warn(chkRS.getErrorMsg());
				return RespJsonFactory.build(chkRS.getStatus(), chkRS.getErrorMsg());
			}

			siteDao.remove(id);
			
			saveOperateLog("site", operateAcion, id, site.getName());

			return RespJsonFactory.buildNoContent();
		} catch (Exception e) {
			logger.error(new StringBuilder("站点").append(operateAcionText).append("异常").toString(), e);
			throw new APIException(new StringBuilder("站点").append(operateAcionText).append("异常").append(e.getMessage()).toString());
		}
	}

	/**
	 * Builds a new entity with a fresh id. Name, Consul settings and both CA values are trimmed,
	 * while regionCode is stored as given. consulPort must arrive as an Integer or the cast throws
	 * ClassCastException. The fixed MG and HS prefixes are what getShowDto uses to sort Consul
	 * checks, and the creation time comes from systemDao.
	 */
	private SiteEntity buildSite(Map<String, Object> paramMap) {
		SiteEntity site = new SiteEntity();
		site.setId(PrimaryKeyUtils.uniqueId());
		site.setName(StringUtils.trim((String) paramMap.get("name")));
		site.setRegionCode((String) paramMap.get("regionCode"));
		site.setConsulIps(StringUtils.trim((String) paramMap.get("consulIps")));
		site.setConsulPort((Integer) paramMap.get("consulPort"));
		site.setConsulToken(StringUtils.trim((String) paramMap.get("consulToken")));
		site.setMgmCa(StringUtils.trim((String) paramMap.get("mgmCa")));
		site.setHorusServerCa(StringUtils.trim((String) paramMap.get("horusServerCa")));
		site.setMgmPrefix("MG");
		site.setHorusServerPrefix("HS");
		site.setCreateDateTime(systemDao.getCurrentDateTime());
		UserEntity user = getUser();		//当前登录用户注册站点的用户写入到站点的创建人字段
		site.setCreateUserLoginName(user.getUsername());
		return site;
	}

	private SiteDto getShowDto(SiteEntity site, boolean showDetail) {
		SiteDto siteDto = new SiteDto();
		siteDto.setId(site.getId());
		siteDto.setName(site.getName());
		siteDto.setRegionCode(site.getRegionCode());
		siteDto.setRegionText(dictTypeCache.getTextFromCache("region", site.getRegionCode()));
		siteDto.setConsulIps(site.getConsulIps());
		siteDto.setConsulPort(site.getConsulPort());
		siteDto.setCreateDateTime(DateUtils.dateTimeToString(site.getCreateDateTime()));
		siteDto.setCreateLoginUserName(site.getCreateUserLoginName());

		// consulIps is a comma-separated list; a null value throws NullPointerException here.
		String[] consulIpArr = site.getConsulIps().split(",");
		int critical_mgm_count = 0, passing_mgm_count = 0, critical_hs_count = 0, passing_hs_count = 0;

		Consul consul = null;
		// Addresses are tried in order, and the first client that builds without throwing is kept.
		// If every build fails, consul stays null and both statuses fall to critical.
		for (String consulIp : consulIpArr) {
			HostAndPort hostAndPort = HostAndPort.fromParts(consulIp, site.getConsulPort());
			try {
				consul = Consul.builder().withHostAndPort(hostAndPort).build();
			} catch (Exception e) {
				continue;
			}

			break;
		}

		if (consul != null) {
			try {
				HealthClient healthClient = consul.healthClient();
				// Each FAIL check counts once: under MGM if its service name starts with the MGM
				// prefix, else under Horus server if it starts with that prefix; other checks are
				// ignored. A check without a service name makes get() throw, and that propagates
				// to the caller.
				List<HealthCheck> healthCheck_criticals = healthClient.getChecksByState(State.FAIL).getResponse();
				for (HealthCheck healthCheck : healthCheck_criticals) {
					if (healthCheck.getServiceName().get().startsWith(site.getMgmPrefix())) {
						critical_mgm_count++;
					} else if (healthCheck.getServiceName().get().startsWith(site.getHorusServerPrefix())) {
						critical_hs_count++;
					}
				}
				List<HealthCheck> healthCheck_passings = healthClient.getChecksByState(State.PASS).getResponse();
				for (HealthCheck healthCheck : healthCheck_passings) {
					if (healthCheck.getServiceName().get().startsWith(site.getMgmPrefix())) {
						passing_mgm_count++;
					} else if (healthCheck.getServiceName().get().startsWith(site.getHorusServerPrefix())) {
						passing_hs_count++;
					}
				}
			} finally {
				// destroy runs even when a health query throws, so the client is released before
				// the exception reaches list or get.
				consul.destroy();
			}
		}

		// Status rule for both groups: no failing and at least one passing gives passing (0/3),
		// and both present gives warning (1/2). Every other case gives critical, including 2/0 and
		// 0/0, as when no checks matched or Consul was unreachable.
		if (critical_mgm_count == 0 && passing_mgm_count != 0) {
			siteDto.setMgmStatusCode("passing");
			siteDto.setMgmStatusText(dictTypeCache.getTextFromCache("status_mgm", String.valueOf("passing")));
		} else if (critical_mgm_count != 0 && passing_mgm_count != 0) {
			siteDto.setMgmStatusCode("warning");
			siteDto.setMgmStatusText(dictTypeCache.getTextFromCache("status_mgm", String.valueOf("warning")));
		} else {
			siteDto.setMgmStatusCode("critical");
			siteDto.setMgmStatusText(dictTypeCache.getTextFromCache("status_mgm", String.valueOf("critical")));
		}

		if (critical_hs_count == 0 && passing_hs_count != 0) {
			siteDto.setHsStatusCode("passing");
			siteDto.setHsStatusText(dictTypeCache.getTextFromCache("status_hs", String.valueOf("passing")));
		} else if (critical_hs_count != 0 && passing_hs_count != 0) {
			siteDto.setHsStatusCode("warning");
			siteDto.setHsStatusText(dictTypeCache.getTextFromCache("status_hs", String.valueOf("warning")));
		} else {
			siteDto.setHsStatusCode("critical");
			siteDto.setHsStatusText(dictTypeCache.getTextFromCache("status_hs", String.valueOf("critical")));
		}

		return siteDto;
	}
}
