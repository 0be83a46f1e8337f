/*
 * A Link-OS printer: a printer that also reports its Link-OS version.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.FirmwareUpdateHandler;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ZebraPrinterLinkOsImpl extends ZebraPrinterImpl implements ZebraPrinterLinkOs {
	private final LinkOsInformation linkOsInformation;

	public ZebraPrinterLinkOsImpl(Connection connection, PrinterLanguage language, LinkOsInformation linkOsInformation) {
		super(connection, language);
		this.linkOsInformation = linkOsInformation;
	}

	public LinkOsInformation getLinkOsInformation() {
		return linkOsInformation;
	}

	public void updateFirmwareUnconditionally(String firmwareFilePath, long timeout, FirmwareUpdateHandler handler) throws ConnectionException, IOException, TimeoutException {
		FirmwareUtil.updateFirmware(this, firmwareFilePath, timeout, handler);
	}
}
