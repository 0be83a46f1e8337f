/*
 * A printer on an open connection that speaks the given control language.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinter;

/**
 * ZebraPrinterFactory builds this once it has read the language from device.languages; it sends
 * nothing itself and only hands back what it was given.
 */
public class ZebraPrinterImpl implements ZebraPrinter {
	/**
	 * Protected so that ZebraPrinterLinkOsImpl can write font data straight to it.
	 */
	protected final Connection connection;
	protected final PrinterLanguage language;

	public ZebraPrinterImpl(Connection connection, PrinterLanguage language) {
		this.connection = connection;
		this.language = language;
	}

	public Connection getConnection() {
		return connection;
	}

	public PrinterLanguage getPrinterControlLanguage() {
		return language;
	}
}
