/*
 * Checks each enabled backup strategy on a schedule and starts an automatic backup when its cron
 * time fell inside the latest polling window. doBackup reads strategies from backupStrategyDao and
 * skips any that are disabled or expired. It converts each five-field Linux crontab string into a
 * Quartz expression with convertQuartzCronExpression, which rewrites the day-of-week field through
 * convertDayOfWeekField. A strategy whose time has come is passed to ServService.backup as a
 * parameter map. The window length comes from the task.repeatInterval.backupStrategyMonitor
 * property, and each cron time is caught about once when doBackup is called at that same interval.
 */
package com.jalderia.upm.task;

import com.jalderia.upm.entity.BackupStrategyEntity;
import com.jalderia.upm.service.BaseService;
import com.jalderia.upm.service.ServService;
import com.jalderia.upm.util.PropertyPlaceholder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.quartz.CronExpression;
import org.springframework.stereotype.Service;

@Service
public class BackupStrategyMonitorTask extends BaseService {
	@Resource
	private ServService servService;

	/**
	 * 执行备份策略监控的定时任务
	 */
	public void doBackup(){
		try {
			logger.info("执行备份策略监控定时任务");
			List<BackupStrategyEntity> backupStrategys = backupStrategyDao.listEnabled();
			for (BackupStrategyEntity backupStrategy : backupStrategys) {
				if(!backupStrategy.getEnabled()) {
					continue;
				}
				
				Date date = systemDao.getCurrentDateTime();
				Date expireDatetime = backupStrategy.getExpireDatetime();
				// An expiry at or before the current database time ends the strategy, and a null
				// expiry never expires.
				if(expireDatetime!=null&& expireDatetime.getTime()<=date.getTime()) {
					continue;
				}
				// The value is treated as milliseconds, since it is subtracted from epoch time
				// below. A non-numeric value throws outside the inner tries and ends the whole
				// run.
				int repeatInterval = Integer.parseInt(PropertyPlaceholder.getProperty("task.repeatInterval.backupStrategyMonitor"));

				CronExpression cronExpression;
				try {
					String linuxCronExpression = backupStrategy.getCronExpression();
					String quartzCronExpression = this.convertQuartzCronExpression(linuxCronExpression);
					cronExpression = new CronExpression(quartzCronExpression);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				// Takes the first fire time after now minus the interval. For example, with
				// interval 60000, now 02:30:20 and "0 30 2 * * ?", this gives 02:30:00 and diff
				// 20000, so the backup runs; at 02:31:20 the next time is the following 02:30,
				// diff is negative and the strategy is skipped.
				Date nextBackupDatetime = cronExpression.getTimeAfter(new Date(systemDao.getCurrentDateTime().getTime()-repeatInterval));
				long diff = date.getTime()-nextBackupDatetime.getTime();
				if(diff<0 || diff>repeatInterval) {
					continue;
				}
				
				try {
					//备份
					logger.info("自动备份");
					Map<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("servId", backupStrategy.getServ().getId());
					paramMap.put("type", backupStrategy.getType());
					paramMap.put("dbName", backupStrategy.getDbName());
					paramMap.put("tableNames", backupStrategy.getTableNames());
					paramMap.put("retention", backupStrategy.getRetention());
					paramMap.put("remark", "自动备份");
					this.servService.backup(paramMap, true);
				}catch (Exception e) {
					// A failed backup is only printed, and the loop goes on to the next strategy.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	
	/**
	 * 将linux crontab表达式 转成 quartz表达式
	 */
	private String convertQuartzCronExpression(String linuxCronExpression) {
		// Adds a leading seconds field of 0 and puts "?" in a day field. For example, "30 2 * *
		// 1-5" becomes "0 30 2 ? * 2,3,4,5,6" and "30 2 * * *" becomes "0 30 2 * * ?".
		String cronExpression = "";
		// Splitting on single spaces means doubled spaces give empty fields and a count other than
		// five, so null is returned.
		String[] arr = linuxCronExpression.split(" ");
		if(arr.length!=5) {
			return null;
		}
		if(arr[4].equals("*")) {
			arr[4] = "?";
		}else {
			// 周一：linux表达式是1，quartz表达式是2
			arr[4] = this.convertDayOfWeekField(arr[4]);
			//若设置每周几执行则日不能使用*填充，须使用？填充
			if(arr[2].equals("*")) {
				arr[2]="?";
			}
		}

		// 第一位加0：秒
		for (String part: arr) {
			cronExpression+=" "+part;
		}
		// The seconds value 0 goes in front of the string, which already starts with a space.
		cronExpression=0+cronExpression;
		return cronExpression;
	}

	private String convertDayOfWeekField(String field) {
		StringBuilder days = new StringBuilder();
		for (String item : field.split(",")) {
			String[] stepParts = item.split("/", 2);
			String[] range = stepParts[0].split("-", 2);
			int start, end, step;
			try {
				start = "*".equals(range[0]) ? 0 : Integer.parseInt(range[0]);
				end = "*".equals(range[0]) ? 6 : Integer.parseInt(range[range.length - 1]);
				step = stepParts.length > 1 ? Integer.parseInt(stepParts[1]) : 1;
				if (step < 1) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				// Items that are not numeric, such as day names, or that have a step below 1 are
				// passed through unchanged.
				days.append(",").append(item);
				continue;
			}
			for (int d = start; d <= end; d += step) {
				days.append(",").append(d % 7 + 1);
			}
		}
		// Drops the comma that was added before the first entry.
		return days.substring(1);
	}
}
