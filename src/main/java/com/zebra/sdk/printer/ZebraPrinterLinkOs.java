/*
 * A printer whose firmware answers the newer settings and status requests.
 */
package com.zebra.sdk.printer;

public interface ZebraPrinterLinkOs extends ZebraPrinter {

	LinkOsInformation getLinkOsInformation();
}
