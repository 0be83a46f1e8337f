/*
 * Drives a Zebra USB printer through libusb via usb4java. The constructor sets up a private libusb
 * context, and loadDeviceMap fills the attribute map that most other methods read. open finds the
 * device whose symbolic name matches, records its bulk endpoints, opens it and claims interface 0.
 * write and nativeRead then run bulk transfers on the OUT and IN endpoints, with timeouts and
 * retry rules chosen by whether the attributes mark a card printer. close releases the handle so a
 * later open starts fresh.
 */
package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.ConnectionA;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.util.internal.StringUtilities;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Map;

import org.usb4java.BufferUtils;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

public class UsbConnectionLibUsb extends ConnectionA implements UsbConnectionI {
    /**
     * Write timeout in milliseconds for card printers, used by write in place of WRITE_TIMEOUT.
     */
    private static final long CARD_PRINTER_WRITE_TIMEOUT = 10000;

    /**
     * Set only by loadDeviceMap; getSerialNumber calls get on it directly, so loadDeviceMap must
     * run before it.
     */
    private Map<String, String> connectionAttributes;
    private DeviceHandle deviceHandle = null;
    private Context context = null;
    /**
     * Bulk endpoint addresses written by loadPrinterEndpoints when open finds the matching device;
     * both start at 0.
     */
    private byte IN_ENDPOINT = 0;
    private byte OUT_ENDPOINT = 0;

    /**
     * Milliseconds passed to bulkTransfer; READ_TIMEOUT is used only for non-card printers,
     * because card printers read with the inherited max read timeout.
     */
    protected long WRITE_TIMEOUT = 5000;
    protected long READ_TIMEOUT = 300;
    protected String symbolicName;

    public UsbConnectionLibUsb(String symbolicName) throws ConnectionException {
        this.symbolicName = symbolicName;
        // Each connection has its own libusb context, and open enumerates devices within it; a
        // negative init result is a libusb error code.
        context = new Context();
        int result = LibUsb.init(context);
        if (result < 0)
            throw new ConnectionException("Unable to initialize libusb: " + result);
    }

    /**
     * Reads each configuration descriptor of the device in turn and frees it at once, throwing
     * ConnectionException at the first index libusb cannot read; nothing is kept or returned.
     */
    public static void dumpConfigurationDescriptors(final Device device, final int numberOfConfigurations) throws ConnectionException {
        for (byte i = 0; i < numberOfConfigurations; ++i) {
            final ConfigDescriptor config = new ConfigDescriptor();
            try {
                int result = LibUsb.getConfigDescriptor(device, i, config);
                if (result < 0) {
                    final LibUsbException error = new LibUsbException("Unable to read config descriptor", result);
                    throw new ConnectionException(error.getLocalizedMessage(), error);
                }
            } finally {
                // Runs even when the read fails, so each descriptor is freed before the next index
                // is read or the exception leaves.
                LibUsb.freeConfigDescriptor(config);
            }
        }
    }

    /**
     * Fills IN_ENDPOINT and OUT_ENDPOINT from the device's descriptors; open calls this before
     * LibUsb.open fills the handle.
     */
    private void loadPrinterEndpoints(Device device) throws ConnectionException {
        // Read the device descriptor
        int result;

        final DeviceDescriptor descriptor = new DeviceDescriptor();
        result = LibUsb.getDeviceDescriptor(device, descriptor);
        if (result < 0) {
            final LibUsbException error = new LibUsbException("Unable to read device descriptor", result);
            throw new ConnectionException(error.getLocalizedMessage(), error);
        }

        final ConfigDescriptor configDescriptor = new ConfigDescriptor();
        // One descriptor object is refilled for every configuration index, the previous one freed
        // first, so after the loop it holds the last configuration, and the check below sees only
        // the last call's result.
        for (byte i = 0; i < descriptor.bNumConfigurations(); ++i) {
            if (i > 0 && result >= 0)
                LibUsb.freeConfigDescriptor(configDescriptor);
            result = LibUsb.getConfigDescriptor(device, i, configDescriptor);
        }
        if (result < 0) {
            final LibUsbException error = new LibUsbException("Unable to read config descriptor", result);
            throw new ConnectionException(error.getLocalizedMessage(), error);
        }

        Interface[] interfaces = configDescriptor.iface();
        for (Interface iface : interfaces) {
            InterfaceDescriptor[] settings = iface.altsetting();
            for (InterfaceDescriptor setting : settings) {
                EndpointDescriptor[] endpointDescriptors = setting.endpoint();
                for (EndpointDescriptor endpointDescriptor : endpointDescriptors) {
                    byte address = endpointDescriptor.bEndpointAddress();
                    // Bit 7 of an endpoint address is the USB direction bit, and masking with
                    // ~0x7f keeps only that bit: 0x01 gives 0, an OUT endpoint, while 0x81 gives
                    // 0x80, an IN endpoint. Later endpoints overwrite earlier ones, so the last of
                    // each direction across all interfaces and alternate settings wins.
                    if ((byte) (address & (~0x7f)) == 0)
                        OUT_ENDPOINT = address;
                    else
                        IN_ENDPOINT = address;
                }
            }
        }

        LibUsb.freeConfigDescriptor(configDescriptor);
    }

