/*
 * Thrown when a certificate file cannot be read or converted.
 */
package com.zebra.sdk.certificate;

public class ZebraCertificateException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZebraCertificateException(String message) {
		super(message);
	}

	public ZebraCertificateException(String message, Throwable cause) {
		super(message, cause);
	}
}
