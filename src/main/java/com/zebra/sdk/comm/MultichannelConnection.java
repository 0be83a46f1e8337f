/*
 * A connection to a printer over two channels: raw carries print data and reads, settings is the
 * separate settings (status) channel. open and close act on both channels; data calls go to the
 * raw channel. Subclasses assign both channels.
 */
package com.zebra.sdk.comm;

public abstract class MultichannelConnection implements Connection {

	/** The printing channel. */
	protected Connection raw;

	/** The settings channel. */
	protected Connection settings;

	protected MultichannelConnection() {
	}

	/** @return the printing channel */
	public Connection getPrinterChannel() {
		return raw;
	}

	public void open() throws ConnectionException {
		raw.open();
		settings.open();
	}

	public void close() throws ConnectionException {
		try {
			raw.close();
		} finally {
			settings.close();
		}
	}

	public boolean isConnected() {
		return raw.isConnected();
	}

	public void write(byte[] data) throws ConnectionException {
		raw.write(data);
	}

	public void write(byte[] data, int offset, int length) throws ConnectionException {
		raw.write(data, offset, length);
	}

	public byte[] read() throws ConnectionException {
		return raw.read();
	}

	public byte[] read(int maxBytesToRead) throws ConnectionException {
		return raw.read(maxBytesToRead);
	}

	public int readChar() throws ConnectionException {
		return raw.readChar();
	}

	public int bytesAvailable() throws ConnectionException {
		return raw.bytesAvailable();
	}

	public byte[] sendAndWaitForResponse(byte[] dataToSend, int initialResponseTimeout, int responseCompletionTimeout, String terminator) throws ConnectionException {
		return raw.sendAndWaitForResponse(dataToSend, initialResponseTimeout, responseCompletionTimeout, terminator);
	}

	public int getMaxTimeoutForRead() {
		return raw.getMaxTimeoutForRead();
	}

	public int getTimeToWaitForMoreData() {
		return raw.getTimeToWaitForMoreData();
	}

	public void setMaxTimeoutForRead(int maxTimeoutForRead) {
		raw.setMaxTimeoutForRead(maxTimeoutForRead);
	}

	public void setTimeToWaitForMoreData(int timeToWaitForMoreData) {
		raw.setTimeToWaitForMoreData(timeToWaitForMoreData);
	}

	public abstract ConnectionReestablisher getConnectionReestablisher(long thresholdTime) throws ConnectionException;
}
