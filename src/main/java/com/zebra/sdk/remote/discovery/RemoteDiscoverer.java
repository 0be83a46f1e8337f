/*
 * Offers static calls that reach the web socket portal through an RMI registry and either list its
 * connected printers or register a connection handler with it. Both public paths go through
 * getRmiHandle, which looks up the name WebSocketPortal in the registry at the given port. RMI
 * failures and a missing binding are all rethrown as ConnectionException, keeping only the
 * original message text.
 */
package com.zebra.sdk.remote.discovery;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.remote.comm.RemoteConnection;
import com.zebra.sdk.remote.comm.internal.WebSocketPortalI;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.List;

/**
 * The remote discoverer class.
 *
 */
public class RemoteDiscoverer {

	/**
	 * Private, because the class holds only static methods and is never instantiated.
	 */
	private RemoteDiscoverer() {
	}

	/**
	 * Get a list of printers currently connected to the Zebra Weblink Servlet.
	 * Will search using the default rmi registry port 11995.
	 * 
	 * @throws ConnectionException
	 *             Thrown if unable to retrieve the printer list.
	 */
	public static List<DiscoveredPrinter> getConnectedPrinters() throws ConnectionException {
		return getConnectedPrinters(RemoteConnection.DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT);
	}

	/**
	 * Get a list of printers currently connected to the Zebra Weblink Servlet
	 * 
	 * @param rmiPort
	 *            - the port for the rmi server
	 * @throws ConnectionException
	 *             Thrown if unable to retrieve the printer list.
	 */
	public static List<DiscoveredPrinter> getConnectedPrinters(int rmiPort) throws ConnectionException {
		List<DiscoveredPrinter> printers;
		try {
			WebSocketPortalI stub = getRmiHandle(rmiPort);
			// Arrays.asList returns a fixed-size list backed by the array, so callers can replace
			// entries but add and remove throw UnsupportedOperationException.
			printers = Arrays.asList(stub.getConnectedPrinters().toArray(new DiscoveredPrinter[] {}));
		} catch (RemoteException e) {
			// Only the message of the RemoteException is kept; its stack trace and cause are not
			// passed on.
			throw new ConnectionException("Unable to retrieve connected printer list.  ERROR: " + e.getMessage());
		}
		return printers;
	}

	/**
	 * @param rmiPort
	 *            - the default port for looking up rmi
	 * @return the rmi handle
	 * @throws ConnectionException
	 */
	private static WebSocketPortalI getRmiHandle(int rmiPort) throws ConnectionException {
		Registry registry;
		WebSocketPortalI stub;

		try {
			// getRegistry with only a port targets the registry on the local host; no network
			// contact happens until lookup.
			registry = LocateRegistry.getRegistry(rmiPort);
			// The cast relies on the server binding a WebSocketPortalI stub under this exact name.
			stub = (WebSocketPortalI) registry.lookup("WebSocketPortal");
		} catch (RemoteException e) {
			throw new ConnectionException("Unable to connect with Zebra Weblink Servlet.  ERROR: " + e.getMessage());
		} catch (NotBoundException nbe) {
			// NotBoundException means the registry answered but nothing is bound under
			// WebSocketPortal.
			throw new ConnectionException("Failed to connect with WebSocketPortal, not found.");
		}
		return stub;
	}

	/**
	 * Register an entity that can handle connection objects for remotePrinters
	 * as they are discovered.
	 * 
	 * @param handler
	 *            - the handler
	 * @param port
	 *            - the rmi port
	 * @throws ConnectionException
	 *             the connection exception
	 */
	public static void registerForConnections(ConnectionHandlerI handler, int port) throws ConnectionException {

		try {
			WebSocketPortalI stub;
			stub = getRmiHandle(port);
			// The handler goes to the server through the stub; a failure there is rethrown as
			// ConnectionException.
			stub.registerConnectionHandler(handler);
		} catch (RemoteException e) {
			throw new ConnectionException("Unable to register connection handler.  ERROR: " + e.getMessage());
		}
	}
}
