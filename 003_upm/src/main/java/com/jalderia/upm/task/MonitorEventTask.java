/*
 * Scheduled entry points for event and alarm handling, delegating to MonitorEventService and
 * MonitorAlarmService. Events are processed site by site from siteDao, while alarm sending is a
 * single call.
 */
package com.jalderia.upm.task;

import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.service.BaseService;
import com.jalderia.upm.service.MonitorAlarmService;
import com.jalderia.upm.service.MonitorEventService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorEventTask extends BaseService{
	@Resource
    private MonitorEventService monitorEventService;
    @Resource
    private MonitorAlarmService monitorAlarmService;
	
	public void doEventHandleTask() {
		try {
			logger.info("获取事件数据，并整合插入事件表中");
			List<SiteEntity> sites = this.siteDao.list(null);
			// A null site list ends the run with nothing done, and an empty list simply runs no
			// iterations.
			if(sites==null) {
				return;
			}
			// An exception from one site is logged and the remaining sites are still handled.
			for (SiteEntity siteEntity : sites) {
				try {
					monitorEventService.handleTask(siteEntity.getId());
				} catch (Exception e) {
					logger.error("事件处理失败, siteId=" + siteEntity.getId(), e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Has no catch, so any exception from sendHandleTask reaches the caller.
	 */
	public void doAlamHandleTask() {
		logger.info("向第三方告警平台 发送  告警信息");
		monitorAlarmService.sendHandleTask();
	}
    
}
