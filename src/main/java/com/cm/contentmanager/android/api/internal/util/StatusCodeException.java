package com.cm.contentmanager.android.api.internal.util;

/**
 * Thrown when a server answers with a status code the caller did not accept; the body the server
 * sent is kept in the message.
 */
public class StatusCodeException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private int statusCode;
	
	public StatusCodeException(int pStatusCode, String pBody) {
		// The body is joined as text, so a null body gives "Status code 400: null".
		super("Status code " + pStatusCode + ": " + pBody);
		statusCode = pStatusCode;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
}
