/*
 * Counts hosts, containers and services per site and stores them in one row per site and hour.
 * dataCollection lists all sites and asks each one's hosts endpoint through the inherited
 * sendHttpGet. It counts the hosts and the containers under each host, reads the service count
 * from servDao, and saves or updates a MonitorResourceEntity. The current time is read once before
 * the loop, so all sites in a run fall in the same hour bucket.
 */
package com.jalderia.upm.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dao.MonitorResourceDao;
import com.jalderia.upm.entity.MonitorResourceEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.service.BaseService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DataCollectionTask extends BaseService {
	@Resource
	private MonitorResourceDao monitorResourceDao;

	/**
	 * 主机数量、容器数量 采集定时任务
	 */
	public void dataCollection() {
		// Each site is handled in its own try, so an exception on one site does not skip the sites
		// after it.
		try {
			logger.info("执行主机数量、容器数量采集定时任务");
			List<SiteEntity> sites = this.siteDao.list(null);
			Date date = systemDao.getCurrentDateTime();
			for (SiteEntity site : sites) {
				try {
					String siteId = site.getId();
					String url = "/v1.0/hosts";
					RespJson httpRespJson = this.sendHttpGet(siteId, "interface_type_mgm", url,3,10000);
					// A non-200 status leaves this site's existing row for the hour untouched.
					if(httpRespJson.getStatus()!=200) {// 连接不通等原因，获取数据失败
						continue;
					}
					// The data is read as a JSON array with one object per host. Hosts without a
					// containers array add zero containers.
					JSONArray hostJsonArr = (JSONArray) httpRespJson.getData();
					int hostCnt = hostJsonArr.size();
					int containerCnt = 0;
					for(int i=0;i<hostJsonArr.size();i++) {
						JSONObject hostJson = hostJsonArr.getJSONObject(i);
						JSONArray containerJsonArr = hostJson.getJSONArray("containers");
						if(containerJsonArr!=null) {
							containerCnt+=containerJsonArr.size();
						}
					}
				
					// Truncates the run time to the hour, so 14:37:12.345 becomes 14:00:00.000.
					// Every run within that hour then finds and overwrites the same row, keyed by
					// this timestamp and the site id.
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
				
					Long timestamp =cal.getTimeInMillis();
					MonitorResourceEntity monitorResource = this.monitorResourceDao.getByTimestampAndSiteId(timestamp,siteId);
					if (monitorResource==null) {
						monitorResource = new MonitorResourceEntity();
						monitorResource.setTimestamp(timestamp);
						monitorResource.setSiteId(siteId);
						monitorResource.setHostCnt(hostCnt);
						monitorResource.setContainerCnt(containerCnt);
						// The service count comes from the local database, not from the site's
						// response.
						int servCnt = servDao.countBySiteId(siteId);
						monitorResource.setServCnt(servCnt);
						// datetime keeps the exact run time, unlike the hourly timestamp, so it
						// shows when the row was last refreshed.
						monitorResource.setDatetime(date);
						this.monitorResourceDao.save(monitorResource);
					}else {
						monitorResource.setHostCnt(hostCnt);
						monitorResource.setContainerCnt(containerCnt);
						int servCnt = servDao.countBySiteId(siteId);
						monitorResource.setServCnt(servCnt);
						monitorResource.setDatetime(date);
						this.monitorResourceDao.update(monitorResource);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}

}
