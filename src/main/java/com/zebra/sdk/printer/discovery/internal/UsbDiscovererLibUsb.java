/*
 * Lists USB printers through LibUsbUtils. Each enumerated address becomes a DiscoveredUsbPrinter,
 * which is handed with the result list and the filter to the inherited loadZebraPrintersIntoArray.
 */
package com.zebra.sdk.printer.discovery.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.LibUsbUtils;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterFilter;
import com.zebra.sdk.printer.discovery.DiscoveredUsbPrinter;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class allows you to search for Zebra printers connected to the host
 * over USB using libusb-1.0 in order to get a {@link UsbConnection} for communication.
 *
 */
public class UsbDiscovererLibUsb  extends UsbDiscoverer implements UsbDiscoveryI {

	/**
	 * Overridable factory that getPrinters calls once per enumerated address.
	 */
	protected DiscoveredUsbPrinter getDiscoveredPrinter(String address) throws ConnectionException {
		return new DiscoveredUsbPrinter(address);
	}

	@Override
	public List<DiscoveredUsbPrinter> getPrinters(DiscoveredPrinterFilter discoveredPrinterFilter)
			throws ConnectionException {
		ArrayList<DiscoveredUsbPrinter> usbPrinterList = new ArrayList<>();
		for (String printerAddress : LibUsbUtils.enumeratePrinters()) {
			// A ConnectionException while building any printer propagates and discards the list
			// gathered so far.
			DiscoveredUsbPrinter p = getDiscoveredPrinter(printerAddress);
			loadZebraPrintersIntoArray(usbPrinterList, p, discoveredPrinterFilter);
		}
		return usbPrinterList;
	}

}
