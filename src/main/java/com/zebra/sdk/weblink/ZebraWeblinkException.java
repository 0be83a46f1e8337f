/*
 * Thrown when a printer's weblink connection cannot be configured.
 */
package com.zebra.sdk.weblink;

public class ZebraWeblinkException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZebraWeblinkException(String message) {
		super(message);
	}

	public ZebraWeblinkException(String message, Throwable cause) {
		super(message, cause);
	}
}
