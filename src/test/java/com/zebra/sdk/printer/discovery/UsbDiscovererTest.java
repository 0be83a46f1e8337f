/* Driver discovery where no printer driver library is present. */
package com.zebra.sdk.printer.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UsbDiscovererTest {

	@Test
	public void driverDiscoveryOffWindowsFails() {
		try {
			// The call has to throw. fail() is reached only if it returns normally.
			UsbDiscoverer.getZebraDriverPrinters();
			fail();
		} catch (DiscoveryException e) {
			// The loader's message carries the prefix "Driver discovery failed: ".
			assertEquals("Driver discovery failed: The native code dll is not loaded.", e.getMessage());
		}
	}
}
