/*
 * Rebuilds a remote printer connection after the printer restarts, then hands a printer object for
 * the new link to the caller's handler. reestablishConnection copies the identity and timeouts
 * from the old connection into a new one, waits a fixed delay, and then polls until the printer
 * answers. Polling opens the connection, asks for the appl.name setting, and on failure closes the
 * connection, sleeps and calls timeoutCheck from the base class. The firmware string from the poll
 * goes to handler.printerOnline along with the printer object.
 */
package com.zebra.sdk.remote.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.internal.ConnectionReestablisherBase;
import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.remote.comm.RemoteConnection;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.concurrent.TimeoutException;

public class RemoteConnectionReestablisher extends ConnectionReestablisherBase implements ConnectionReestablisher{

    /**
     * Milliseconds to wait before the first poll, here 5 * 1000 = 5000.
     */
    protected static final int POWER_DOWN_DELAY = 5 * 1000;

    public RemoteConnectionReestablisher(Connection zebraPrinterConnection, long timeoutLimit) {
        super(zebraPrinterConnection, timeoutLimit);
    }

    public void reestablishConnection(PrinterReconnectionHandler handler) throws DiscoveryException, ConnectionException, TimeoutException, ZebraPrinterLanguageUnknownException {
        // The cast throws ClassCastException unless the connection given to the constructor is a
        // RemoteConnection.
        RemoteConnection currentConn = (RemoteConnection)zebraPrinterConnection;
        int port = currentConn.getRmiServerPort();
        String uniqueID = currentConn.getUniqueId();
        int readTimeout = currentConn.getMaxTimeoutForRead();
        int dataWaitTimeout = currentConn.getTimeToWaitForMoreData();

        // The new connection keeps the same unique id, RMI port, read timeout and data wait
        // timeout as the old one, so the caller's settings carry over.
        RemoteConnection conn = new RemoteConnection(uniqueID, port, readTimeout, dataWaitTimeout);

        Sleeper.sleep(POWER_DOWN_DELAY);
        String fwVer = remoteConnectionSpecificWaitForPrinterToComeOnlineViaSgdAndGetFwVer(conn);
        handler.printerOnline(ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(conn)), fwVer);
    }

    protected String remoteConnectionSpecificWaitForPrinterToComeOnlineViaSgdAndGetFwVer(Connection conn) throws TimeoutException {
        // startTime is reset here, so it marks the start of this wait and not the object's
        // construction.
        startTime = System.currentTimeMillis();
        // The loop has no other exit than returning a value or an exception escaping from the
        // calls in the catch block.
        while (true) {
            try {
                conn.open();
                String fwVer = SGD.GET("appl.name", conn);
                // A null or blank answer is turned into a ConnectionException so it takes the same
                // close, sleep and retry path as a failed open.
                if (fwVer != null && !fwVer.trim().isEmpty()) {
                    return SGD.GET("appl.name", conn);
                } else {
                    throw new ConnectionException("Printer is not responding");
                }
            } catch (ConnectionException connectionException) {
                try {
                    // Close errors are dropped so that a failed close does not end the retries.
                    conn.close();
                } catch (ConnectionException ignored) {
                }
                // Waits 2500 ms between attempts.
                Sleeper.sleep(2500L);
                timeoutCheck();
            }
        }
    }
}
