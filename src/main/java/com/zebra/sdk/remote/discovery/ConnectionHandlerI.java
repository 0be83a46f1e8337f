/*
 * Callback the portal calls over RMI when a printer connects to it.
 */
package com.zebra.sdk.remote.discovery;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ConnectionHandlerI extends Remote {

	/** Called with the printer that has just connected. */
	void printerConnected(DiscoveredPrinter printer) throws RemoteException;
}
