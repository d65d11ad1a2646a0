/*
 * Checked exception signalling a failed HTTP request, with an optional message.
 */
package com.jalderia.upm.http;

/**
 * Descri : Http请求失败时抛出
 */
public class HttpClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpClientException() {
		super();
	}

	public HttpClientException(String msg) {
		super(msg);
	}
}
