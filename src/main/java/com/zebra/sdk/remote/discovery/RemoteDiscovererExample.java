/*
 * Example: lists the printers connected to the web socket portal through RemoteDiscoverer, then
 * registers a ConnectionHandlerI that prints each printer the portal reports as connected, and
 * waits for such calls for the given number of seconds.
 * Usage: RemoteDiscovererExample [RMI registry port, default 11995] [seconds to wait, default 10]
 */
package com.zebra.sdk.remote.discovery;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.remote.comm.RemoteConnection;

import java.rmi.server.UnicastRemoteObject;

public class RemoteDiscovererExample {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : RemoteConnection.DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT;
		int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 10;

		for (DiscoveredPrinter printer : RemoteDiscoverer.getConnectedPrinters(port)) {
			System.out.println("Connected printer: " + printer + " (REMOTE:" + printer + ":" + port + ")");
		}

		ConnectionHandlerI handler = new ConnectionHandlerI() {
			public void printerConnected(DiscoveredPrinter printer) {
				System.out.println("Handler called: " + printer + " connected");
			}
		};
		UnicastRemoteObject.exportObject(handler, 0);
		RemoteDiscoverer.registerForConnections(handler, port);
		Thread.sleep(seconds * 1000L);
		UnicastRemoteObject.unexportObject(handler, true);
	}
}