    /**
     * Closes the connection to the
     * {@link com.zebra.sdk.comm.Connection}
     *
     * @throws com.zebra.sdk.comm.ConnectionException if the connection fails to close.
     */
    @Override
    public void close() throws ConnectionException {
        // A handle whose pointer is zero was never opened by libusb, so only a live handle reaches
        // LibUsbUtils.close.
        if (deviceHandle != null && deviceHandle.getPointer() > 0)
            LibUsbUtils.close(deviceHandle);

        // Clearing the handle makes the next open allocate a new DeviceHandle.
        deviceHandle = null;
        isConnected = false;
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
        // Starts from the map's SERIAL_NUMBER. For non-card printers it asks the printer for
        // device.unique_id and caches a non-empty reply, with its quotes stripped, back into the
        // map so later calls see it.
        String serialNumber = connectionAttributes.get("SERIAL_NUMBER");
        boolean wasOpen = isConnected;
        if (UsbUtils.isCardPrinter(connectionAttributes) == false) {
            try {
                this.open();
                String command = "! U1 getvar \"device.unique_id\"\r\n";
                byte[] resp = null;
                this.write(command.getBytes());
                // For a non-card printer this is a single transfer, and null means nothing
                // arrived, which keeps the map value.
                resp = nativeRead(1024);
                if (resp != null) {
                    String serial = new String(resp);
                    if (!serial.isEmpty()) {
                        serialNumber = StringUtilities.stripQuotes(serial);
                        connectionAttributes.put("SERIAL_NUMBER", serialNumber);
                    }
                }
            } catch (ConnectionException e) {
                // Ignored; fall back to the serial number from the device attributes.
            } finally {
                // A connection the caller had already opened stays open.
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
        // Replaces any earlier map; the returned map is the same object that later calls read and
        // update.
        connectionAttributes = LibUsbUtils.loadDeviceIdMap(symbolicName);

        return connectionAttributes;
    }

    /*
     * (non-Javadoc)
     * @see com.zebra.sdk.comm.internal.UsbConnectionI#nativeRead()
     */
    @Override
    public byte[] nativeRead(int desiredBytesToRead) throws ConnectionException {
        // usb4java bulk transfers work on direct buffers, which BufferUtils allocates; transferred
        // receives the byte count of each transfer.
        ByteBuffer buffer = BufferUtils.allocateByteBuffer(desiredBytesToRead).order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer transferred = BufferUtils.allocateIntBuffer();

        // Card printers wait up to the inherited max read timeout per transfer; others wait
        // READ_TIMEOUT, 300 ms.
        long timeout = UsbUtils.isCardPrinter(connectionAttributes) ?
                super.getMaxTimeoutForRead() :
                READ_TIMEOUT;
        boolean isCardProcessor = UsbUtils.isCardPrinter(connectionAttributes);
        boolean isZMotifPrinter = UsbUtils.isZMotifPrinter(connectionAttributes);

        // Non-card printers make exactly one transfer. A card printer repeats while nothing has
        // arrived, and if it is also ZMotif it repeats while passes still bring data, until
        // desiredBytesToRead bytes are in. Example with 1024 requested: a pass of 200 bytes loops
        // again for a ZMotif card printer but stops for any other card printer.
        int bytesReadFromBuffer;
        // Card printers keep reading until data arrives or the requested size is reached
        do {
            // Each pass fills the part of buffer after the bytes already received, and a new
            // IntBuffer is taken so the next pass starts from a fresh count.
            int result = LibUsb.bulkTransfer(deviceHandle, IN_ENDPOINT, buffer.slice(), transferred, timeout);
            bytesReadFromBuffer = transferred.get();
            transferred = BufferUtils.allocateIntBuffer();
            ((Buffer) buffer).position(buffer.position() + bytesReadFromBuffer);

            // A timeout is not an error here, and what it delivered is kept; the loop condition
            // decides whether to try again. Any other non-success code ends the read with
            // ConnectionException.
            if (result != LibUsb.SUCCESS && result != LibUsb.ERROR_TIMEOUT) {
                final LibUsbException error = new LibUsbException("Unable to read data", result);
                throw new ConnectionException(error.getLocalizedMessage(), error);
            }
        } while (isCardProcessor && (buffer.position() == 0 || isZMotifPrinter && bytesReadFromBuffer > 0) && buffer.hasRemaining());

        // Zero bytes in all yields null rather than an empty array, which getSerialNumber tests
        // for.
        if (buffer.position() == 0) {
            return null;
        }

        // The returned array is sized to the bytes received over all passes.
        byte[] bytesToReturn = new byte[buffer.position()];
        ((Buffer) buffer).flip();
        buffer.get(bytesToReturn);
        return bytesToReturn;
    }

    /**
     * Opens the {@link com.zebra.sdk.comm.Connection}
     *
     * @throws ConnectionException
     */
    @Override
    public void open() throws ConnectionException {
        // A connection that is already open is left as it is, so a second open does nothing.
        if (isConnected)
            return;

        final DeviceList list = new DeviceList();
        // close sets the handle to null, so a reopen allocates a new one here.
        if (deviceHandle == null)
            deviceHandle = new DeviceHandle();
        int result;

        result = LibUsb.getDeviceList(context, list);
        if (result < 0) {
            final LibUsbException error = new LibUsbException("Unable to get device list", result);
            throw new ConnectionException(error.getLocalizedMessage(), error);
        }

        try {
            // Only Zebra devices are compared, and the first whose symbolic name equals the
            // constructor's is used.
            for (Device dev : list) {
                if (LibUsbUtils.isZebraDevice(dev)) {
                    if (LibUsbUtils.getSymbolicName(dev).equals(symbolicName)) {
                        loadPrinterEndpoints(dev);
                        result = LibUsb.open(dev, deviceHandle);
                        if (result < 0) {
                            final LibUsbException error = new LibUsbException("Unable to open device", result);
                            throw new ConnectionException(error.getLocalizedMessage(), error);
                        }
                        break;
                    }
                }
            }
            // If no device matched, deviceHandle keeps a zero pointer, and that is how a missing
            // printer is detected.
            if (deviceHandle == null || deviceHandle.getPointer() == 0)
                throw new ConnectionException("Could not connect to device: " + symbolicName);
            isConnected = true;
        } finally {
            // Unreferencing the listed devices is done here because libusb's open holds its own
            // reference for the opened handle.
            LibUsb.freeDeviceList(list, true);
        }

        // libusb cannot claim an interface that a kernel driver holds, so the driver on interface
        // 0 is detached first.
        if (LibUsb.kernelDriverActive(deviceHandle, 0) != 0)
            LibUsb.detachKernelDriver(deviceHandle, 0);

        result = LibUsb.claimInterface(deviceHandle, 0);
        if (result != LibUsb.SUCCESS) {
            close();
            final LibUsbException error = new LibUsbException("Unable to claim interface", result);
            throw new ConnectionException(error.getLocalizedMessage(), error);
        }
    }

    /**
     * Reads data from the USB connection
     *
     * @return a byte array of a response from the printer
     * @throws ConnectionException
     */
    @Override
    public byte[] readFromPrinter() throws ConnectionException {
        // A fixed 1024-byte request; for card printers nativeRead may still loop several times.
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
        super.setMaxTimeoutForRead(timeoutLengthInMs);
    }

    /*
     * (non-Javadoc)
     * @see com.zebra.sdk.comm.internal.UsbConnectionI#write()
     */
    @Override
    public void write(byte[] bytesToWrite, int offset, int length) throws ConnectionException {
        // bulkTransfer needs a direct buffer, so the requested slice of bytesToWrite is copied
        // into one.
        ByteBuffer buffer = BufferUtils.allocateByteBuffer(length);
        buffer.put(bytesToWrite, offset, length);

        IntBuffer transferred = BufferUtils.allocateIntBuffer();
        // Card printers get 10 s, others 5 s.
        long timeout = UsbUtils.isCardPrinter(connectionAttributes) ? CARD_PRINTER_WRITE_TIMEOUT : WRITE_TIMEOUT;

        int result, totalBytesWritten;
        // Repeats the transfer with the bytes not yet sent until the total reaches length; a
        // timeout or any other libusb error throws at once with no retry.
        totalBytesWritten = 0;
        while (true) {
            ((Buffer) buffer).position(totalBytesWritten);
            result = LibUsb.bulkTransfer(deviceHandle, OUT_ENDPOINT, buffer.slice(), transferred, timeout);
            totalBytesWritten += transferred.get(0);
            if (result == LibUsb.ERROR_TIMEOUT) {
                throw new ConnectionException("Error: write timeout");
            } else if (result != LibUsb.SUCCESS) {
                final LibUsbException error = new LibUsbException("Unable to send data", result);
                throw new ConnectionException(error.getLocalizedMessage(), error);
            }
            if (totalBytesWritten >= length)
                break;
        }
    }
}
