/*
 * A printer whose firmware answers the newer settings and status requests.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.io.InputStream;

public interface ZebraPrinterLinkOs extends ZebraPrinter {

	LinkOsInformation getLinkOsInformation();

	/** Converts the TrueType font to the printer's TTF format and stores it under the path. */
	void downloadTtfFont(InputStream sourceInputStream, String pathOnPrinter) throws ConnectionException, IOException;

	/** Converts the TrueType font to the printer's TTE format and stores it under the path. */
	void downloadTteFont(InputStream sourceInputStream, String pathOnPrinter) throws ConnectionException, IOException;
}
