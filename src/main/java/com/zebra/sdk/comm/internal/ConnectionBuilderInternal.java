/*
 * Builds connections from a connection string: tries each registered class's (String) constructor
 * in order, skipping classes that throw NotMyConnectionDataException.
 */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionBuilderInternal {

	private static boolean verbose = false;

	private static final List<String> connectionClasses = new ArrayList<String>();

	static {
		// USB first: a Windows symbolic name (with a "usb#vid_" part) could also pass as a TCP host.
		connectionClasses.add("com.zebra.sdk.comm.UsbConnection");
		connectionClasses.add("com.zebra.sdk.comm.TcpConnection");
		connectionClasses.add("com.zebra.sdk.remote.comm.RemoteConnection");
		connectionClasses.add("com.zebra.sdk.remote.comm.MultichannelRemoteConnection");
		connectionClasses.add("com.zebra.sdk.remote.comm.RemoteStatusConnection");
	}

	public static void setConnBuilderVerbosity(boolean verbosity) {
		verbose = verbosity;
	}

	public static Connection build(String description) throws ConnectionException {
		for (String name : connectionClasses) {
			if (verbose) System.out.println("Trying " + name);
			try {
				return newConnection(Class.forName(name), description);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof NotMyConnectionDataException || t.getCause() instanceof NotMyConnectionDataException) continue;
				if (t instanceof ConnectionException) throw (ConnectionException) t;
				throw new ConnectionException(String.valueOf(t.getMessage()), t);
			} catch (ReflectiveOperationException e) {
				continue;
			}
		}
		throw new ConnectionException("Could not build a connection from: " + description);
	}

	/** Uses the class's (ConnectionInfo) constructor, which may be non-public, else its (String) one. */
	private static Connection newConnection(Class<?> c, String description) throws ReflectiveOperationException {
		try {
			java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor(ConnectionInfo.class);
			k.setAccessible(true);
			return (Connection) k.newInstance(new ConnectionInfo(description));
		} catch (NoSuchMethodException e) {
			return (Connection) c.getConstructor(String.class).newInstance(description);
		}
	}
}
