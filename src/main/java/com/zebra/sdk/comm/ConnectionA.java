/* Base connection: read/sendAndWaitForResponse over the subclass's bytesAvailable/read(int)/write. */
package com.zebra.sdk.comm;

import com.zebra.sdk.util.internal.Sleeper;

import java.io.ByteArrayOutputStream;

public abstract class ConnectionA implements Connection {
	protected boolean isConnected = false;
	/**
	 * Defaults in milliseconds: read() waits up to 5000 ms for the first byte, then stops once 500
	 * ms pass with nothing new.
	 */
	protected int maxTimeoutForRead = 5000;
	protected int timeToWaitForMoreData = 500;

	public boolean isConnected() {
		return isConnected;
	}

	public void write(byte[] data) throws ConnectionException {
		write(data, 0, data.length);
	}

	protected void writeToLogStream(byte[] data, int offset, int length) {
	}

	public int bytesAvailable() throws ConnectionException {
		return 0;
	}

	public byte[] read(int maxBytesToRead) throws ConnectionException {
		return new byte[0];
	}

	/**
	 * Polls bytesAvailable every 10 ms, then drains in chunks, restarting the quiet-time wait
	 * after each chunk; with the base bytesAvailable (always 0), it returns an empty array after
	 * maxTimeoutForRead.
	 */
	public byte[] read() throws ConnectionException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + maxTimeoutForRead;
		while (bytesAvailable() == 0 && System.currentTimeMillis() < end) {
			Sleeper.sleep(10);
		}
		while (bytesAvailable() > 0) {
			// Asks for exactly the count available now, so the subclass read(int) should not
			// block.
			byte[] b = read(bytesAvailable());
			out.write(b, 0, b.length);
			long wait = System.currentTimeMillis() + timeToWaitForMoreData;
			while (bytesAvailable() == 0 && System.currentTimeMillis() < wait) {
				Sleeper.sleep(10);
			}
		}
		return out.toByteArray();
	}

	public int readChar() throws ConnectionException {
		byte[] b = read(1);
		// Masking keeps byte 0xFF as 255, so only an empty read yields -1.
		return b.length == 0 ? -1 : (b[0] & 0xff);
	}

	/**
	 * Both timeouts are swapped in for this exchange and restored in finally, even when write or
	 * read throws; the terminator is not consulted here.
	 */
	public byte[] sendAndWaitForResponse(byte[] dataToSend, int initialResponseTimeout, int responseCompletionTimeout, String terminator) throws ConnectionException {
		int oldMax = maxTimeoutForRead;
		int oldWait = timeToWaitForMoreData;
		maxTimeoutForRead = initialResponseTimeout;
		timeToWaitForMoreData = responseCompletionTimeout;
		try {
			write(dataToSend);
			return read();
		} finally {
			maxTimeoutForRead = oldMax;
			timeToWaitForMoreData = oldWait;
		}
	}

	public int getMaxTimeoutForRead() {
		return maxTimeoutForRead;
	}

	public int getTimeToWaitForMoreData() {
		return timeToWaitForMoreData;
	}

	public void setMaxTimeoutForRead(int maxTimeoutForRead) {
		this.maxTimeoutForRead = maxTimeoutForRead;
	}

	public void setTimeToWaitForMoreData(int timeToWaitForMoreData) {
		this.timeToWaitForMoreData = timeToWaitForMoreData;
	}

	public ConnectionReestablisher getConnectionReestablisher(long thresholdTime) throws ConnectionException {
		throw new ConnectionException("Reestablishing is not supported for this connection");
	}
}
