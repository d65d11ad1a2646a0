/*
 * Plain bean for one reply. HttpClientUtils sets status and data on every reply and sets msg only
 * for a status outside 2xx; it never sets code, which stays null there.
 */
package com.jalderia.upm.http;

/**
 * Descri : 请求返回结果的包装Json对象
 * status为HTTP状态码，msg为提示信息，data为返回数据，code为业务代码
 */
public class RespJson {

	/**HTTP状态码*/
	private Integer status;

	/**提示信息*/
	private String msg;

	/**返回数据*/
	private Object data;

	/**业务代码*/
	private Integer code;

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}
}
