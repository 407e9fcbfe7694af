/*
 * Checked, and its cause holds the failure underneath, such as SocketTimeoutException or
 * UnpackException in the tests.
 */
package com.yy.ent.commons.client;

/**
 * 网络异常：sending or receiving failed, and the connection has been made anew.
 */
public class NetworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
