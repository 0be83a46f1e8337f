/*
 * Describes a printer found through the Windows driver list. The constructor records the printer
 * name, driver name and port names, and copies them into the inherited discoSettings map under
 * PRINTER_NAME, DRIVER_NAME and PORT_NAMES. getConnection turns the printer name into a
 * DriverPrinterConnection.
 */
package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.DriverPrinterConnection;

import java.util.HashMap;

/**
 * The Class DiscoveredPrinterDriver extends DiscoveredPrinter.
 * <p/>
 * Specializes the abstract class {@link DiscoveredPrinter}
 * to return an Windows Driver Print connection. Also stores
 * the driver name and the printer name.
 *
 */
public class DiscoveredPrinterDriver extends DiscoveredPrinter {

    /** The serial version UID explicitly declared. */
    private static final long serialVersionUID = 7493450248747535754L;

    @SuppressWarnings("javadoc")
    public String printerName;

    @SuppressWarnings("javadoc")
    public String driverName;

    /** List of the port names associated with the printer. */
    public final String[] portNames;

    /**
     * Constructor for DiscoveredPrinterDriver.
     *
     * @param printerName string representation of the printer name.
     * @param driverName string representation of the driver name.
     * @param portNames sequence of string representation of the printer ports.
     */
    public DiscoveredPrinterDriver(String printerName, String driverName, String[] portNames) {
        // The printer name is also the address handed to the superclass, so one string identifies
        // the printer both here and in the parent.
        super(printerName);
        this.printerName = printerName;
        this.driverName = driverName;

        this.portNames = portNames;

        // A new map is assigned here, so after construction it holds only the three keys set
        // below.
        discoSettings = new HashMap<>();
        discoSettings.put("PRINTER_NAME", this.printerName);
        discoSettings.put("DRIVER_NAME", this.driverName);

        // Joins the ports with commas: {"USB001","LPT1"} becomes "USB001,LPT1,", and the next
        // lines cut off the trailing comma.
        StringBuilder sb = new StringBuilder();
        for (String portName : portNames) {
            sb.append(portName);
            sb.append(",");
        }
        String s = sb.toString();
        // portNames must hold at least one entry: with none, s is empty and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        s = s.substring(0, s.length() - 1);
        discoSettings.put("PORT_NAMES", s);
    }

    @Override
    public Connection getConnection() {
        // On failure the stack trace is printed and null is returned, so callers must check the
        // result.
        try {
            return new DriverPrinterConnection(printerName);
        } catch (ConnectionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     * Gets the string representation of the printer name.
     * @return - the printer name
     */
    @Override
    public String toString() {
        return printerName;
    }
}
