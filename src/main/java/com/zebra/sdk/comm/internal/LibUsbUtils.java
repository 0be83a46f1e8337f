/*
 * Discovers USB devices whose vendor id is 2655 through libusb, builds a symbolic name for each
 * from vendor id, product id, serial, bus and address, and reads a device ID string from the
 * device matching a given name. enumeratePrinters and getDeviceIdString each create their own
 * libusb context and device list, and free the list and exit the context in a finally block once
 * the list is obtained. getDeviceIdString runs open, getDeviceId and close, in that order, on the
 * first device whose newly built name equals the target. loadDeviceIdMap merges the name and
 * device ID into an ordered attribute map, and its second overload may replace the serial number
 * with one queried over an open connection.
 */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.SGD;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.usb4java.BufferUtils;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

public class LibUsbUtils {

	/**
	 * Releases interface 0 and gives it back to the kernel driver unless a kernel driver is
	 * reported active on it, then closes the handle; it is the counterpart of open, which detaches
	 * the driver and claims interface 0.
	 */
	public static void close(DeviceHandle h)  throws ConnectionException {
		if (LibUsb.kernelDriverActive(h, 0) != 1) {
		
			LibUsb.releaseInterface(h, 0);
			LibUsb.attachKernelDriver(h, 0);
		}
		
		if (h != null) {
			LibUsb.close(h);
		}
	}

	/**
	 * Returns one symbolic name per matching device, or an empty list if none match; a failure
	 * while naming any device aborts the whole scan as a ConnectionException, unlike
	 * getDeviceIdString, which skips that device.
	 */
	public static List<String> enumeratePrinters() throws ConnectionException {
		List<String> printers = new ArrayList<String>();

		// create context
		Context context = new Context();
		int r = LibUsb.init(context);
	
		if (r < 0) {
			throw new ConnectionException("Unable to initialize libusb: " + r);
		}

		// read the USB devices
		DeviceList list = new DeviceList();
		r = LibUsb.getDeviceList(context, list);
		if (r < 0) {
			LibUsb.exit(context);
			LibUsbException e = new LibUsbException("Unable to get device list", r);
			throw new ConnectionException(e.getLocalizedMessage(), e);
		}
		try {
			// Iterate over all devices and scan for Zebra devices
			for (Device device : list) {
				if (isZebraDevice(device)) {

					printers.add(getSymbolicName(device)); // add discovered printer
				}
			}
		} catch (Exception ex) {
			throw new ConnectionException(ex.getLocalizedMessage(), ex);
		} finally {
			// clean-up
			LibUsb.freeDeviceList(list, true);
			LibUsb.exit(context);
		}

		return printers;
	}

	/* 
	 * @return The Device ID string.
	 */
	private static String getDeviceId(DeviceHandle h) throws ConnectionException {
		/*
		 * send out new IOCTL like interface to get device ID.
		 */

		ByteBuffer buffer = BufferUtils.allocateByteBuffer(256);
		// clear leaves the position at zero, so the get below copies from the first received byte.
		((Buffer) buffer).clear();

		// The timeout is 2000 milliseconds; a non-negative r is the number of bytes received into
		// buffer.
		int r = LibUsb.controlTransfer(h, (byte) 0xa1, (byte) 0, (short) 0,
				(short) 0, buffer, 2000L);

		if (r < 0) {
			LibUsbException e = new LibUsbException("Unable to retrieve Device ID", r);
			throw new ConnectionException(e.getLocalizedMessage(), e);
		}

		/*
		 * Convert data received to string. The first two bytes hold the
		 * length and are skipped.
		 */

		byte[] received = new byte[r];
		buffer.get(received);
		// For r = 10, all 10 bytes are copied and the string is built from offsets 2 through 9,
		// eight characters in the platform default charset.
		return new String(received, 2, r - 2);
	}

	/**
	 * Returns an empty string when no matching device carries the target name; only the first
	 * match is opened, queried and closed before the loop stops.
	 */
	public static String getDeviceIdString(String targetSymbolicName) throws ConnectionException {
		String deviceIdString = "";

		// create context
		Context context = new Context();
		int r = LibUsb.init(context);
		if (r < 0) {

			throw new ConnectionException("Unable to initialize libusb: " + r);
		}

		// read the USB devices
		DeviceList list = new DeviceList();
		r = LibUsb.getDeviceList(context, list);
		if (r < 0) {
			LibUsb.exit(context);
			LibUsbException e = new LibUsbException("Unable to get device list", r);
			throw new ConnectionException(e.getLocalizedMessage(), e);
		}
		try {
			// Iterate over all devices and scan for Zebra devices
			for (Device device : list) {
				if (isZebraDevice(device)) {
					String sym;
					try{
					 sym = getSymbolicName(device);
					} catch (Exception e) {
						// A device that cannot be opened or described is skipped, so it does not
						// stop the search.
						continue;
					}
						
					if (sym.equals(targetSymbolicName)) {
						DeviceHandle h = open(device);
						try {
							deviceIdString = getDeviceId(h);
						} finally {
							close(h);
						}

						break;
					}
				}
			}
		} catch (Exception ex) {
			throw new ConnectionException(ex.getLocalizedMessage(), ex);
		} finally {
			// clean-up
			LibUsb.freeDeviceList(list, true);
			LibUsb.exit(context);
		}
    
		return deviceIdString;

	}

