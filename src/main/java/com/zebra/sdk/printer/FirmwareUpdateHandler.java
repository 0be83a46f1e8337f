/* Callbacks a firmware update reports its progress through. */
package com.zebra.sdk.printer;

public interface FirmwareUpdateHandler {
	void progressUpdate(int percentComplete, int bytesWritten);

	void firmwareDownloadComplete();

	void printerOnline(ZebraPrinterLinkOs printer, String connectionString);
}
