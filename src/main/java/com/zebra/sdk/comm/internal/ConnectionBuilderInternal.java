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
		connectionClasses.add("com.zebra.sdk.comm.TcpConnection");
	}

	public static void setConnBuilderVerbosity(boolean verbosity) {
		verbose = verbosity;
	}

	public static Connection build(String description) throws ConnectionException {
		for (String name : connectionClasses) {
			if (verbose) System.out.println("Trying " + name);
			try {
				return (Connection) Class.forName(name).getConstructor(String.class).newInstance(description);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof NotMyConnectionDataException) continue;
				if (t instanceof ConnectionException) throw (ConnectionException) t;
				throw new ConnectionException(String.valueOf(t.getMessage()), t);
			} catch (ReflectiveOperationException e) {
				continue;
			}
		}
		throw new ConnectionException("Could not build a connection from: " + description);
	}
}
