/*
 * Called when a printer that was restarted is back online.
 */
package com.zebra.sdk.printer;

public interface PrinterReconnectionHandler {

	void printerOnline(ZebraPrinterLinkOs printer, String firmwareVersion);
}
