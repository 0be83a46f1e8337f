/* Base for reestablishers: keeps the connection, a start time and a time limit. */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;

import java.util.concurrent.TimeoutException;

public abstract class ConnectionReestablisherBase {
	protected Connection zebraPrinterConnection;
	protected long timeoutLimit;
	protected long startTime;

	public ConnectionReestablisherBase(Connection zebraPrinterConnection, long timeoutLimit) {
		this.zebraPrinterConnection = zebraPrinterConnection;
		this.timeoutLimit = timeoutLimit;
		// Elapsed time counts from construction, not from the first check.
		this.startTime = System.currentTimeMillis();
	}

	protected void timeoutCheck() throws TimeoutException {
		// Throws only once strictly more than timeoutLimit ms have passed: with a limit of 60000,
		// a check at 60001 ms throws.
		if (System.currentTimeMillis() - startTime > timeoutLimit) {
			throw new TimeoutException("Timed out waiting for the printer to come back");
		}
	}
}
