/*
 * An output stream whose bytes go to a printer connection, built from a connection string or given
 * a connection. openPrinterConnection and closePrinterConnection open and close that connection;
 * a write failure on the connection comes out as an IOException.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.io.OutputStream;

public class PrinterConnectionOutputStream extends OutputStream {
	private final Connection connection;

	public PrinterConnectionOutputStream(String connectionString) throws ConnectionException {
		this(ConnectionBuilder.build(connectionString));
	}

	public PrinterConnectionOutputStream(Connection connection) {
		this.connection = connection;
	}

	public void openPrinterConnection() throws ConnectionException {
		connection.open();
	}

	public void closePrinterConnection() throws ConnectionException {
		connection.close();
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			connection.write(b, off, len);
		} catch (ConnectionException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
