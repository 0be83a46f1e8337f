/*
 * Thrown by a connection class whose constructor does not understand the connection string it is given.
 */
package com.zebra.sdk.comm.internal;

public class NotMyConnectionDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotMyConnectionDataException(String message) {
		super(message);
	}

	public NotMyConnectionDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
