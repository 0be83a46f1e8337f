/*
 * Declares a USB connection that adds to Connection a serial number lookup, raw reads from the
 * printer, a read bounded by a byte count, and attribute maps.
 */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.util.Map;

/**
 * The UsbConnectionI represents a connection across a USB port.
 */
public interface UsbConnectionI extends Connection
{
	/**
	 * Gets the serial number of the connected printer
	 * @return the serial number of the printer.
	 */
	public String getSerialNumber();
	/**
	 * Reads printer replies
	 * @return the read printer replies in binary format.
	 */
    byte[] readFromPrinter() throws ConnectionException;
    
    public Map<String, String> getConnectionAttributes();
    
    /**
     * Unlike getConnectionAttributes, this is declared to throw ConnectionException.
     */
    Map<String, String> loadDeviceMap() throws ConnectionException;
    
    byte[] nativeRead(int maxBytesToRead) throws ConnectionException;

}
