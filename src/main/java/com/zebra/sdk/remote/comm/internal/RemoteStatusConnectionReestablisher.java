/*
 * Rebuilds a remote settings-channel connection after the printer restarts, in the same way as
 * RemoteConnectionReestablisher, then hands a printer object for the new link to the handler.
 */
package com.zebra.sdk.remote.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.remote.comm.RemoteStatusConnection;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.concurrent.TimeoutException;

/**
 * Reestablisher for a settings-channel connection; it uses the zebraPrinterConnection and timeout
 * that the parent keeps, the parent's POWER_DOWN_DELAY, and the parent's SGD wait for the printer
 * to come back.
 */
public class RemoteStatusConnectionReestablisher extends RemoteConnectionReestablisher {

    public RemoteStatusConnectionReestablisher(Connection zebraPrinterConnection, long timeoutLimit) {
        super(zebraPrinterConnection, timeoutLimit);
    }

    @Override
    public void reestablishConnection(PrinterReconnectionHandler handler) throws DiscoveryException, ConnectionException, TimeoutException, ZebraPrinterLanguageUnknownException {
        // The connection given to the constructor must be a RemoteStatusConnection; any other
        // Connection fails this cast before any waiting starts.
        RemoteStatusConnection currentConn = (RemoteStatusConnection) zebraPrinterConnection;
        // A fresh connection object is built from the old one's unique id, RMI server port and
        // both read timeouts, so the new link reaches the same printer through the same portal
        // port with the same read limits.
        RemoteStatusConnection conn = new RemoteStatusConnection(currentConn.getUniqueId(), currentConn.getRmiServerPort(),
                currentConn.getMaxTimeoutForRead(), currentConn.getTimeToWaitForMoreData());
        // Waiting first keeps the online poll from starting while the printer is still shutting
        // down; Sleeper ignores interrupts, so this delay always runs in full.
        Sleeper.sleep(POWER_DOWN_DELAY);
        // If this wait or the printer creation throws, the exception propagates and the handler is
        // never called.
        String fwVer = remoteConnectionSpecificWaitForPrinterToComeOnlineViaSgdAndGetFwVer(conn);
        handler.printerOnline(ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(conn)), fwVer);
    }
}
