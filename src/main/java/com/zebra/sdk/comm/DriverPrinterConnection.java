/*
 * A connection to a printer through its installed Windows printer driver, named by the printer
 * name (an optional "USB:" prefix is dropped). All calls go to ZDriverAdapter's native library;
 * where that library is not present (any machine but a Windows host with the driver) open, write
 * and read fail with a ConnectionException.
 */
package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ZDriverAdapter;

public class DriverPrinterConnection extends ConnectionA {

	private static final String NOT_LOADED = "The native code dll is not loaded.";

	private final String printerName;

	public DriverPrinterConnection(String printerName) throws ConnectionException {
		if (printerName == null || printerName.isEmpty()) {
			throw new ConnectionException("No printer name given");
		}
		this.printerName = printerName.toUpperCase().startsWith("USB:") ? printerName.substring(4) : printerName;
	}

	public void open() throws ConnectionException {
		if (isConnected) {
			return;
		}
		if (!ZDriverAdapter.isDriverLoaded) {
			throw new ConnectionException(NOT_LOADED + " Could not connect to printer: " + printerName);
		}
		boolean opened;
		try {
			opened = ZDriverAdapter.OpenPrinter(printerName);
		} catch (LinkageError e) {
			throw new ConnectionException(NOT_LOADED + " Could not connect to printer: " + printerName, e);
		}
		if (!opened) {
			throw new ConnectionException("Could not connect to printer: " + printerName);
		}
		isConnected = true;
	}

	public void close() throws ConnectionException {
		if (!isConnected) {
			return;
		}
		isConnected = false;
		try {
			ZDriverAdapter.ClosePrinter(printerName);
		} catch (LinkageError e) {
			throw new ConnectionException(NOT_LOADED, e);
		}
	}

	public void write(byte[] data, int offset, int length) throws ConnectionException {
		if (!isConnected) {
			throw new ConnectionException("The connection is not open");
		}
		byte[] slice = new byte[length];
		System.arraycopy(data, offset, slice, 0, length);
		int result;
		try {
			result = ZDriverAdapter.SendBinaryDataToPrinter(printerName, slice);
		} catch (LinkageError e) {
			throw new ConnectionException(NOT_LOADED, e);
		}
		if (result <= 0) {
			throw new ConnectionException("Error writing to connection: " + printerName);
		}
	}

	/** The driver hands back whatever the printer answered since the last call. */
	public byte[] read() throws ConnectionException {
		if (!isConnected) {
			throw new ConnectionException("The connection is not open");
		}
		try {
			byte[] b = ZDriverAdapter.GetBinaryDataFromPrinter(printerName);
			return b == null ? new byte[0] : b;
		} catch (LinkageError e) {
			throw new ConnectionException(NOT_LOADED, e);
		}
	}

	public byte[] sendAndWaitForResponse(byte[] dataToSend, int initialResponseTimeout, int responseCompletionTimeout, String terminator) throws ConnectionException {
		write(dataToSend);
		return read();
	}

	public String getSimpleConnectionName() {
		return printerName;
	}

	public String toString() {
		return "USB:" + printerName;
	}
}
