/*
 * Creates the printer object for an open connection. The control language comes from the
 * printer's device.languages setting; a printer that reports appl.link_os_version is Link-OS.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.internal.ZebraPrinterImpl;
import com.zebra.sdk.printer.internal.ZebraPrinterLinkOsImpl;

public class ZebraPrinterFactory {

	public static ZebraPrinter getInstance(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
		String languages = SGD.GET("device.languages", connection);
		PrinterLanguage language = PrinterLanguage.getLanguage(languages);
		if (language == null) {
			throw new ZebraPrinterLanguageUnknownException("Unable to determine the printer language: " + languages);
		}
		return new ZebraPrinterImpl(connection, language);
	}

	/** Returns the Link-OS printer on the connection, or null when the printer is not Link-OS. */
	public static ZebraPrinterLinkOs getLinkOsPrinter(Connection connection) throws ConnectionException {
		try {
			return createLinkOsPrinter(getInstance(connection));
		} catch (ZebraPrinterLanguageUnknownException e) {
			throw new ConnectionException(e.getMessage(), e);
		}
	}

	/** Returns the printer as a Link-OS printer, or null when it does not report a Link-OS version. */
	public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer) throws ConnectionException {
		if (printer instanceof ZebraPrinterLinkOs) {
			return (ZebraPrinterLinkOs) printer;
		}
		String version = SGD.GET("appl.link_os_version", printer.getConnection());
		if (!version.matches("\\d+(\\.\\d+)?")) {
			return null;
		}
		return new ZebraPrinterLinkOsImpl(printer.getConnection(), printer.getPrinterControlLanguage(), new LinkOsInformation(version));
	}
}
