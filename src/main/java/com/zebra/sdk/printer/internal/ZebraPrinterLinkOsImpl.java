/*
 * A Link-OS printer: a printer that also reports its Link-OS version.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

public class ZebraPrinterLinkOsImpl extends ZebraPrinterImpl implements ZebraPrinterLinkOs {
	private final LinkOsInformation linkOsInformation;

	public ZebraPrinterLinkOsImpl(Connection connection, PrinterLanguage language, LinkOsInformation linkOsInformation) {
		super(connection, language);
		this.linkOsInformation = linkOsInformation;
	}

	public LinkOsInformation getLinkOsInformation() {
		return linkOsInformation;
	}
}
