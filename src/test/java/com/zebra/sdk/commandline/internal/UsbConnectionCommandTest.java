/* USB connections from the command line on a machine with no USB printer and no printer driver. */
package com.zebra.sdk.commandline.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UsbConnectionCommandTest {

	@Test
	public void usbStatusWithMadeUpNameAndDriverSendExit101() throws Exception {
		// The made-up USB path matches no device. The program exits with 101 and its message
		// repeats the start of the path.
		Object[] r = ZebraCommandLineAppTest.run("status", "usb#vid_0a5f&pid_0100#NOSUCH#bus_001#addr_099#model_X");
		assertEquals((String) r[1], 101, r[0]);
		assertTrue((String) r[1], ((String) r[1]).startsWith("Could not connect to device: usb#vid_0a5f&pid_0100#NOSUCH"));

		// A temporary file holding an empty label is removed when the JVM exits.
		File f = File.createTempFile("label", ".zpl");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "^XA^XZ");
		// With -d, the name MyPrinter goes to the printer-driver route. Without the native library
		// that route fails before any printing, still with exit code 101.
		r = ZebraCommandLineAppTest.run("send", "MyPrinter", f.getPath(), "-d");
		assertEquals((String) r[1], 101, r[0]);
		assertTrue((String) r[1], ((String) r[1]).startsWith("The native code dll is not loaded. Could not connect to printer: MyPrinter"));
	}
}
