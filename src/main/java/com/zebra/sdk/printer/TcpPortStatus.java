/*
 * One of a printer's TCP ports (named by its setting) and whether it accepts connections.
 */
package com.zebra.sdk.printer;

public class TcpPortStatus {
	private final String portName;
	private final String portNumber;
	private final String status;

	public TcpPortStatus(String portName, String portNumber, String status) {
		this.portName = portName;
		this.portNumber = portNumber;
		this.status = status;
	}

	public String toString() {
		return String.format("%-12s %6s  %s", portName, portNumber, status);
	}
}
