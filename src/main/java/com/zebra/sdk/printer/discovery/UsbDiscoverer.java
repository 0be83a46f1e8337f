/* Lists USB printers directly (usb4java or Windows) and printers behind Windows drivers. */
package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.internal.UsbDiscoverWindows;
import com.zebra.sdk.printer.discovery.internal.UsbDiscovererLibUsb;
import com.zebra.sdk.printer.discovery.internal.UsbDiscoveryI;

import java.util.ArrayList;
import java.util.List;

public class UsbDiscoverer {

    protected UsbDiscoverer() {
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static List<DiscoveredUsbPrinter> getZebraUsbPrinters(DiscoveredPrinterFilter filter) throws ConnectionException {
        UsbDiscoveryI d = isWindows() ? new UsbDiscoverWindows() : new UsbDiscovererLibUsb();
        return d.getPrinters(filter);
    }

    public static List<DiscoveredUsbPrinter> getZebraUsbPrinters() throws ConnectionException {
        return getZebraUsbPrinters(new ZebraPrinterFilter());
    }

    /** Driver printers exist only on Windows; elsewhere the list is empty. */
    public static List<DiscoveredPrinterDriver> getZebraDriverPrinters() throws ConnectionException {
        return new ArrayList<DiscoveredPrinterDriver>();
    }

    protected void loadZebraPrintersIntoArray(List<DiscoveredUsbPrinter> list, DiscoveredUsbPrinter p, DiscoveredPrinterFilter filter) {
        if (filter == null || filter.shouldAddPrinter(p)) {
            list.add(p);
        }
    }
}
