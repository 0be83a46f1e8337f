/*
 * A printer reached through a connection.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;

public interface ZebraPrinter {

	Connection getConnection();

	PrinterLanguage getPrinterControlLanguage();
}
