/* Prints firmware update progress when verbose and forwards each callback to the wrapped handler. */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.FirmwareUpdateHandler;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

/**
 * Printing comes before forwarding, so console output for a callback appears before whatever the
 * wrapped handler does with it.
 */
public class FirmwareUpdateHandlerVerboseDecorator implements FirmwareUpdateHandler {
	private final boolean verbose;
	private final String connectionString;
	private final String firmwarePath;
	private final FirmwareUpdateHandler inner;

	public FirmwareUpdateHandlerVerboseDecorator(boolean verbose, String connectionString, String firmwarePath, FirmwareUpdateHandler inner) {
		this.verbose = verbose;
		this.connectionString = connectionString;
		this.firmwarePath = firmwarePath;
		this.inner = inner;
	}

	public void progressUpdate(int percentComplete, int bytesWritten) {
		if (verbose) {
			// The leading \r returns to the start of the line, so successive progress reports
			// overwrite one line instead of scrolling.
			System.out.printf("\rSending %s to %s: %d%% (%d bytes)", firmwarePath, connectionString, percentComplete, bytesWritten);
		}
		inner.progressUpdate(percentComplete, bytesWritten);
	}

	public void firmwareDownloadComplete() {
		if (verbose) {
			// The leading %n ends the progress line that the \r updates left open.
			System.out.printf("%nFirmware download complete, waiting for printer to restart...%n");
		}
		inner.firmwareDownloadComplete();
	}

	/**
	 * The parameter connectionString, not the field of the same name, is the one printed.
	 */
	public void printerOnline(ZebraPrinterLinkOs printer, String connectionString) {
		if (verbose) {
			String version;
			try {
				// A failed appl.name read prints unknown instead of throwing, so inner is still
				// notified.
				version = FirmwareUtil.getFWVersionFromPrinterConnection(printer.getConnection());
			} catch (ConnectionException e) {
				version = "unknown";
			}
			System.out.printf("Printer %s is back online, firmware version %s%n", connectionString, version);
		}
		inner.printerOnline(printer, connectionString);
	}
}
