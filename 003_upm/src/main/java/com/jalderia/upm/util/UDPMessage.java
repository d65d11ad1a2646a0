/*
 * Plain holder for the fields of one event or alarm message. Every field is a String with a getter
 * and a setter, and none are validated or converted. Callers fill and read it one field at a time;
 * the class itself does no ordering or formatting of the fields for output.
 */
package com.jalderia.upm.util;

public class UDPMessage{
	/**
	 * Kept as free text, so the S/T values named in the comment are not enforced here.
	 */
	private String eventType;//事件类型（S/T）
	private String eventST;// 事件ST
	private String eventID;//事件ID
	private String system;//事件对应System
	private String component;//事件对应component
	private String item;//事件对应Item
	private String objID;//事件对应对象ID，无则不填
	private String locationID;//事件对应计算机ID(locationID)
	/**
	 * Severity is free text, and the class places no limits on its values.
	 */
	private String severity;//告警级别
	private String eventCode;//事件编码
	/**
	 * Stored as an already formatted string, so its format is set by whoever calls setTimestamp.
	 */
	private String timestamp;//告警产生时间
	private String msg;//告警消息
	private String msgAddn;//告警附加消息
	private String resv;//保留项
	
	/**
	 * These accessors store and return values exactly as given, and null is allowed for every
	 * field.
	 */
	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	public String getEventST() {
		return eventST;
	}
	public void setEventST(String eventST) {
		this.eventST = eventST;
	}
	public String getEventID() {
		return eventID;
	}
	public void setEventID(String eventID) {
		this.eventID = eventID;
	}
	public String getSystem() {
		return system;
	}
	public void setSystem(String system) {
		this.system = system;
	}
	public String getComponent() {
		return component;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	public String getItem() {
		return item;
	}
	public void setItem(String item) {
		this.item = item;
	}
	public String getObjID() {
		return objID;
	}
	public void setObjID(String objID) {
		this.objID = objID;
	}
	public String getLocationID() {
		return locationID;
	}
	public void setLocationID(String locationID) {
		this.locationID = locationID;
	}
	public String getSeverity() {
		return severity;
	}
	public void setSeverity(String severity) {
		this.severity = severity;
	}
	public String getEventCode() {
		return eventCode;
	}
	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getMsgAddn() {
		return msgAddn;
	}
	public void setMsgAddn(String msgAddn) {
		this.msgAddn = msgAddn;
	}
	public String getResv() {
		return resv;
	}
	public void setResv(String resv) {
		this.resv = resv;
	}
	
	
	
}
