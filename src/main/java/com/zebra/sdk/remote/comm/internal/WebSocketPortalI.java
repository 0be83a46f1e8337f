/*
 * Remote interface of an RMI service that relays printer traffic over web sockets, keyed by a
 * printer id string. Each printer has a main channel and a separate settings channel, each with
 * its own write, read, byte-count and connected-state calls. Callers can also register a
 * connection handler and alert monitors, and list the printers now connected. Every method can
 * throw RemoteException, because it runs across the RMI link.
 */
package com.zebra.sdk.remote.comm.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.remote.comm.AlertMonitorI;
import com.zebra.sdk.remote.discovery.ConnectionHandlerI;
import com.zebra.sdk.settings.AlertCondition;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

public interface WebSocketPortalI extends Remote {

	int STATUS_SHUTDOWN = 1001;

	/**
	 * Sends bytes on the main channel of the given printer; the four-argument overload also takes
	 * a timeout and a time to wait for more data.
	 */
	void writeViaWebSocket(String printerId, byte[] data) throws RemoteException, ConnectionException;

	void writeViaWebSocket(String printerId, byte[] data, int timeout, int timeToWaitForMoreData) throws RemoteException, ConnectionException;

	/**
	 * The settings channel has no short write overload, so callers must always pass both timeouts.
	 */
	void writeViaSettingsWebSocket(String printerId, byte[] data, int timeout, int timeToWaitForMoreData) throws RemoteException, ConnectionException;

	/**
	 * Single-character reads return an int, in the manner of InputStream.read.
	 */
	int readCharViaSettingsWebSocket(String printerId) throws RemoteException, ConnectionException;

	byte[] readViaSettingsWebSocket(String printerId, int timeout) throws RemoteException, ConnectionException;

	byte[] readViaSettingsWebSocket(String printerId) throws RemoteException, ConnectionException;

	/**
	 * The settings channel is opened and closed through explicit calls; the main channel has no
	 * such calls here.
	 */
	void openSettingsChannel(String printerId) throws RemoteException, ConnectionException;

	void closeSettingsChannel(String printerId) throws RemoteException;

	int readCharViaWebSocket(String printerId) throws RemoteException, ConnectionException;

	byte[] readViaWebSocket(String printerId, int timeout) throws RemoteException, ConnectionException;

	byte[] readViaWebSocket(String printerId) throws RemoteException, ConnectionException;

	void registerConnectionHandler(ConnectionHandlerI connectionHandler) throws RemoteException;

	/**
	 * The alert sets are passed as HashSet, a concrete serializable type, so they can travel over
	 * RMI.
	 */
	void registerForWebSocketAlerts(String printerId, HashSet<AlertCondition> alertsToRegister, AlertMonitorI alertMonitor) throws RemoteException;

	void unregisterForWebSocketAlerts(String printerId, HashSet<AlertCondition> alertsToUnregister, AlertMonitorI alertMonitor) throws RemoteException;

	/**
	 * RemoteDiscoverer copies this set into an array before returning it to callers.
	 */
	CopyOnWriteArraySet<DiscoveredPrinter> getConnectedPrinters() throws RemoteException;

	boolean isConnected(String printerId) throws RemoteException;

	int getBytesAvailable(String printerId) throws RemoteException, ConnectionException;

	boolean isSettingsChannelConnected(String printerId) throws RemoteException;

	int getSettingsChannelBytesAvailable(String printerId) throws RemoteException, ConnectionException;

}
