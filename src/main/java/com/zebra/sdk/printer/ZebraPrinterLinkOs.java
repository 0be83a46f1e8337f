/*
 * A printer whose firmware answers the newer settings and status requests.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

public interface ZebraPrinterLinkOs extends ZebraPrinter {

	LinkOsInformation getLinkOsInformation();

	/**
	 * Sends the firmware file whatever version the printer runs, reporting to the handler, and waits
	 * (timeout ms, 0 for the default) for the printer to come back with the file's version.
	 */
	void updateFirmwareUnconditionally(String firmwareFilePath, long timeout, FirmwareUpdateHandler handler) throws ConnectionException, IOException, TimeoutException;

	/** Converts the TrueType font to the printer's TTF format and stores it under the path. */
	void downloadTtfFont(InputStream sourceInputStream, String pathOnPrinter) throws ConnectionException, IOException;

	/** Converts the TrueType font to the printer's TTE format and stores it under the path. */
	void downloadTteFont(InputStream sourceInputStream, String pathOnPrinter) throws ConnectionException, IOException;
}
