/*
 * Thrown when an operation needs a Link-OS printer and the printer is not one.
 */
package com.zebra.sdk.printer;

public class NotALinkOsPrinterException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotALinkOsPrinterException() {
		super("This operation is not supported by the printer: it is not a Link-OS printer.");
	}
}
