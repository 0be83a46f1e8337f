/*
 * A USB printer connection built from a connection string. A direct-USB symbolic name (as discovery
 * prints it, "usb#vid_0a5f&pid_...", after any "USB_DIRECT:" prefix) opens the device through libusb
 * (UsbConnectionLibUsb) or, on Windows, through the driver library (UsbConnectionWindows), with its
 * attribute map loaded. "USB:<printer name>" goes to the
 * Windows printer driver (DriverPrinterConnection). Other strings are not a USB connection.
 * Reads use the USB connection's own read call, since a USB device has no "bytes available".
 */
package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.NotMyConnectionDataException;
import com.zebra.sdk.comm.internal.UsbConnectionI;
import com.zebra.sdk.comm.internal.UsbConnectionLibUsb;
import com.zebra.sdk.comm.internal.UsbConnectionWindows;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class UsbConnection implements Connection {

	private static final String DRIVER_PREFIX = "USB:";

	private final Connection connection;
	private final String address;

	public UsbConnection(String description) throws ConnectionException {
		String d = description == null ? "" : description.trim();
		if (d.toUpperCase(Locale.US).startsWith(DRIVER_PREFIX)) {
			address = d.substring(DRIVER_PREFIX.length());
			connection = new DriverPrinterConnection(address);
		} else if (d.toLowerCase(Locale.US).contains("usb#vid_")) {
			address = d.replaceFirst("(?i)^USB_DIRECT:", "");
			connection = createDirectConnection(address);
		} else {
			// The builder moves on to the next connection class when the cause is NotMyConnectionDataException.
			throw new ConnectionException("Not a USB connection: " + description, new NotMyConnectionDataException("Not a USB connection: " + description));
		}
	}

	private static Connection createDirectConnection(String symbolicName) throws ConnectionException {
		try {
			UsbConnectionI connection = System.getProperty("os.name", "").toLowerCase(Locale.US).contains("windows")
					? new UsbConnectionWindows(symbolicName) : new UsbConnectionLibUsb(symbolicName);
			connection.loadDeviceMap();
			return connection;
		} catch (ConnectionException e) {
			throw e;
		} catch (LinkageError | RuntimeException e) {
			// usb4java could not load its native libusb part on this machine.
			throw new ConnectionException("Could not connect to device: " + symbolicName + " (USB is not available: " + e.getMessage() + ")", e);
		}
	}

	public void open() throws ConnectionException {
		try {
			connection.open();
		} catch (LinkageError | RuntimeException e) {
			throw new ConnectionException("Could not connect to device: " + address + " (" + e.getMessage() + ")", e);
		}
	}

	public void close() throws ConnectionException {
		connection.close();
	}

	public boolean isConnected() {
		return connection.isConnected();
	}

	public void write(byte[] data) throws ConnectionException {
		connection.write(data);
	}

	public void write(byte[] data, int offset, int length) throws ConnectionException {
		connection.write(data, offset, length);
	}

	public byte[] read() throws ConnectionException {
		if (connection instanceof UsbConnectionI) {
			byte[] b = ((UsbConnectionI) connection).readFromPrinter();
			return b == null ? new byte[0] : b;
		}
		return connection.read();
	}

	public byte[] read(int maxBytesToRead) throws ConnectionException {
		if (connection instanceof UsbConnectionI) {
			byte[] b = ((UsbConnectionI) connection).nativeRead(maxBytesToRead);
			return b == null ? new byte[0] : b;
		}
		return connection.read(maxBytesToRead);
	}

	public int readChar() throws ConnectionException {
		byte[] b = read(1);
		return b.length == 0 ? -1 : (b[0] & 0xff);
	}

	public int bytesAvailable() throws ConnectionException {
		return connection.bytesAvailable();
	}

	public byte[] sendAndWaitForResponse(byte[] dataToSend, int initialResponseTimeout, int responseCompletionTimeout, String terminator) throws ConnectionException {
		if (!(connection instanceof UsbConnectionI)) {
			return connection.sendAndWaitForResponse(dataToSend, initialResponseTimeout, responseCompletionTimeout, terminator);
		}
		write(dataToSend);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + initialResponseTimeout;
		while (System.currentTimeMillis() < end) {
			byte[] b = read();
			if (b.length > 0) {
				out.write(b, 0, b.length);
				if (terminator != null && !terminator.isEmpty() && new String(out.toByteArray()).endsWith(terminator)) {
					break;
				}
				end = System.currentTimeMillis() + responseCompletionTimeout;
			}
		}
		return out.toByteArray();
	}

	public int getMaxTimeoutForRead() {
		return connection.getMaxTimeoutForRead();
	}

	public int getTimeToWaitForMoreData() {
		return connection.getTimeToWaitForMoreData();
	}

	public void setMaxTimeoutForRead(int maxTimeoutForRead) {
		connection.setMaxTimeoutForRead(maxTimeoutForRead);
	}

	public void setTimeToWaitForMoreData(int timeToWaitForMoreData) {
		connection.setTimeToWaitForMoreData(timeToWaitForMoreData);
	}

	public ConnectionReestablisher getConnectionReestablisher(long thresholdTime) throws ConnectionException {
		return connection.getConnectionReestablisher(thresholdTime);
	}

	public String getSimpleConnectionName() {
		return address;
	}

	public String toString() {
		return (connection instanceof DriverPrinterConnection ? DRIVER_PREFIX : "") + address;
	}
}
