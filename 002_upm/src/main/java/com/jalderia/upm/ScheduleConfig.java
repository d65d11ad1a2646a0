package com.jalderia.upm;

import com.jalderia.upm.task.BackupStrategyMonitorTask;
import com.jalderia.upm.task.DataCollectionTask;
import com.jalderia.upm.task.MonitorEventTask;
import com.jalderia.upm.task.TaskMonitorTask;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs the task beans on the intervals set in application.properties (unless
 * task.scheduling.enabled is false, as in the tests, which run them by hand).
 */
@Component
@ConditionalOnProperty(name = "task.scheduling.enabled", havingValue = "true", matchIfMissing = true)
public class ScheduleConfig {

    @Resource
    private TaskMonitorTask taskMonitorTask;

    @Resource
    private BackupStrategyMonitorTask backupStrategyMonitorTask;

    @Resource
    private DataCollectionTask dataCollectionTask;

    @Resource
    private MonitorEventTask monitorEventTask;

    @Scheduled(fixedDelayString = "${task.repeatInterval.taskMonitor}")
    public void taskMonitor() {
        taskMonitorTask.doTaskMonitor();
    }

    // BackupStrategyMonitorTask decides what is due from this same interval, so it runs at a fixed rate
    @Scheduled(fixedRateString = "${task.repeatInterval.backupStrategyMonitor}")
    public void backupStrategyMonitor() {
        backupStrategyMonitorTask.doBackup();
    }

    @Scheduled(fixedDelayString = "${task.repeatInterval.dataCollection}")
    public void dataCollection() {
        dataCollectionTask.dataCollection();
    }

    @Scheduled(fixedDelayString = "${task.repeatInterval.eventHandle}")
    public void eventHandle() {
        monitorEventTask.doEventHandleTask();
    }

    @Scheduled(fixedDelayString = "${task.repeatInterval.alarmHandle}")
    public void alarmHandle() {
        monitorEventTask.doAlamHandleTask();
    }
}
