/* A printer found over the network; its connection is TCP to the address and reported port. */
package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.TcpConnection;

import java.util.Map;

public class DiscoveredPrinterNetwork extends DiscoveredPrinter {

    private static final long serialVersionUID = 1L;

    public DiscoveredPrinterNetwork(Map<String, String> settings) {
        super(settings.get("ADDRESS"));
        discoSettings = settings;
    }

    @Override
    public Connection getConnection() {
        String port = discoSettings.get("PORT_NUMBER");
        return new TcpConnection(address, port == null ? TcpConnection.DEFAULT_ZPL_TCP_PORT : Integer.parseInt(port));
    }
}
