/* Builds a Connection from a connection string via ConnectionBuilderInternal. */
package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;

public class ConnectionBuilder {
	public static Connection build(String description) throws ConnectionException {
		return ConnectionBuilderInternal.build(description);
	}
}
