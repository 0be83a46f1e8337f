/* discover as a user runs it: two discovery stand-ins on 127.0.0.1, local broadcast pointed at this machine. */
package com.zebra.sdk.commandline.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import standin.DiscoveryResponder;

public class DiscoverCommandTest {

	/** Runs discover in its own JVM with the discovery ports set and the local broadcast sent to 127.0.0.1. */
	private static Object[] discover(String ports, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "discover";
		System.arraycopy(args, 0, command, 1, args.length);
		return ZebraCommandLineAppTest.runWith(Arrays.asList("-Ddiscovery.ports=" + ports, "-Ddiscovery.broadcast=127.0.0.1"), command);
	}

	@Test
	public void localBroadcastFindsTwoRespondersAsJson() throws Exception {
		DiscoveryResponder a = new DiscoveryResponder(0, 9101);
		DiscoveryResponder b = new DiscoveryResponder(0, 9102);
		a.start();
		b.start();
		try {
			Object[] r = discover(a.getPort() + "," + b.getPort(), "-l", "-j", "-t", "1000");
			String out = (String) r[1];
			assertEquals(out, 0, r[0]);
			assertEquals(out, 2, out.split("PORT_NUMBER", -1).length - 1);
			assertTrue(out, out.contains("\"9101\"") && out.contains("\"9102\""));
		} finally {
			a.close();
			b.close();
		}
	}

	@Test
	public void noResponderFindsNoPrinters() throws Exception {
		Object[] r = discover("1", "-s", "127.0.0.1", "-x", "-t", "300");
		assertEquals((String) r[1], 0, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("<DISCOVERED_PRINTERS/>"));
	}
}
