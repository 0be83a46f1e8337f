/*
 * Builds the attribute map for a Windows USB printer. Symbolic-name attributes come first, then
 * those parsed from the device ID string that NativeUsbAdapter reads from the device, and a ZMotif
 * serial number is decoded. The second overload then replaces SERIAL_NUMBER with the printer's
 * device.unique_id through an open connection, except for card printers.
 */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.SGD;

import java.util.LinkedHashMap;
import java.util.Map;

public class UsbWindowsUtils {
    /**
     * Builds the map of connection attributes for the given device.
     *
     * @throws ConnectionException
     */
    public static Map<String, String> loadDeviceIdMap(String symbolicName) throws ConnectionException {
        // LinkedHashMap keeps the attributes in insertion order.
        Map<String, String> connectionAttributes = new LinkedHashMap<String, String>();

        UsbUtils.addSymbolicNameAttributesToMap(symbolicName, connectionAttributes);

        String result = "";
        // Connect via USB
        try {
            // Every exception in this block, the missing-library one included, is dropped, so a
            // failure still yields a map, with result left at its initial value.
            NativeUsbAdapter nativeUsbAdapter = new NativeUsbAdapter();
            if (!NativeUsbAdapter.isDriverLoaded) {
                throw new ConnectionException("The native code dll is not loaded.");
            }

            long nativeHandle;
            nativeHandle = nativeUsbAdapter.Open(symbolicName);
            // The handle is only needed for the ID string and is closed right after, even when
            // reading it fails.
            try {
                result = nativeUsbAdapter.GetDeviceIDString(nativeHandle);
            } finally {
                nativeUsbAdapter.Close(nativeHandle);
            }
        } catch (Exception e) {
        }

        UsbUtils.addDeviceIdArtributesToMap(connectionAttributes, result);

        if (UsbUtils.isZMotifPrinter(connectionAttributes)) {
            connectionAttributes.put("SERIAL_NUMBER", UsbUtils.decodeZmotifSerialNumber(connectionAttributes.get("SERIAL_NUMBER")));
        }

        return connectionAttributes;
    }

    public static Map<String, String> loadDeviceIdMap(String symbolicName, Connection connection) throws ConnectionException {
        // connection must be usable for SGD.GET; the map built above is updated in place and
        // returned.
        Map<String, String> connectionAttributes = loadDeviceIdMap(symbolicName);
        if (UsbUtils.isCardPrinter(connectionAttributes) == false) {
            try {
                String uuid = SGD.GET("device.unique_id", connection);
                if ((uuid != null) && !uuid.isEmpty()) {
                    // The unique id takes precedence over the serial number from the device id.
                    connectionAttributes.put("SERIAL_NUMBER", uuid);
                }
            } catch (ConnectionException e) {
                // Eat this, use what we got back from DeviceID: serial number
            }
        }
        return connectionAttributes;
    }
}
