/*
 * Reads and writes an on/off alarm switch held in a dictionary entry, forwards unsent monitor
 * events to a remote alert receiver as fixed-layout UDP datagrams, and lists alarms as JSON. The
 * switch value is the name of the entry with type "monitor_alarm" and code "switch". getSwitch and
 * updateSwitch read and write it, and sendHandleTask reads it on every run to decide whether to
 * send events or only mark them sent. sendHandleTask and getShowAlarm resolve each event's
 * service, host, cluster and business-system names by linear search through lists loaded once per
 * call. sendHandleTask then passes each message to sendUDP and records the outcome through
 * updateToDB.
 */
package com.jalderia.upm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dao.DictDao;
import com.jalderia.upm.dao.MonitorEventDao;
import com.jalderia.upm.dao.SystemConfigDao;
import com.jalderia.upm.entity.AreaEntity;
import com.jalderia.upm.entity.BusinessSubSystemEntity;
import com.jalderia.upm.entity.BusinessSystemEntity;
import com.jalderia.upm.entity.ClusterEntity;
import com.jalderia.upm.entity.DefinitionMetricEntity;
import com.jalderia.upm.entity.DictEntity;
import com.jalderia.upm.entity.HostEntity;
import com.jalderia.upm.entity.MonitorEventEntity;
import com.jalderia.upm.entity.ServEntity;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SystemConfigEntity;
import com.jalderia.upm.exception.APIException;
import com.jalderia.upm.http.RespJson;
import com.jalderia.upm.http.RespJsonFactory;
import com.jalderia.upm.util.UDPMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorAlarmService extends BaseService {

	/**
	 * Compared with the dictionary entry's name: only the exact text "off" disables sending, and
	 * any other value, including different case, counts as on.
	 */
	public static final String SWITCH_ON = "on";
	public static final String SWITCH_OFF = "off";
	@Resource
	private DictDao dictDao;
	@Resource
	MonitorEventDao monitorEventDao;
	@Resource
	SystemConfigDao systemConfigDao;

	/**
	 * Returns {"value": <entry name>}. A missing entry is raised as an exception inside the try,
	 * so it reaches the caller like any DAO failure: logged and rethrown as an APIException
	 * carrying the original message.
	 */
	public RespJson getSwitch() throws APIException {
		try {
			JSONObject obj = new JSONObject();
			DictEntity dictEntity = dictDao.getByDictTypeCodeAndDictCode("monitor_alarm", "switch");
			if (dictEntity == null)
				throw new Exception("dictDao:未找到告警开关配置");
			obj.put("value", dictEntity.getName());
			return RespJsonFactory.buildOK(obj);
		} catch (Exception e) {
			logger.error("获取告警开关异常", e);
			throw new APIException("获取告警开关异常:" + e.getMessage());
		}
	}

	/**
	 * Stores the value unchecked as the entry name. Because sendHandleTask only tests for "off",
	 * writing any other text turns sending on.
	 */
	public RespJson updateSwitch(String value) throws APIException {
		try {
			DictEntity dict = dictDao.getByDictTypeCodeAndDictCode("monitor_alarm", "switch");
			if (dict == null)
				throw new Exception("dictDao:未找到告警开关配置");
			dict.setName(value);
			dictDao.update(dict);
			return RespJsonFactory.buildOK();
		} catch (Exception e) {
			logger.error("更新告警开关异常", e);
			throw new APIException("更新告警开关异常:" + e.getMessage());
		}
	}

	/**
	 * Loads the events the DAO reports as unsent and either marks them all sent (switch off) or
	 * builds and sends one datagram per event. Events whose service or host cannot be resolved are
	 * marked sent without sending. Only events whose datagram was handed off successfully also get
	 * a send timestamp. Every exception is logged and swallowed, so a failure ends the run
	 * quietly.
	 */
	public void sendHandleTask() {
		try {
			// Defaults to on, so a missing switch entry does not silence alarms; only a stored
			// "off" changes it.
			String valueStr = SWITCH_ON;
			boolean isSwitchOn = true;

			DictEntity dictEntity = dictDao.getByDictTypeCodeAndDictCode("monitor_alarm", "switch");
			if (dictEntity == null) {
				logger.warn("监控开关获取为ull,告警默认发送");
			} else {
				valueStr = dictEntity.getName();
			}
			if (valueStr.equals(SWITCH_OFF)) {
				isSwitchOn = false;
			}
			List<MonitorEventEntity> eventEntities = monitorEventDao.listAlarmWithNoSend();
			if (eventEntities == null) {
				return;
			}
			// With the switch off, each pending event is flagged as sent and saved without any
			// message being built or sent.
			if (isSwitchOn == false) {
				// 不做任何操作设置为ture
				for (MonitorEventEntity eventEntity : eventEntities) {
					eventEntity.setSend(true);
					this.updateToDB(eventEntity);
				}
				return;
			}

			// Without a config row nothing is sent and no event is marked, so the events remain
			// unsent.
			SystemConfigEntity configEntity = systemConfigDao.getSysConfig();
			if (configEntity == null) {
				logger.error("get fail :the remote alert system config ip:prot form tb_sys_config");
				return;
			}
			String UDP_IP = configEntity.getAlertUdpIp();
			String UDP_PORT = configEntity.getAlertUdpPort();
			// Reference lists are loaded once per run and searched linearly for each event, so the
			// cost grows with events times entries.
			List<ClusterEntity> clusters = clusterDao.listWithoutAssociation();
			List<ServEntity> servs = servDao.listWithoutAssociation();
			List<HostEntity> hosts = hostDao.listWithoutAssociation();
			List<BusinessSystemEntity> businessSystemEntities = businessSystemDao.listWithoutAssociation();
			List<BusinessSubSystemEntity> businessSubSystemEntities = businessSubSystemDao.listWithoutAssociation();
			List<AreaEntity> areas = areaDao.listWithoutAssociation();
			List<SiteEntity> sites = siteDao.listWithoutAssociation();
			int sendFailCount = 0;
			for (MonitorEventEntity eventEntity : eventEntities) {
				UDPMessage message = new UDPMessage();
				// Creation time as decimal epoch milliseconds. A long has at most 19 digits, so
				// the text always fits the 19-byte timestamp field.
				message.setTimestamp(Long.toString(eventEntity.getCreateTimestamp().getTime()));
				message.setEventType("O");
				message.setEventST("O");
				message.setEventID(eventEntity.getId());
				message.setObjID(eventEntity.getObj());
				message.setEventCode(eventEntity.getId());
				String level = eventEntity.getLevel();
				// Maps the four known level strings to one-letter severity codes: critical→F,
				// warning→W, normal→D, info→I.
				if (level.equals("critical")) {
					message.setSeverity("F");
				} else if (level.equals("warning")) {
					message.setSeverity("W");
				} else if (level.equals("normal")) {
					message.setSeverity("D");
				} else if (level.equals("info")) {
					message.setSeverity("I");
				}
				String clusterName = null;
				String hostName = null;
				String hostIp = null;
				String systemName = null;
				String subSystemName = null;
				String servName = null;
				String areaName = null;
				boolean hostFind = false;
				boolean servFind = false;
				if (servs != null && eventEntity.getServId() != null)
					for (ServEntity serv : servs) {
						if (serv.getId().equals(eventEntity.getServId())) {
							servName = serv.getServName();
							servFind = true;
							break;
						}
					}
				// A non-host event whose service id is null or unknown is marked sent and skipped.
				// It is therefore dropped rather than offered again.
				if (servFind == false && !eventEntity.getObjType().equals("host")) {
					logger.warn(" sendHandleTask:eventEntityid " + eventEntity.getId() + ":dont find serve");
					eventEntity.setSend(true);
					this.updateToDB(eventEntity);
					continue;
				}

				if (hosts != null) {
					for (HostEntity host : hosts) {
						// Hosts with a null relate id are skipped so equals is never called on
						// null. An event with a null host relate id matches no host.
						if (host.getRelateId() == null)
							continue;
						if (host.getRelateId().equals(eventEntity.getHostRelateId())) {
							hostName = host.getName();
							hostIp = host.getSshIp();
							hostFind = true;
							break;
						}
					}
				}

				// A host event with no matching host is likewise marked sent and skipped. A
				// service event still proceeds, with null host name and IP.
				if (hostFind == false && eventEntity.getObjType().equals("host")) {
					logger.warn(" sendHandleTask:eventEntityid " + eventEntity.getId() + ":dont find host");
					eventEntity.setSend(true);
					this.updateToDB(eventEntity);
					continue;
				}
				if (clusters != null) {
					for (ClusterEntity cluster : clusters) {
						if (cluster.getId().equals(eventEntity.getClusterId())) {
							clusterName = cluster.getName();
							break;
						}
					}
				}
				if (areas != null) {
					for (AreaEntity area : areas) {
						if (area.getId().equals(eventEntity.getAreaId())) {
							areaName = area.getName();
							break;
						}
					}
				}
				// Starts as the literal text "null" rather than a null reference, so an unmatched
				// site still yields printable text in msg and the location field.
				String SiteName = "null";
				if (sites != null) {
					for (SiteEntity site : sites) {
						if (site.getId().equals(eventEntity.getSiteId())) {
							SiteName = site.getName();
							break;
						}
					}
				}
				if (businessSystemEntities != null && eventEntity.getSystemId() != null) {
					for (BusinessSystemEntity businessSystem : businessSystemEntities) {
						if (businessSystem.getId().equals(eventEntity.getSystemId())) {
							systemName = businessSystem.getName();
							break;
						}
					}
				}
				if (businessSubSystemEntities != null && eventEntity.getSubSystemId() != null) {
					for (BusinessSubSystemEntity businessSubSystem : businessSubSystemEntities) {
						if (businessSubSystem.getId().equals(eventEntity.getSubSystemId())) {
							subSystemName = businessSubSystem.getName();
							break;
						}
					}
				}
				// Unresolved names are concatenated as "null". For example, a service event with
				// no host in cluster c1 gives "c1:null:null".
				message.setSystem(clusterName + ":" + hostName + ":" + hostIp);
				message.setItem(eventEntity.getMetric());
				message.setLocationID(SiteName);
				String alarmTypeDes = null;
				// Host events get a fixed description. Other object types are looked up by name,
				// and the raw type string is used when no description is found.
				switch (eventEntity.getObjType()) {
					case "host":
						alarmTypeDes = "服务器";
						break;
					default:
						alarmTypeDes = definitionSubServDao.getNameDesByDefinitionSubServName(eventEntity.getObjType());
						if (alarmTypeDes == null)
							alarmTypeDes = eventEntity.getObjType();
				}
				message.setComponent(eventEntity.getOwner() + ":" + eventEntity.getObjType());
				String msg = "";
				String metricDes = eventEntity.getMetric();
				// Falls back to the raw metric name when the cache has no definition for it.
				DefinitionMetricEntity metricEntity = definitionMetricCache
						.getMetricEntityByMetric(eventEntity.getMetric());
				if (metricEntity != null) {
					metricDes = metricEntity.getDescription();
				}
				// Host events describe site, cluster, host and IP. Service events describe site,
				// system, subsystem and service. Both end with type, metric description and value.
				if (eventEntity.getObjType().equals("host")) {
					msg = "[DBAAS2.0]" + SiteName + clusterName + hostName + hostIp + alarmTypeDes + "的" + metricDes
							+ eventEntity.getValue();
				} else {
					msg = "[DBAAS2.0]" + SiteName + systemName + subSystemName + servName + " " + alarmTypeDes + "的" + metricDes
							+ eventEntity.getValue();
				}
				message.setMsg(msg);
				message.setMsgAddn("");
				message.setResv("");
				// The port is parsed for every event. A non-numeric port throws, and the outer
				// catch logs it and ends the whole run.
				if (sendUDP(message, UDP_IP, Integer.parseInt(UDP_PORT)) == true) {
					eventEntity.setSend(true);
					eventEntity.setSendTimestap(new Date());
					this.updateToDB(eventEntity);
					logger.info("send alarm to " + UDP_IP + ":" + UDP_PORT + " ok. the msg:" + msg);
				} else {
					// The counter is cumulative for the run, not consecutive. After 100 failed
					// sends the loop stops, and failed and remaining events stay unmarked.
					sendFailCount++;
					if (sendFailCount >= 100) {
						logger.error("sendUDP fail to  remote alert system  for " + "100" + " times");
						break;
					}
				}

			}
		} catch (Exception e) {
			logger.error("sendHandleTask fail:", e);
		}
	}

	/**
	 * Persists only the send state through updateSend. It returns false on failure, but the
	 * callers here ignore the result, so a failed update shows up only in the log.
	 */
	private Boolean updateToDB(MonitorEventEntity monitorEventEntity) {

		try {
			monitorEventDao.updateSend(monitorEventEntity);

			return true;
		} catch (Exception e) {
			logger.error("monitorEventDao.update  fail:" + e);
			return false;
		}
	}

	/**
	 * Returns a JSON array of alarms matched by paramMap, each enriched with cluster, service,
	 * host, system and subsystem names. Keys start as null and are overwritten when a match is
	 * found. A null DAO result gives an empty array.
	 */
	public RespJson getShowAlarm(Map<String, Object> paramMap) throws APIException {
		try {
			JSONArray ret = new JSONArray();

			List<MonitorEventEntity> eventEntities = monitorEventDao.listAlarm(paramMap);
			if (eventEntities == null) {
				return RespJsonFactory.buildOK(ret);
			}
			List<ClusterEntity> clusters = clusterDao.listWithoutAssociation();
			List<ServEntity> servs = servDao.listWithoutAssociation();
			List<HostEntity> hosts = hostDao.listWithoutAssociation();
			List<BusinessSystemEntity> businessSystemEntities = businessSystemDao.listWithoutAssociation();
			List<BusinessSubSystemEntity> businessSubSystemEntities = businessSubSystemDao.listWithoutAssociation();
			for (MonitorEventEntity eventEntity : eventEntities) {
				JSONObject object = new JSONObject();
				object.put("name", eventEntity.getMetric());
				object.put("value", eventEntity.getValue());
				object.put("level", eventEntity.getLevel());
				object.put("create_time", eventEntity.getCreateTimestamp());
				object.put("owner", eventEntity.getOwner());
				object.put("cluster_name", null);

				boolean servFind = false;
				object.put("serv_name", null);
				if (servs != null && eventEntity.getServId() != null)
					for (ServEntity serv : servs) {
						if (serv.getId().equals(eventEntity.getServId())) {
							object.put("serv_name", serv.getServName());
							servFind = true;
							break;
						}
					}
				// Applies the same filtering as sendHandleTask: non-host events without a known
				// service and host events without a known host are left out. They are only
				// omitted, not marked as sent.
				if (servFind == false && !eventEntity.getObjType().equals("host"))
					continue;
				boolean hostFind = false;
				object.put("host_name", null);
				if (hosts != null) {
					for (HostEntity host : hosts) {
						if (host.getRelateId() == null)
							continue;
						if (host.getRelateId().equals(eventEntity.getHostRelateId())) {
							object.put("host_name", host.getName());
							hostFind = true;
							break;
						}
					}
				}

				if (hostFind == false && eventEntity.getObjType().equals("host")) {
					continue;
				}
				if (clusters != null) {
					for (ClusterEntity cluster : clusters) {
						if (cluster.getId().equals(eventEntity.getClusterId())) {
							object.put("cluster_name", cluster.getName());
							break;
						}
					}
				}
				object.put("system_name", null);
				if (businessSystemEntities != null && eventEntity.getSystemId() != null) {
					for (BusinessSystemEntity businessSystem : businessSystemEntities) {
						if (businessSystem.getId().equals(eventEntity.getSystemId())) {
							object.put("system_name", businessSystem.getName());
							break;
						}
					}
				}

				object.put("subsystem_name", null);
				if (businessSubSystemEntities != null && eventEntity.getSubSystemId() != null) {
					for (BusinessSubSystemEntity businessSubSystem : businessSubSystemEntities) {
						if (businessSubSystem.getId().equals(eventEntity.getSubSystemId())) {
							object.put("subsystem_name", businessSubSystem.getName());
							break;
						}
					}
				}
				ret.add(object);
			}
			return RespJsonFactory.buildOK(ret);

		} catch (Exception e) {
			logger.error("getShowAlarm fail:", e);
			throw new APIException("getShowAlarm fail:" + e.getMessage());
		}

	}

	/**
	 * Serialises the message into one space-padded byte record and sends it as a single datagram.
	 * It returns true only if building and sending completed without an exception.
	 */
	private Boolean sendUDP(UDPMessage message, String ip, int port) {

		try {

			// msg is written GBK-encoded, so its length must be measured in GBK too
			int msg_len = message.getMsg().getBytes("GBK").length;
			int msgAddn_len = message.getMsgAddn().length();
			int resv_len = message.getResv().length();
			// A 474-byte fixed header (offsets 0–473) is followed by msg, a 4-byte addn length,
			// addn, a 4-byte resv length and resv. With a 60-byte msg and empty addn and resv:
			// 474+60+4+0+4+0 = 542.
			int length = 474 + msg_len + 4 + msgAddn_len + 4 + resv_len;

			byte[] b = new byte[length];
			// Pre-filling with spaces pads every field shorter than its slot, so no explicit
			// padding is needed per field.
			for (int i = 0; i < b.length; i++) {
				b[i] = 0x20;
			}
			int offset_lengthByte = 0;
			// Total length is written as left-aligned decimal ASCII in 4 bytes, e.g. "542"
			// followed by one space. Longer numbers keep only their first four digits.
			byte[] lengthByte = String.valueOf(length).getBytes();
			int len_lengthByte = lengthByte.length;
			if (len_lengthByte > 4)
				len_lengthByte = 4;
			System.arraycopy(lengthByte, 0, b, offset_lengthByte, len_lengthByte);

			int offset_eventTypeByte = 4;
			byte[] eventTypeByte = message.getEventType().getBytes();
			int len_eventTypeByte = eventTypeByte.length;
			if (len_eventTypeByte > 1)
				len_eventTypeByte = 1;
			System.arraycopy(eventTypeByte, 0, b, offset_eventTypeByte, len_eventTypeByte);

			int offset_eventSTByte = 5;
			byte[] eventSTByte = message.getEventST().getBytes();
			int len_eventSTByte = eventSTByte.length;
			if (len_eventSTByte > 1)
				len_eventSTByte = 1;
			System.arraycopy(eventSTByte, 0, b, offset_eventSTByte, len_eventSTByte);

			// Each fixed field is copied at its offset and cut to its width, and each next offset
			// equals the previous offset plus width. Event id 6+32=38, system 38+100=138,
			// component 138+100=238, item 238+100=338, objID 338+100=438.
			int offset_eventID = 6;
			byte[] eventIDByte = message.getEventID().getBytes();
			int len_eventIDByte = eventIDByte.length;
			if (len_eventIDByte > 32)
				len_eventIDByte = 32;
			System.arraycopy(eventIDByte, 0, b, offset_eventID, len_eventIDByte);

			int offset_system = 38;
			byte[] systemByte = message.getSystem().getBytes("GBK");
			int len_systemByte = systemByte.length;
			if (len_systemByte > 100)
				len_systemByte = 100;
			System.arraycopy(systemByte, 0, b, offset_system, len_systemByte);

			int offset_component = 138;
			byte[] componentByte = message.getComponent().getBytes("GBK");
			int len_componentByte = componentByte.length;
			if (len_componentByte > 100)
				len_componentByte = 100;
			System.arraycopy(componentByte, 0, b, offset_component, len_componentByte);

			int offset_item = 238;
			byte[] itemByte = message.getItem().getBytes("GBK");
			int len_itemByte = itemByte.length;
			if (len_itemByte > 100)
				len_itemByte = 100;
			System.arraycopy(itemByte, 0, b, offset_item, len_itemByte);

			int offset_objID = 338;
			byte[] objIDByte = message.getObjID().getBytes();
			int len_objIDByte = objIDByte.length;
			if (len_objIDByte > 100)
				len_objIDByte = 100;
			System.arraycopy(objIDByte, 0, b, offset_objID, len_objIDByte);

			// Only two bytes of the location are kept, so the default "null" is sent as "nu".
			int offset_locationID = 438;
			byte[] locationIDByte = message.getLocationID().getBytes();
			int len_locationIDByte = locationIDByte.length;
			if (len_locationIDByte > 2)
				len_locationIDByte = 2;
			System.arraycopy(locationIDByte, 0, b, offset_locationID, len_locationIDByte);

			int offset_severity = 440;
			byte[] severityByte = message.getSeverity().getBytes();
			int len_severityByte = severityByte.length;
			if (len_severityByte > 1)
				len_severityByte = 1;
			System.arraycopy(severityByte, 0, b, offset_severity, len_severityByte);

			// Event code shares the event id value but keeps at most 10 bytes at 441–450. The
			// timestamp follows at 451–469 and the msg length at 470–473.
			int offset_eventCode = 441;
			byte[] eventCodeByte = message.getEventCode().getBytes();
			int len_eventCodeByte = eventCodeByte.length;
			if (len_eventCodeByte > 10)
				len_eventCodeByte = 10;
			System.arraycopy(eventCodeByte, 0, b, offset_eventCode, len_eventCodeByte);

			int offset_timestamp = 451;
			byte[] timestampByte = message.getTimestamp().getBytes();
			int len_timestampByte = timestampByte.length;
			if (len_timestampByte > 19)
				len_timestampByte = 19;
			System.arraycopy(timestampByte, 0, b, offset_timestamp, len_timestampByte);

			int offset_msgLen = 470;
			byte[] msgLenByte = String.valueOf(msg_len).getBytes();
			int len_msgLenByte = msgLenByte.length;
			if (len_msgLenByte > 4)
				len_msgLenByte = 4;
			System.arraycopy(msgLenByte, 0, b, offset_msgLen, len_msgLenByte);

			int offset_msg = 474;
			byte[] msgByte = message.getMsg().getBytes("GBK");
			int len_msgByte = msgByte.length;
			if (len_msgLenByte > 4096)
				len_msgLenByte = 4096;
			System.arraycopy(msgByte, 0, b, offset_msg, len_msgByte);

			// From here offsets shift with msg_len. With msg_len 60 and empty addn, the addn
			// length sits at 534, addn and the resv length at 538, and resv at 542.
			int offset_msgAddnLen = 474 + msg_len;
			byte[] msgAddnLenByte = String.valueOf(msgAddn_len).getBytes();
			int len_msgAddnLenByte = msgAddnLenByte.length;
			if (len_msgLenByte > 4)
				len_msgLenByte = 4;
			System.arraycopy(msgAddnLenByte, 0, b, offset_msgAddnLen, len_msgAddnLenByte);

			int offset_msgAddn = 478 + msg_len;
			byte[] msgAddnByte = message.getMsgAddn().getBytes();
			int len_msgAddnByte = msgAddnByte.length;
			if (len_msgAddnByte > 1024)
				len_msgAddnByte = 1024;
			System.arraycopy(msgAddnByte, 0, b, offset_msgAddn, len_msgAddnByte);

			int offset_resvLen = 478 + msg_len + msgAddn_len;
			byte[] resvLenByte = String.valueOf(resv_len).getBytes();
			int len_resvLenByte = resvLenByte.length;
			if (len_resvLenByte > 4)
				len_resvLenByte = 4;
			System.arraycopy(resvLenByte, 0, b, offset_resvLen, len_resvLenByte);

			int offset_resv = 482 + msg_len + msgAddn_len;
			byte[] resvByte = message.getResv().getBytes();
			int len_resvByte = resvByte.length;
			if (len_resvByte > 1024)
				len_resvByte = 1024;
			System.arraycopy(resvByte, 0, b, offset_resv, len_resvByte);

			// A new socket is opened for each datagram and closed by try-with-resources. A
			// successful send only means the packet was handed to the network, since UDP gives no
			// delivery confirmation.
			try (DatagramSocket datagramSocket = new DatagramSocket()) {
				InetAddress destination = InetAddress.getByName(ip);
				DatagramPacket datagramPacket = new DatagramPacket(b, b.length, destination, port);
				datagramSocket.send(datagramPacket);
			}
			return true;
		} catch (Exception e) {
			logger.error("sendUDP fail:" + e);
			return false;
		}
	}
}
