/*
 * Sends JSON requests over HTTP through one pooled client that every caller shares, with at most
 * 200 connections in all and 50 per route. The four public senders differ only in the verb and in
 * which http.properties key gives the read timeout, and each delegates to send. send builds and
 * executes the request, reads the body as UTF-8 and turns it into data via parseBody; for a status
 * outside 2xx it also fills the message via errorMsg. A failure to reach the host becomes
 * HttpConnectionException and any other I/O failure becomes HttpClientException. The bundle is
 * loaded when the class initializes, so a missing http.properties stops the class from loading.
 */
package com.jalderia.upm.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Descri : Http请求工具类（GET、POST、PUT、DELETE），请求与返回内容均为Json
 * 返回的RespJson中，status为HTTP状态码，data为解析后的返回内容（JSONObject或JSONArray，无内容时为null）
 */
public class HttpClientUtils {

	private static Logger logger = Logger.getLogger(HttpClientUtils.class);

	/**Http配置（http.properties）：http.socket.timeout、http.delete.socket.timeout，单位毫秒*/
	public static final ResourceBundle resource = ResourceBundle.getBundle("http");

	/**建立连接及从连接池获取连接的超时时间（毫秒）*/
	private static final int CONNECT_TIMEOUT = 10000;

	/**所有请求共用的客户端（内部带连接池）*/
	private static final CloseableHttpClient httpClient = HttpClients.custom()
			.setMaxConnTotal(200)
			.setMaxConnPerRoute(50)
			.build();

	/**
	 * 发送GET请求
	 * @param url 请求URL
	 * @param showLog 是否显示日志
	 */
	public static RespJson sendHttpGet(String url, boolean showLog) throws HttpClientException, HttpConnectionException {
		// GET, POST and PUT share http.socket.timeout; only DELETE reads a key of its own.
		return send("GET", url, null, getTimeout("http.socket.timeout"), showLog);
	}

	/**
	 * 发送POST请求
	 * @param url 请求URL
	 * @param paramJson Json格式的请求内容，为null时不带请求内容
	 * @param showLog 是否显示日志
	 */
	public static RespJson sendHttpPost(String url, String paramJson, boolean showLog) throws HttpClientException, HttpConnectionException {
		return send("POST", url, paramJson, getTimeout("http.socket.timeout"), showLog);
	}

	/**
	 * 发送PUT请求
	 * @param url 请求URL
	 * @param paramJson Json格式的请求内容，为null时不带请求内容
	 * @param showLog 是否显示日志
	 */
	public static RespJson sendHttpPut(String url, String paramJson, boolean showLog) throws HttpClientException, HttpConnectionException {
		return send("PUT", url, paramJson, getTimeout("http.socket.timeout"), showLog);
	}

	/**
	 * 发送DELETE请求
	 * @param url 请求URL
	 * @param showLog 是否显示日志
	 */
	public static RespJson sendHttpDelete(String url, boolean showLog) throws HttpClientException, HttpConnectionException {
		return send("DELETE", url, null, getTimeout("http.delete.socket.timeout"), showLog);
	}

	private static int getTimeout(String key) {
		// The key is read again on each call, so nothing is cached. A missing key throws
		// MissingResourceException and a non-numeric value throws NumberFormatException, and
		// neither is wrapped in the declared exceptions.
		return Integer.parseInt(resource.getString(key).trim());
	}