	/**
	 * The name changes when the device moves to another bus or address, since both are embedded;
	 * the device must be opened to read its string descriptors.
	 */
	public static String getSymbolicName(Device device)
			throws ConnectionException {
		String symbolicName = null;

		int r;

		int addr = LibUsb.getDeviceAddress(device);
		int busNum = LibUsb.getBusNumber(device);

		DeviceDescriptor deviceDesc = new DeviceDescriptor();
		r = LibUsb.getDeviceDescriptor(device, deviceDesc);
		if (r < 0) {
			LibUsbException e = new LibUsbException("Unable to read device descriptor", r);
			throw new ConnectionException(e.getLocalizedMessage(), e);
		}

		DeviceHandle h = new DeviceHandle();
		
		r = LibUsb.open(device, h);
		
		if (r < 0) {
			LibUsbException e = new LibUsbException("Unable to open device", r);
			throw new ConnectionException(e.getLocalizedMessage(), e);
		}

		String model = "";
		String serial = "";
		// A string index of 0 means the descriptor has no such string, so model or serial stays
		// empty.
		try {
			if (deviceDesc.iProduct() > 0) {
				model = LibUsb.getStringDescriptor(h, deviceDesc.iProduct());
			}
			if (deviceDesc.iSerialNumber() > 0) {
				serial = LibUsb.getStringDescriptor(h, deviceDesc.iSerialNumber());
			}
		} finally {
			LibUsb.close(h);
		}

		if (model != null && !model.isEmpty()) {
			// Vendor 2655, product 256, serial "AB12", bus 1, address 7 and model "P1" give
			// "usb#vid_0a5f&pid_0100#AB12#bus_001#addr_007#model_P1"; without a model the
			// "#model_" part is left off.
			symbolicName = String.format("usb#vid_%04x&pid_%04x#%s#bus_%03d#addr_%03d#model_%s", deviceDesc.idVendor(), deviceDesc.idProduct(), serial, busNum, addr, model);
		} else {
			symbolicName = String.format("usb#vid_%04x&pid_%04x#%s#bus_%03d#addr_%03d", deviceDesc.idVendor(), deviceDesc.idProduct(), serial, busNum, addr);
		}

		return symbolicName;

	}

	/**
	 * Returns false rather than throwing when the descriptor cannot be read, so unreadable devices
	 * are left out of both searches.
	 */
	protected static boolean isZebraDevice(Device device)
			throws ConnectionException {
		DeviceDescriptor deviceDesc = new DeviceDescriptor();

		// Read the Device descriptor
		int r = LibUsb.getDeviceDescriptor(device, deviceDesc);
		if (r < 0) {
			return false;
		}

		// Zebra's USB vendor ID
		if (deviceDesc.idVendor() == 2655) {
			return true;
		} else {
			return false;
		}
	}
    
	/**
	 * The LinkedHashMap keeps insertion order: attributes taken from the symbolic name, then those
	 * from the device ID string, with SERIAL_NUMBER replaced by a decoded value when the ZMotif
	 * check passes.
	 */
	public static Map<String, String> loadDeviceIdMap(String targetSymbolicName) throws ConnectionException {
		Map<String, String> tempAttributes = new LinkedHashMap<String, String>();
		
		UsbUtils.addSymbolicNameAttributesToMap(targetSymbolicName, tempAttributes);
		UsbUtils.addDeviceIdArtributesToMap(tempAttributes, getDeviceIdString(targetSymbolicName));
			
		if (UsbUtils.isZMotifPrinter(tempAttributes)) {
			tempAttributes.put("SERIAL_NUMBER",
					UsbUtils.decodeZmotifSerialNumber(tempAttributes.get("SERIAL_NUMBER")));
		}
		
		return tempAttributes;
		
	}

	/**
	 * For non-card printers, opens the connection and, if the "device.unique_id" query returns a
	 * non-empty value, stores it as SERIAL_NUMBER; a ConnectionException here is ignored and the
	 * map from the other overload is returned. A connection the caller had open stays open.
	 */
	public static Map<String, String> loadDeviceIdMap(String targetSymbolicName, Connection connection) throws ConnectionException {
		Map<String, String> tempAttributes = loadDeviceIdMap(targetSymbolicName);
		boolean wasOpen = connection.isConnected();
		
		if (!UsbUtils.isCardPrinter(tempAttributes)) {
			try {
				connection.open();
				String serialNumber = SGD.GET("device.unique_id", connection);
				if (serialNumber != null && !serialNumber.isEmpty()) {
					tempAttributes.put("SERIAL_NUMBER", serialNumber);
				}
			} catch (ConnectionException e) {
			} finally {
				if (!wasOpen)
					connection.close();
			}
		}
		
		return tempAttributes;
	}

	/**
	 * Detaches any active kernel driver from interface 0 before claiming it, so the returned
	 * handle has interface 0 claimed and should be passed to close when done.
	 */
	public static DeviceHandle open(Device device) throws ConnectionException {
		DeviceHandle h = new DeviceHandle();
		int r = LibUsb.open(device, h);
		
		if (r < 0) {
			LibUsbException e = new LibUsbException("Unable to open device", r);
			throw new ConnectionException(e.getLocalizedMessage(), e);
		}

		if (LibUsb.kernelDriverActive(h, 0) != 0) {
			
			LibUsb.detachKernelDriver(h, 0);
		}

		r = LibUsb.claimInterface(h, 0);
		if (r != LibUsb.SUCCESS) {
			close(h);
			LibUsbException e = new LibUsbException("Unable to claim usb interface", r);
			throw new ConnectionException(e.getLocalizedMessage(), e);
		}
		return h;
	}
}
