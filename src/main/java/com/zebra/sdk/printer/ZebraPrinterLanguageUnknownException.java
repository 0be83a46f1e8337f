/*
 * Thrown when the language of a printer cannot be found.
 */
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZebraPrinterLanguageUnknownException(String message) {
		super(message);
	}

	public ZebraPrinterLanguageUnknownException(String message, Throwable cause) {
		super(message, cause);
	}
}
