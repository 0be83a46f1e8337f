/* Raw TCP connection: "TCP:host[:port]" or "host[:port]", default port 9100. */
package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.NotMyConnectionDataException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcpConnection extends ConnectionA {
	public static final int DEFAULT_ZPL_TCP_PORT = 9100;
	private static final Pattern PATTERN = Pattern.compile("^(?:TCP:)?([^:\\s]+)(?::(\\d+))?$", Pattern.CASE_INSENSITIVE);
	private String address;
	private int port;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	public TcpConnection(String address, int port) {
		this.address = address;
		this.port = port;
	}

	/** Used by the builder; throws NotMyConnectionDataException for strings it does not handle. */
	public TcpConnection(String description) throws NotMyConnectionDataException {
		Matcher m = PATTERN.matcher(description == null ? "" : description.trim());
		// For null input the matcher sees "" and fails first, so description.toUpperCase is never
		// reached; hosts starting with "USB" in any case are left to the USB class.
		if (!m.matches() || description.toUpperCase().startsWith("USB")) {
			throw new NotMyConnectionDataException("Not a TCP connection: " + description);
		}
		this.address = m.group(1);
		// A digit run too long for an int makes parseInt throw NumberFormatException rather than
		// NotMyConnectionDataException.
		this.port = m.group(2) == null ? DEFAULT_ZPL_TCP_PORT : Integer.parseInt(m.group(2));
	}

	public void open() throws ConnectionException {
		if (isConnected) return;
		try {
			socket = new Socket();
			// Connect waits at most 5000 ms; any IOException, such as a timeout or unknown host,
			// leaves isConnected false.
			socket.connect(new InetSocketAddress(address, port), 5000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			isConnected = true;
		} catch (IOException e) {
			throw new ConnectionException("Could not connect to device: " + e.getMessage(), e);
		}
	}

	/**
	 * Clears the flag first and ignores close errors, so it can be called on a connection that was
	 * never opened.
	 */
	public void close() throws ConnectionException {
		isConnected = false;
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	public void write(byte[] data, int offset, int length) throws ConnectionException {
		if (!isConnected) throw new ConnectionException("The connection is not open");
		try {
			out.write(data, offset, length);
			out.flush();
		} catch (IOException e) {
			throw new ConnectionException("Error writing to connection: " + e.getMessage(), e);
		}
	}

	public int bytesAvailable() throws ConnectionException {
		if (!isConnected) throw new ConnectionException("The connection is not open");
		try {
			// available() does not block, which lets the base read() loop poll it.
			return in.available();
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage(), e);
		}
	}

	public byte[] read(int maxBytesToRead) throws ConnectionException {
		try {
			byte[] b = new byte[maxBytesToRead];
			// Blocks until at least one byte arrives; end of stream (-1) gives an empty array, and
			// the result is trimmed to the n bytes read.
			int n = in.read(b);
			if (n <= 0) return new byte[0];
			byte[] r = new byte[n];
			System.arraycopy(b, 0, r, 0, n);
			return r;
		} catch (IOException e) {
			throw new ConnectionException("Error reading from connection: " + e.getMessage(), e);
		}
	}

	public String getAddress() {
		return address;
	}

	public String getPortNumber() {
		return String.valueOf(port);
	}

	public String getSimpleConnectionName() {
		return address + ":" + port;
	}

	public String toString() {
		return "TCP:" + address + ":" + port;
	}
}
