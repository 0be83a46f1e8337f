/*
 * Java face of the direct-USB calls in the Windows driver library that ZDriverAdapter loads. Loading
 * this class initializes ZDriverAdapter, and isDriverLoaded is copied from it. The methods work on a
 * numeric device handle (0 = not open).
 */
package com.zebra.sdk.comm.internal;

public class NativeUsbAdapter {

	public static boolean isDriverLoaded = ZDriverAdapter.isDriverLoaded;

	/** Symbolic names of the USB printers attached to the host, or null. */
	public static native String[] EnumeratePrinters();

	/** Opens the device with this symbolic name; returns its handle, or 0 on failure. */
	public native long Open(String symbolicName);

	public native void Close(long handle);

	/** Reads up to length bytes into buffer; returns the count read. */
	public native int Read(long handle, byte[] buffer, int length);

	/** Writes length bytes of data; returns the count written. */
	public native int Write(long handle, byte[] data, int length);

	public native void SetMaxReadTimeout(long handle, int timeout);

	public native String GetDeviceIDString(long handle);
}
