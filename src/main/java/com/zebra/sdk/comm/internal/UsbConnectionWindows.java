/*
 * Drives a USB printer on Windows through NativeUsbAdapter, which works on a numeric handle. open
 * gets the handle from the symbolic name, write and nativeRead pass it to the adapter, and close
 * hands it back and resets it to 0. open, write and close first check
 * NativeUsbAdapter.isDriverLoaded, and the attribute map from loadDeviceMap tells getSerialNumber
 * whether to query the printer.
 */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.ConnectionA;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.util.internal.StringUtilities;

import java.util.Map;

public class UsbConnectionWindows extends ConnectionA implements UsbConnectionI {
    private Map<String, String> connectionAttributes;
    private final NativeUsbAdapter nativeUsbAdapter = new NativeUsbAdapter();
    /**
     * 0 means not open; open sets it, close resets it, and write refuses to run while it is 0.
     */
    private long nativeHandle = 0;
    protected String symbolicName;

    public UsbConnectionWindows(String symbolicName) throws ConnectionException {
        this.symbolicName = symbolicName;
    }

    /**
     * Closes the connection to the
     * {@link com.zebra.sdk.comm.Connection}
     *
     * @throws com.zebra.sdk.comm.ConnectionException if the connection fails to close.
     */
    @Override
    public void close() throws ConnectionException {
        if (nativeUsbAdapter == null) {
            throw new ConnectionException("Failed to instantiate printer ");
        }

        if (NativeUsbAdapter.isDriverLoaded) {
            // The handle is closed and cleared whether or not it was open; when the library is
            // missing the exception leaves isConnected unchanged.
            nativeUsbAdapter.Close(nativeHandle);
            nativeHandle = 0;
            isConnected = false;
        } else {
            throw new ConnectionException("The native code dll is not loaded.");
        }
    }

    /**
     * Retrieves a map of all of the connection attributes
     *
     * @return The map of connection attributes
     */
    @Override
    public Map<String, String> getConnectionAttributes() {
        return connectionAttributes;
    }

    /**
     * Retrieves the device serial number from the printer
     *
     * @return the serial number
     */
    @Override
    public String getSerialNumber() {
        // For non-card printers, a non-empty device.unique_id reply with its quotes stripped
        // becomes SERIAL_NUMBER and is cached in the map. A ConnectionException falls back to the
        // map value, and the finally block closes the connection unless the caller had it open.
        String serialNumber = connectionAttributes.get("SERIAL_NUMBER");
        boolean wasOpen = isConnected;
        if (UsbUtils.isCardPrinter(connectionAttributes) == false) {
            try {
                this.open();
                String command = "! U1 getvar \"device.unique_id\"\r\n";
                this.write(command.getBytes());
                byte[] resp = nativeRead(1024);
                String result = new String(resp);
                if (!result.isEmpty()) {
                    serialNumber = StringUtilities.stripQuotes(result);
                    connectionAttributes.put("SERIAL_NUMBER", serialNumber);
                }
            } catch (ConnectionException e) {
                // Ignored; fall back to the serial number from the device attributes.
            } finally {
                try {
                    if (!wasOpen)
                        this.close();
                } catch (ConnectionException e) {
                }
            }
        }
        return serialNumber;
    }

    @Override
    public String getSimpleConnectionName() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.zebra.sdk.comm.internal.UsbConnectionI#loadDeviceMap()
     */
    @Override
    public Map<String, String> loadDeviceMap() throws ConnectionException {
        // Replaces the stored map; getSerialNumber reads and updates this same object.
        connectionAttributes = UsbWindowsUtils.loadDeviceIdMap(symbolicName);
        return connectionAttributes;
    }

