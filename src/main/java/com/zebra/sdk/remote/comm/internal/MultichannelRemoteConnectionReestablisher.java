/*
 * Rebuilds a multichannel remote connection after the printer restarts, in the same way as
 * RemoteConnectionReestablisher, then hands a printer object for the new link to the handler.
 */
package com.zebra.sdk.remote.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterReconnectionHandler;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.remote.comm.MultichannelRemoteConnection;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.concurrent.TimeoutException;

public class MultichannelRemoteConnectionReestablisher extends RemoteConnectionReestablisher {

    public MultichannelRemoteConnectionReestablisher(Connection zebraPrinterConnection, long timeoutLimit) {
        super(zebraPrinterConnection, timeoutLimit);
    }

    @Override
    public void reestablishConnection(PrinterReconnectionHandler handler) throws DiscoveryException, ConnectionException, TimeoutException, ZebraPrinterLanguageUnknownException {
        // toString gives "REMOTE_MULTI:<id>:<port>"; the id holds no colon.
        String[] parts = zebraPrinterConnection.toString().split(":");
        MultichannelRemoteConnection conn = new MultichannelRemoteConnection(parts[1], Integer.parseInt(parts[2]),
                zebraPrinterConnection.getMaxTimeoutForRead(), zebraPrinterConnection.getTimeToWaitForMoreData());
        Sleeper.sleep(POWER_DOWN_DELAY);
        String fwVer = remoteConnectionSpecificWaitForPrinterToComeOnlineViaSgdAndGetFwVer(conn);
        handler.printerOnline(ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(conn)), fwVer);
    }
}
