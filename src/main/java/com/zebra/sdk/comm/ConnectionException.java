/*
 * Thrown when a connection to a printer cannot be opened, written or read.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
