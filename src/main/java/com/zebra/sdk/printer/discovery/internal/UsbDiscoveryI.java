/* A platform-specific USB printer lister. */
package com.zebra.sdk.printer.discovery.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterFilter;
import com.zebra.sdk.printer.discovery.DiscoveredUsbPrinter;

import java.util.List;

/**
 * UsbDiscoverer picks one implementation per call by operating system and turns its
 * ConnectionException into a DiscoveryException.
 */
public interface UsbDiscoveryI {
    List<DiscoveredUsbPrinter> getPrinters(DiscoveredPrinterFilter filter) throws ConnectionException;
}
