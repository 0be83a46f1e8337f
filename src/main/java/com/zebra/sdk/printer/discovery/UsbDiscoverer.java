/*
 * Lists USB printers directly (usb4java off Windows, the driver library's USB calls on Windows) and
 * printers behind Windows printer drivers (ZDriverAdapter). A machine without libusb access or
 * without the driver library gets a DiscoveryException carrying the reason.
 */
package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.ZDriverAdapter;
import com.zebra.sdk.printer.discovery.internal.UsbDiscoverWindows;
import com.zebra.sdk.printer.discovery.internal.UsbDiscovererLibUsb;
import com.zebra.sdk.printer.discovery.internal.UsbDiscoveryI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UsbDiscoverer {

    private static final String DRIVER_NOT_LOADED = "The native code dll is not loaded.";

    protected UsbDiscoverer() {
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("windows");
    }

    public static List<DiscoveredUsbPrinter> getZebraUsbPrinters(DiscoveredPrinterFilter filter) throws DiscoveryException {
        try {
            UsbDiscoveryI d = isWindows() ? new UsbDiscoverWindows() : new UsbDiscovererLibUsb();
            return d.getPrinters(filter);
        } catch (ConnectionException e) {
            throw new DiscoveryException("USB discovery failed: " + e.getMessage(), e);
        } catch (LinkageError | RuntimeException e) {
            // The native USB library (libusb through usb4java, or the driver library) is missing.
            throw new DiscoveryException("USB discovery failed: " + (isWindows() ? DRIVER_NOT_LOADED : String.valueOf(e.getMessage())), e);
        }
    }

    public static List<DiscoveredUsbPrinter> getZebraUsbPrinters() throws DiscoveryException {
        return getZebraUsbPrinters(new ZebraPrinterFilter());
    }

    /**
     * Asks the driver library for the installed printers; each entry is a String[] holding the
     * printer name, the driver name and then the port names.
     */
    public static List<DiscoveredPrinterDriver> getZebraDriverPrinters() throws DiscoveryException {
        List<DiscoveredPrinterDriver> list = new ArrayList<DiscoveredPrinterDriver>();
        Object[] printers;
        try {
            if (!ZDriverAdapter.isDriverLoaded) {
                throw new DiscoveryException("Driver discovery failed: " + DRIVER_NOT_LOADED);
            }
            printers = ZDriverAdapter.GetZebraPrintersWithDriverAndPortNames();
        } catch (LinkageError e) {
            throw new DiscoveryException("Driver discovery failed: " + DRIVER_NOT_LOADED, e);
        }
        if (printers != null) {
            for (Object o : printers) {
                if (o instanceof String[] && ((String[]) o).length >= 2) {
                    String[] p = (String[]) o;
                    String[] ports = p.length > 2 ? Arrays.copyOfRange(p, 2, p.length) : new String[] { "" };
                    list.add(new DiscoveredPrinterDriver(p[0], p[1], ports));
                }
            }
        }
        return list;
    }

    protected void loadZebraPrintersIntoArray(List<DiscoveredUsbPrinter> list, DiscoveredUsbPrinter p, DiscoveredPrinterFilter filter) {
        if (filter == null || filter.shouldAddPrinter(p)) {
            list.add(p);
        }
    }
}
