/*
 * Checked exception signalling an HTTP connection error, so callers must catch or declare it.
 */
package com.jalderia.upm.http;

/**
 * Descri : Http连接出错时抛出
 */

public class HttpConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpConnectionException() {
		super();
	}

	public HttpConnectionException(String msg) {
		super(msg);
	}
}
