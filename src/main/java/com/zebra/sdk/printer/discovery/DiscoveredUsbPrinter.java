/*
 * Describes a printer found on USB. Its discovery settings are either loaded from the platform's
 * device ID data when only an address is given, or taken as supplied. getConnection opens a
 * UsbConnection on the stored address.
 */
package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.UsbConnection;
import com.zebra.sdk.comm.internal.LibUsbUtils;
import com.zebra.sdk.comm.internal.UsbWindowsUtils;

import java.util.Map;

/**
 * The Class DiscoveredUsbPrinter extends DiscoveredPrinter.
 * <p/>
 * Specializes the abstract class {@link DiscoveredPrinter}
 * to return an USB connection.
 *
 */
public class DiscoveredUsbPrinter extends DiscoveredPrinter {

    /** The serial version UID explicitly declared. */
    private static final long serialVersionUID = -1405575778241266814L;

    /**
     * Constructor for DiscoveredUsbPrinter.
     *
     * @param address String representation of the printer address.
     * @throws ConnectionException the connection exception
     * @see DiscoveredPrinter#DiscoveredPrinter(String)
     */
    public DiscoveredUsbPrinter(String address)throws ConnectionException {
        super(address);
        // The os.name check picks the loader: UsbWindowsUtils when the name contains "windows",
        // LibUsbUtils otherwise. A ConnectionException from either loader leaves construction
        // unfinished and goes to the caller.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows")) {
            discoSettings = UsbWindowsUtils.loadDeviceIdMap(address);
        } else {
            discoSettings = LibUsbUtils.loadDeviceIdMap(address);
        }
    }

    /**
 * Constructor for DiscoveredUsbPrinter.
 *
 *
 * @param address
 *            String representation of the printer address.
 * @param discoSettings
 *            The disco settings.
 */
public DiscoveredUsbPrinter(String address,Map<String,String> discoSettings) {
        
        super(address);
        // Stores the caller's map itself, not a copy, so later changes to that map show up in this
        // printer's discovery data.
        this.discoSettings = discoSettings; 
    
    }

    @Override
    public Connection getConnection() {
        // On failure the stack trace is printed and null is returned, so callers must check the
        // result.
        try {
            return new UsbConnection(address);
        } catch (ConnectionException e) {
            e.printStackTrace();
            return null;
        }
    }


}
