/*
 * Thrown when printer discovery cannot run.
 */
package com.zebra.sdk.printer.discovery;

/**
 * Checked, so a subnet or address that cannot be parsed or resolved is reported to the caller
 * before any discovery thread starts.
 */
public class DiscoveryException extends Exception {

	private static final long serialVersionUID = 1L;

	public DiscoveryException(String message) {
		super(message);
	}

	public DiscoveryException(String message, Throwable cause) {
		super(message, cause);
	}
}
