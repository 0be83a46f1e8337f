/*
 * A Link-OS printer: a printer that also reports its Link-OS version, and takes fonts converted
 * by FontConverterZpl.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.FirmwareUpdateHandler;
import com.zebra.sdk.printer.FontConverterZpl;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

/**
 * createLinkOsPrinter builds this from a plain printer's connection and language once
 * appl.link_os_version reads as a number such as 2 or 6.3, so both objects share one connection.
 */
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
		// Passing this lets FirmwareUtil write to this printer's connection, close it after the
		// download and reopen it while polling appl.name.
		FirmwareUtil.updateFirmware(this, firmwareFilePath, timeout, handler);
	}

	public void downloadTtfFont(InputStream sourceInputStream, String pathOnPrinter) throws ConnectionException, IOException {
		// The converted font is buffered in memory and sent in a single write, so nothing reaches
		// the printer if conversion throws part-way.
		ByteArrayOutputStream font = new ByteArrayOutputStream();
		FontConverterZpl.saveAsTtfPrinterFont(sourceInputStream, font, pathOnPrinter);
		connection.write(font.toByteArray());
	}

	public void downloadTteFont(InputStream sourceInputStream, String pathOnPrinter) throws ConnectionException, IOException {
		ByteArrayOutputStream font = new ByteArrayOutputStream();
		// Same flow as downloadTtfFont; only the converter's output format differs.
		FontConverterZpl.saveAsTtePrinterFont(sourceInputStream, font, pathOnPrinter);
		connection.write(font.toByteArray());
	}
}
