/*
 * A connection to a printer: open it, write bytes to it and read its answers, then close it.
 */
package com.zebra.sdk.comm;

public interface Connection {

	void open() throws ConnectionException;

	void close() throws ConnectionException;

	boolean isConnected();

	void write(byte[] data) throws ConnectionException;

	void write(byte[] data, int offset, int length) throws ConnectionException;

	/** Reads what is available now, waiting up to the read timeout for the first byte. */
	byte[] read() throws ConnectionException;

	byte[] read(int maxBytesToRead) throws ConnectionException;

	int readChar() throws ConnectionException;

	int bytesAvailable() throws ConnectionException;

	/**
	 * Sends the data and collects the answer: waits up to initialResponseTimeout ms for its first
	 * byte, then reads until no more comes for responseCompletionTimeout ms or until the answer
	 * ends with the terminator (when one is given).
	 */
	byte[] sendAndWaitForResponse(byte[] dataToSend, int initialResponseTimeout, int responseCompletionTimeout, String terminator) throws ConnectionException;

	int getMaxTimeoutForRead();

	int getTimeToWaitForMoreData();

	void setMaxTimeoutForRead(int maxTimeoutForRead);

	void setTimeToWaitForMoreData(int timeToWaitForMoreData);

	ConnectionReestablisher getConnectionReestablisher(long thresholdTime) throws ConnectionException;

	String getSimpleConnectionName();
}
