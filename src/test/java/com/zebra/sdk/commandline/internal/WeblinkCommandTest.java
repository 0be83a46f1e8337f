/*
 * Runs the weblink command against a PrinterStandIn and checks both its effect on the printer's
 * settings and its exit codes. The first test configures a first and a second server address one
 * after the other and reads back the weblink.ip.conn1 and conn2 locations. The second test tells
 * the printer, through a setting, never to reach the server, and expects exit code 102 once a
 * shortened check time has passed.
 */
package com.zebra.sdk.commandline.internal;

import static com.zebra.sdk.commandline.internal.ZebraCommandLineAppTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import standin.PrinterStandIn;

public class WeblinkCommandTest {

	@Test
	public void twoAddressesFillBothLocations() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(0)) {
			String host = "127.0.0.1:" + printer.getPort();
			// The loop runs twice, with n = 1 and n = 2. Each pass sends a different address, and
			// the assertion expects pass n to land in weblink.ip.conn<n>.location.
			for (String n : new String[] { "1", "2" }) {
				String address = "https://server" + n + ".test/weblink/";
				Object[] r = run("weblink", host, address, "-v");
				assertEquals(r[1].toString(), 0, r[0]);
				assertTrue(r[1].toString(), r[1].toString().trim().endsWith("Printer was successfully configured"));
				assertEquals(address, printer.getSettings().get("weblink.ip.conn" + n + ".location"));
			}
		}
	}

	@Test
	public void neverConnectingPrinter() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(0)) {
			// This key is set directly in the printer's settings map before the command runs.
			printer.getSettings().put("standin.weblink_reachable", "0");
			String host = "127.0.0.1:" + printer.getPort();
			// The -D option comes before the class name, so it reaches the child as a system
			// property. It sets the time the command waits to 1000 before giving up.
			Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-Dweblink.verifyTimeoutMs=1000", "-cp", System.getProperty("java.class.path"), ZebraCommandLineApp.class.getName(),
					"weblink", host, "https://server.test/weblink/").redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The test waits for the exit code only after the output has been fully read. Code 102
			// separates this failure from the 101 connection errors in the other tests.
			assertEquals(102, p.waitFor());
			assertTrue(out, out.startsWith("The printer did not connect to the weblink server https://server.test/weblink/"));
		}
	}
}
