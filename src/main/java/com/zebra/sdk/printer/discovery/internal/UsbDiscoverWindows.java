/*
 * Lists USB printers on Windows. It asks NativeUsbAdapter for printer addresses and builds a
 * DiscoveredUsbPrinter for each one. Each printer goes, together with the result list and the
 * filter, to the inherited loadZebraPrintersIntoArray.
 */
package com.zebra.sdk.printer.discovery.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.NativeUsbAdapter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterFilter;
import com.zebra.sdk.printer.discovery.DiscoveredUsbPrinter;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class allows you to search for Zebra printers connected to the host
 * over USB in order to get a {@link UsbConnection} for communication with the printer.
 *
 */
public class UsbDiscoverWindows extends UsbDiscoverer implements UsbDiscoveryI {

	/**
	 * Factory hook that getPrinters calls once per address; a subclass can override it to build
	 * the printer another way.
	 */
	protected DiscoveredUsbPrinter getDiscoveredPrinter(String address) throws ConnectionException {
		return new DiscoveredUsbPrinter(address);
	}

	@Override
	public List<DiscoveredUsbPrinter> getPrinters(DiscoveredPrinterFilter discoveredPrinterFilter)
			throws ConnectionException {

		ArrayList<DiscoveredUsbPrinter> usbPrinterList = new ArrayList<>();
		// A null result is treated as no printers, and an empty list is returned.
		String[] printerList = NativeUsbAdapter.EnumeratePrinters();

		// find all the printers and add it into a list
		if (printerList != null) {
			for (String printerAddress : printerList) {
				// A ConnectionException for any single address ends the whole call, and the
				// printers gathered so far are not returned.
				DiscoveredUsbPrinter p = getDiscoveredPrinter(printerAddress);
				loadZebraPrintersIntoArray(usbPrinterList, p, discoveredPrinterFilter);
			}
		}
		return usbPrinterList;
	}
}
