/* Which connection class the builder picks for USB, driver and network strings. */
package com.zebra.sdk.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UsbConnectionBuilderTest {

	@Test
	public void driverStringIsUsbAndHostFallsThroughToTcp() throws Exception {
		Connection c = ConnectionBuilder.build("usb:Office Printer");
		assertTrue(c instanceof UsbConnection);
		assertEquals("USB:Office Printer", c.toString());
		assertTrue(ConnectionBuilder.build("127.0.0.1:9100") instanceof TcpConnection);
	}
}
