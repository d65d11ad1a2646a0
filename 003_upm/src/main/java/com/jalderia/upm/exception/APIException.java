/*
 * Checked exception thrown by the services, with an optional message.
 */
package com.jalderia.upm.exception;

public class APIException extends Exception{
	private static final long serialVersionUID = 1L;
	
	public APIException() {
		super();
	}
	
	public APIException(String msg) {
		super(msg);
	}

}
