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
import com.zebra.sdk.remote.comm.RemoteConnection;
import com.zebra.sdk.util.internal.Sleeper;

import java.util.concurrent.TimeoutException;

public class MultichannelRemoteConnectionReestablisher extends RemoteConnectionReestablisher {

    public MultichannelRemoteConnectionReestablisher(Connection zebraPrinterConnection, long timeoutLimit) {
        super(zebraPrinterConnection, timeoutLimit);
    }

    @Override
    public void reestablishConnection(PrinterReconnectionHandler handler) throws DiscoveryException, ConnectionException, TimeoutException, ZebraPrinterLanguageUnknownException {
        // The printing channel of a MultichannelRemoteConnection is a RemoteConnection holding the
        // id and port; the new connection keeps them and the read timeouts.
        RemoteConnection currentRaw = (RemoteConnection) ((MultichannelRemoteConnection) zebraPrinterConnection).getPrinterChannel();
        MultichannelRemoteConnection conn = new MultichannelRemoteConnection(currentRaw.getUniqueId(), currentRaw.getRmiServerPort(),
                zebraPrinterConnection.getMaxTimeoutForRead(), zebraPrinterConnection.getTimeToWaitForMoreData());
        Sleeper.sleep(POWER_DOWN_DELAY);
        String fwVer = remoteConnectionSpecificWaitForPrinterToComeOnlineViaSgdAndGetFwVer(conn);
        handler.printerOnline(ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(conn)), fwVer);
    }
}
