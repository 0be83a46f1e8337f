/*
 * Runs the sendJSON command in a child JVM through ZebraCommandLineAppTest.run, against a
 * PrinterStandIn on 127.0.0.1. The payload is "{}" followed by a JSON object: a value sets that
 * setting, and null asks for its current value. The tests cover a set followed by a get, JSON fed
 * on standard input in two pieces, and the exit codes for no arguments (200) and a closed port
 * (101).
 */
package com.zebra.sdk.commandline.internal;

import static com.zebra.sdk.commandline.internal.ZebraCommandLineAppTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import standin.PrinterStandIn;

public class SendJsonCommandTest {

	@Test
	public void setThenGetShowsNewValueAndNullForUnknownName() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(0)) {
			String host = "127.0.0.1:" + printer.getPort();
			Object[] set = run("sendJSON", host, "{}{\"device.friendly_name\":\"Shelf7\"}");
			assertEquals(set[1].toString(), 0, set[0]);
			// Both names are requested with null. The reply keeps the request's key order and
			// reports the unknown name as null, not as an error.
			Object[] get = run("sendJSON", host, "{}{\"device.friendly_name\":null,\"no.such\":null}");
			assertEquals("{\"device.friendly_name\":\"Shelf7\",\"no.such\":null}", get[1].toString().trim());
		}
	}

	@Test
	public void jsonPipedInPartsIsReadToItsEnd() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(0)) {
			String host = "127.0.0.1:" + printer.getPort();
			run("sendJSON", host, "{}{\"device.friendly_name\":\"Shelf7\"}");
			// No JSON argument is given, so the child has to read the payload from its standard
			// input.
			Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
					System.getProperty("java.class.path"), ZebraCommandLineApp.class.getName(), "sendJSON", host).redirectErrorStream(true).start();
			OutputStream in = p.getOutputStream();
			// The first write stops in the middle of a key name. After the flush and the 1.5 s
			// pause, a reader that answered on the first chunk would see broken JSON.
			in.write("{}{\"device.friendly_".getBytes(StandardCharsets.UTF_8));
			in.flush();
			Thread.sleep(1500);
			in.write("name\":null}".getBytes(StandardCharsets.UTF_8));
			// Closing the pipe ends standard input. Only from this point is the full object
			// available.
			in.close();
			assertEquals("{\"device.friendly_name\":\"Shelf7\"}", new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
		}
	}

	@Test
	public void noArgumentsAndClosedPortExitWithTheirCodes() throws Exception {
		Object[] none = run("sendJSON");
		assertEquals(200, none[0]);
		assertTrue(none[1].toString(), none[1].toString().startsWith("No arguments specified."));
		// Binding to port 0 and then closing gives a port with no listener, so the connection
		// attempt fails with exit code 101.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertEquals(101, run("sendJSON", "127.0.0.1:" + port, "{}{\"ip.port\":null}")[0]);
	}
}
