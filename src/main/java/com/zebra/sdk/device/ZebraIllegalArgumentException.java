/*
 * Thrown when an argument given to a printer operation is not valid.
 */
package com.zebra.sdk.device;

public class ZebraIllegalArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZebraIllegalArgumentException(String message) {
		super(message);
	}

	public ZebraIllegalArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
