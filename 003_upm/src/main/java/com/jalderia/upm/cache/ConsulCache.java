/*
 * Looks up the HTTP base URLs of healthy services in Consul for a site and picks one at random.
 * getHttpUrl goes through the Spring proxy to listHttpUrlBySiteIdAndType. That method's result is
 * cached under "consulCache", keyed by site id plus interface type. listHttpUrlFromConsul runs the
 * Consul query itself, using the site's Consul hosts, its port and a service-name prefix. A null
 * or empty result is evicted straight away through clean, so only non-empty lists stay cached.
 */
package com.jalderia.upm.cache;

import com.jalderia.upm.dao.SiteDao;
import com.jalderia.upm.entity.SiteEntity;
import com.google.common.net.HostAndPort;
import com.orbitz.consul.Consul;
import com.orbitz.consul.HealthClient;
import com.orbitz.consul.model.State;
import com.orbitz.consul.model.health.HealthCheck;
import com.orbitz.consul.model.health.ServiceHealth;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.aop.framework.AopContext;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class ConsulCache {
	
	@Resource
	protected SiteDao siteDao;

	private Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Returns one URL for the site and interface type, or null when none is found. The calls go
	 * through AopContext.currentProxy() because calling this class's own methods directly would
	 * skip the caching and eviction advice. This needs the proxy to be exposed in the Spring
	 * configuration, or currentProxy throws.
	 */
	public String getHttpUrl(String siteId, String interfaceType) {
		List<String> httpUrls = null;
		ConsulCache cache = (ConsulCache) AopContext.currentProxy();
		httpUrls = cache.listHttpUrlBySiteIdAndType(siteId, interfaceType);
		if(httpUrls == null || httpUrls.size()==0) {
			// evict the empty result so the next call queries consul again
			cache.clean(siteId, interfaceType);
			return null;
		}
		Random rand = new Random();
		int randomIndex = 0;
		
		// With three URLs, nextInt(3) gives 0, 1 or 2; with a single URL the index stays 0.
		if(httpUrls.size()>1) {
			randomIndex = rand.nextInt(httpUrls.size());
		}
		
		
		return httpUrls.get(randomIndex);
	}
	
	/**
	 * Removes only the entry for this site and type; the body is empty because the annotation does
	 * the work.
	 */
	@CacheEvict(value = "consulCache", key = "#siteId + #interfaceType")
	public void clean(String siteId, String interfaceType) {
		
	}
	
	/**
	 * The key is the plain joining of both strings: site "s1" with "interface_type_mgm" gives
	 * "s1interface_type_mgm". Returns null when the site is unknown or the type is neither of the
	 * two handled values.
	 */
	@Cacheable(value = "consulCache", key = "#siteId + #interfaceType")
	public List<String> listHttpUrlBySiteIdAndType(String siteId, String interfaceType){
		List<String> urls = null;
		
		SiteEntity site = siteDao.get(siteId);
		if(site != null) {
			String consulIps = site.getConsulIps();
			int consulPort = site.getConsulPort();
			String prefix = null;
			if("interface_type_mgm".equals(interfaceType)) {
				prefix = site.getMgmPrefix();
				urls = listHttpUrlFromConsul(consulIps, consulPort, prefix);
				if(urls != null) {
					logger.info("console上获取mgm地址：" + urls.toString());
				}
			} else if("interface_type_hs".equals(interfaceType)) {
				prefix = site.getHorusServerPrefix();
				urls = listHttpUrlFromConsul(consulIps, consulPort, prefix);
				if(urls != null) {
					logger.info("console上获取horus地址：" + urls.toString());
				}
			}
		}
		return urls;
	}
	
	

	
	
	private List<String> listHttpUrlFromConsul(String consulIps, int consulPort, String prefix) {
		List<String> urls = new ArrayList<String>();
		String[] consulIpArr = consulIps.split(",");
		
		Consul consul = null;
		for(String consulIp : consulIpArr) {
			HostAndPort hostAndPort = HostAndPort.fromParts(consulIp, consulPort);
			try {
				consul = Consul.builder().withHostAndPort(hostAndPort).build();
				break;
			} catch(Exception e) {
				logger.error("consul: " + consulIp + "连接异常");
			}
		}
		
		
		if(consul == null) {
			return null;
		}
		
		
		HealthClient healthClient = consul.healthClient();

		List<HealthCheck> healthChecks = healthClient.getChecksByState(State.PASS).getResponse();
		
		for (HealthCheck healthCheck : healthChecks) {    
			if (healthCheck.getServiceName().get().startsWith(prefix)) {        
				List<ServiceHealth> serviceHealths = healthClient.getHealthyServiceInstances(healthCheck.getServiceName().get()).getResponse();            
				for (ServiceHealth serviceHealth : serviceHealths) {                
					if (serviceHealth.getService().getService().equals(healthCheck.getServiceName().get())) {                    
						String manageHttpUrl = "http://" + serviceHealth.getService().getAddress() + ":" + serviceHealth.getService().getPort();                    
						urls.add(manageHttpUrl);                
					}            
				}        
			}    
		}

		consul.destroy();
		return urls;
	}
}
