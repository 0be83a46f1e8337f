/*
 * The connection string handed to a connection class by the connection builder; the class parses
 * getMyData and throws NotMyConnectionDataException when the text is not its kind.
 */
package com.zebra.sdk.comm.internal;

public class ConnectionInfo {

	private final String myData;

	public ConnectionInfo(String myData) {
		this.myData = myData == null ? "" : myData;
	}

	public String getMyData() {
		return myData;
	}
}
