/*
 * Exception raised by card printer operations, optionally carrying a numeric error code.
 */
package com.zebra.sdk.common.card.exceptions;

public class ZebraCardException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode;

	public ZebraCardException(String message) {
		super(message);
	}

	public ZebraCardException(String message, Throwable cause) {
		super(message, cause);
	}

	public ZebraCardException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/** The error code given at construction, or 0 when none was given. */
	public int getErrorCode() {
		return errorCode;
	}
}