	/**
	 * 发送请求并把返回结果包装成RespJson
	 * 连接不上（拒绝连接、连接超时、主机不可达、域名无法解析）时抛出HttpConnectionException，
	 * 其余错误（如URL不合法、读取超时）抛出HttpClientException
	 */
	private static RespJson send(String method, String url, String paramJson, int socketTimeout, boolean showLog)
			throws HttpClientException, HttpConnectionException {
		HttpRequestBase request;
		try {
			// Any method string other than POST, PUT or DELETE falls to the default branch and is
			// sent as GET.
			switch(method) {
				case "POST":
					request = new HttpPost(url);
					break;
				case "PUT":
					request = new HttpPut(url);
					break;
				case "DELETE":
					request = new HttpDelete(url);
					break;
				default:
					request = new HttpGet(url);
			}
		}
		catch(IllegalArgumentException e) {
			// The URL does not parse; no request is sent.
			logger.error("HTTP " + method + " " + url + " URL不合法: " + e.getMessage());
			throw new HttpClientException(e.getMessage());
		}
		if(showLog) {
			logger.info("HTTP " + method + " " + url + (paramJson != null ? " " + paramJson : ""));
		}

		// A timeout while leasing from the pool or while connecting surfaces as
		// ConnectTimeoutException, and so as HttpConnectionException. A read that stalls past
		// socketTimeout throws SocketTimeoutException, which is only an IOException and so becomes
		// HttpClientException.
		request.setConfig(RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setConnectionRequestTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(socketTimeout)
				.build());
		request.setHeader("Accept", "application/json");
		// Only HttpPost and HttpPut can carry an entity, so a body given with GET or DELETE would
		// be dropped; their public senders pass null anyway.
		if(paramJson != null && request instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(paramJson, ContentType.APPLICATION_JSON));
		}

		try(CloseableHttpResponse response = httpClient.execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// A response without an entity, such as a 204, leaves body null, which parseBody maps
			// to null data. Reading the entity to its end also frees the pooled connection for
			// reuse.
			String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			if(showLog) {
				logger.info("HTTP " + method + " " + url + " -> " + status + (body != null ? " " + body : ""));
			}

			RespJson respJson = new RespJson();
			respJson.setStatus(status);
			respJson.setData(parseBody(body));
			// Example: a 404 whose body is {"msg":"no user"} gets msg "no user"; a 2xx response
			// keeps msg null.
			if(status < 200 || status >= 300) {
				respJson.setMsg(errorMsg(respJson.getData(), body, response.getStatusLine().getReasonPhrase()));
			}
			return respJson;
		}
		catch(ConnectException | ConnectTimeoutException | NoRouteToHostException | UnknownHostException e) {
			logger.error("HTTP " + method + " " + url + " 连接失败: " + e.getMessage());
			throw new HttpConnectionException(e.getMessage());
		}
		catch(IOException e) {
			logger.error("HTTP " + method + " " + url + " 请求失败: " + e.getMessage());
			throw new HttpClientException(e.getMessage());
		}
		finally {
			// Runs after the return and after either exception, so the connection is released even
			// when reading the body failed.
			request.releaseConnection();
		}
	}

	/**
	 * 解析返回内容：Json对象为JSONObject，Json数组为JSONArray，空内容为null，
	 * 不是Json时保留原文本
	 */
	private static Object parseBody(String body) {
		if(body == null || body.trim().isEmpty()) {
			return null;
		}
		try {
			// Besides objects and arrays, a bare JSON value such as 42 or true parses to that
			// value rather than staying text.
			return JSON.parse(body);
		}
		catch(RuntimeException e) {
			// A body that is not JSON, such as an HTML error page, makes the parser throw and is
			// kept as the raw string.
			return body;
		}
	}

	/**
	 * 出错时的提示信息：先取返回Json中的msg、message、error字段，再取返回文本，最后取HTTP状态描述
	 */
	private static String errorMsg(Object data, String body, String reasonPhrase) {
		if(data instanceof JSONObject) {
			JSONObject json = (JSONObject) data;
			// The first non-blank key wins, so {"error":"e","msg":"m"} yields "m". A JSON array or
			// plain-text body skips this loop and falls back to the body itself.
			for(String key : new String[] {"msg", "message", "error"}) {
				String value = json.getString(key);
				if(value != null && !value.trim().isEmpty()) {
					return value;
				}
			}
		}
		if(body != null && !body.trim().isEmpty()) {
			return body;
		}
		return reasonPhrase;
	}
}
