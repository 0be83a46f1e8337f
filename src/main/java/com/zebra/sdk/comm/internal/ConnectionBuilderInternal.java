/*
 * Builds a connection from a connection string by trying each registered connection class in turn;
 * a class that does not recognise the string throws NotMyConnectionDataException and is skipped.
 */
package com.zebra.sdk.comm.internal;

public class ConnectionBuilderInternal {

	private static boolean verbose = false;

	public static void setConnBuilderVerbosity(boolean verbosity) {
		verbose = verbosity;
	}
}