    /*
     * (non-Javadoc)
     * @see com.zebra.sdk.comm.internal.UsbConnectionI#nativeRead()
     */
    @Override
    public byte[] nativeRead(int desiredBytesToRead) throws ConnectionException {
        byte[] buffer = new byte[desiredBytesToRead];

        int bytesReadFromBuffer;
        try {
            // The adapter fills buffer and returns the byte count; any exception it throws is
            // wrapped as ConnectionException.
            bytesReadFromBuffer = nativeUsbAdapter.Read(nativeHandle, buffer, desiredBytesToRead);
        } catch (Exception e) {
            throw new ConnectionException(e.getLocalizedMessage(), e);
        }

        // Trimmed to the count returned, so a read of 0 bytes gives an empty array, not null.
        byte[] bytesToReturn = new byte[bytesReadFromBuffer];
        System.arraycopy(buffer, 0, bytesToReturn, 0, bytesReadFromBuffer);

        return bytesToReturn;
    }

    /**
     * Opens the {@link com.zebra.sdk.comm.Connection}
     *
     * @throws ConnectionException
     */
    @Override
    public void open() throws ConnectionException {
        if (nativeUsbAdapter == null) {
            throw new ConnectionException("Failed to instantiate printer ");
        }

        if (!NativeUsbAdapter.isDriverLoaded) {
            throw new ConnectionException("The native code dll is not loaded.");
        }

        // The library checks come before this one, so a missing library fails even on an open
        // connection.
        if (isConnected)
            return;

        nativeHandle = nativeUsbAdapter.Open(symbolicName);
        // A handle of 0 from Open means the device could not be opened.
        if (nativeHandle == 0) {
            throw new ConnectionException("Could not connect to device: " + symbolicName);
        }
        // Applies a timeout set before open; setMaxTimeoutForRead covers the case where the handle
        // already exists.
        if (maxTimeoutForRead > 0) {
            nativeUsbAdapter.SetMaxReadTimeout(nativeHandle, maxTimeoutForRead);
        }
        isConnected = true;
    }

    /**
     * Reads data from the USB connection
     *
     * @return a byte array of a response from the printer
     * @throws ConnectionException
     */
    @Override
    public byte[] readFromPrinter() throws ConnectionException {
        return nativeRead(1024);
    }

    /**
     * Sets the maximum timeout value for the connection to spend
     * retrying a successful read.
     *
     * @param timeoutLengthInMs The timeout window length in milliseconds.
     */
    @Override
    public void setMaxTimeoutForRead(int timeoutLengthInMs) {
        // Always stored, and sent to the adapter at once only while a handle is open; otherwise
        // open applies it.
        maxTimeoutForRead = timeoutLengthInMs;
        if (nativeHandle != 0) {
            nativeUsbAdapter.SetMaxReadTimeout(nativeHandle, maxTimeoutForRead);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zebra.sdk.comm.internal.UsbConnectionI#write()
     */
    @Override
    public void write(byte[] bytesToWrite, int offset, int length) throws ConnectionException {
        if (nativeUsbAdapter == null) {
            throw new ConnectionException("Failed to instantiate printer ");
        }

        if (!NativeUsbAdapter.isDriverLoaded) {
            throw new ConnectionException("The native code dll is not loaded.");
        }

        if (nativeHandle == 0) {
            throw new ConnectionException("The connection is not open");
        }

        // A null array writes nothing and raises no error.
        if (bytesToWrite != null) {
            int bytesWritten;
            try {
                // The adapter's Write takes a whole array plus a length, so the slice is copied
                // out first. Example: offset 4 and length 3 send elements 4, 5 and 6.
                byte[] offsetByteArray = new byte[length];
                System.arraycopy(bytesToWrite, offset, offsetByteArray, 0, length);
                bytesWritten = nativeUsbAdapter.Write(nativeHandle, offsetByteArray, length);
            } catch (Exception e) {
                throw new ConnectionException(e.getLocalizedMessage(), e);
            }
            // A count of 0 or below is failure; a positive count smaller than length is accepted.
            if (bytesWritten <= 0) {
                throw new ConnectionException("Error writing to connection: " + symbolicName);
            }
        }
    }
}
