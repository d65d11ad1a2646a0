/*
 * Tracks monitor events and alarms: the alarm and event listings and counts all take the same
 * free-form parameter map holding the time range and alarm status, and updateSend marks an event
 * as sent.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.MonitorEventEntity;

import java.util.List;
import java.util.Map;

public interface MonitorEventDao extends CrudDao<MonitorEventEntity> {
    // 获取send为false且type为alarm的数据列表
    List<MonitorEventEntity> listAlarmWithNoSend();

    // 根据from_time,to_time,alarm_status获取包含alarm信息的gmt_create_at数据列表
    List<MonitorEventEntity> listAlarm(Map<String, Object> map);

    // 根据from_time,to_time,alarm_status获取包含alarm信息的gmt_create_at和message数据列表
    List<MonitorEventEntity> listEvent(Map<String, Object> map);

    // 根据from_time,to_time,alarm_status获取告警数
    int countAlarm(Map<String, Object> map);

    // 根据from_time,to_time,alarm_status获取事件数
    int countEvent(Map<String, Object> map);

    // 修改send为true
    int updateSend(MonitorEventEntity monitorEventEntity);
}
