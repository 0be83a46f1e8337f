/* Remote connections through the portal stand-in: status, the discoverer example, the builder's choice and the 101 errors. */
package com.zebra.sdk.commandline.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.remote.comm.MultichannelRemoteConnection;
import com.zebra.sdk.remote.comm.RemoteConnection;
import com.zebra.sdk.remote.comm.RemoteStatusConnection;
import com.zebra.sdk.remote.discovery.RemoteDiscovererExample;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import standin.PortalStandIn;
import standin.PrinterStandIn;

/**
 * Each test starts its own PrinterStandIn and PortalStandIn objects inside try-with-resources,
 * except the builder test, which only builds connection objects, and the second half of the last
 * test, which runs after they are closed.
 */
public class RemoteConnectionTest {

	/**
	 * Maps the printer ids PRNA and PRNB to the ports of the first and second printer, in that
	 * insertion order, and passes the map with port 0 to PortalStandIn. Tests then read the real
	 * port back with getPort() and put it in each REMOTE:id:port string.
	 */
	private static PortalStandIn portal(PrinterStandIn a, PrinterStandIn b) throws Exception {
		Map<String, Integer> printers = new LinkedHashMap<>();
		printers.put("PRNA", a.getPort());
		printers.put("PRNB", b.getPort());
		return new PortalStandIn(0, printers);
	}

	@Test
	public void statusOverRemoteStringReachesThatPrinter() throws Exception {
		// Try-with-resources closes these in reverse order: the portal first, then b, then a.
		try (PrinterStandIn a = new PrinterStandIn(0); PrinterStandIn b = new PrinterStandIn(0); PortalStandIn portal = portal(a, b)) {
			// Only printer b gets an open head latch. The head-open status for PRNB and the ready
			// status for PRNA together show that the id in the string selects the matching
			// printer.
			b.getSettings().put("head.latch", "open");
			// run returns {exit code, output}. The output is passed as the assertion message so
			// that a failure shows what the program printed.
			Object[] r = ZebraCommandLineAppTest.run("status", "REMOTE:PRNB:" + portal.getPort());
			assertEquals(r[1].toString(), 0, r[0]);
			assertTrue(r[1].toString(), r[1].toString().contains("Not Ready To Print: Head open"));
			r = ZebraCommandLineAppTest.run("status", "REMOTE:PRNA:" + portal.getPort());
			assertTrue(r[1].toString(), r[1].toString().startsWith("Ready To Print"));
		}
	}

	@Test
	public void discovererExampleListsPrintersAndHandlerIsCalledForEach() throws Exception {
		try (PrinterStandIn a = new PrinterStandIn(0); PrinterStandIn b = new PrinterStandIn(0); PortalStandIn portal = portal(a, b)) {
			// Starts RemoteDiscovererExample in a separate JVM with this JVM's java binary and
			// classpath, passing the portal port and "2" as arguments. Error output is merged into
			// standard output.
			Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
					System.getProperty("java.class.path"), RemoteDiscovererExample.class.getName(), String.valueOf(portal.getPort()), "2")
					.redirectErrorStream(true).start();
			// All output is read until the child closes its stream, and only then does the test
			// wait for the exit code. This keeps a full output pipe from blocking the child.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(out, 0, p.waitFor());
			// Each id must appear twice: once in the connected-printer line with its full
			// REMOTE:id:port string, and once in the handler line.
			for (String id : new String[] { "PRNA", "PRNB" }) {
				assertTrue(out, out.contains("Connected printer: " + id + " (REMOTE:" + id + ":" + portal.getPort() + ")"));
				assertTrue(out, out.contains("Handler called: " + id + " connected"));
			}
		}
	}

	@Test
	public void resetPrinterComesBackThroughTheReestablisher() throws Exception {
		try (PrinterStandIn a = new PrinterStandIn(0); PrinterStandIn b = new PrinterStandIn(0); PortalStandIn portal = portal(a, b)) {
			Connection connection = ConnectionBuilder.build("REMOTE:PRNA:" + portal.getPort());
			connection.open();
			// The reset is sent as an SGD do-command. The reestablisher below must then bring the
			// same connection back.
			SGD.DO("device.reset", "", connection);
			// The lambda can only capture effectively final locals, so the firmware version is
			// passed out through an AtomicReference.
			AtomicReference<String> version = new AtomicReference<>();
			connection.getConnectionReestablisher(60000).reestablishConnection((printer, firmwareVersion) -> version.set(firmwareVersion));
			// This assertion relies on the handler having run by the time reestablishConnection
			// returns.
			assertEquals("V1.0.0", version.get());
		}
	}

	@Test
	public void builderGivesTheRemoteClassForEachPrefix() throws Exception {
		// A lower-case prefix still yields RemoteConnection.
		assertEquals(RemoteConnection.class, ConnectionBuilder.build("remote:PRNA").getClass());
		// The string given has no port, yet toString shows the port 11995.
		assertEquals("REMOTE:PRNA:11995", ConnectionBuilder.build("REMOTE:PRNA").toString());
		assertEquals(MultichannelRemoteConnection.class, ConnectionBuilder.build("REMOTE_MULTI:PRNA:1").getClass());
		assertEquals(RemoteStatusConnection.class, ConnectionBuilder.build("REMOTE_STATUS:PRNA:1").getClass());
	}

	@Test
	public void unknownIdAndNoRegistryExitWithConnectionError() throws Exception {
		try (PrinterStandIn a = new PrinterStandIn(0); PrinterStandIn b = new PrinterStandIn(0); PortalStandIn portal = portal(a, b)) {
			// The portal is running but knows no printer NOPE, so the failure comes from the id
			// lookup and not from the network.
			Object[] r = ZebraCommandLineAppTest.run("status", "REMOTE:NOPE:" + portal.getPort());
			assertEquals(r[1].toString(), 101, r[0]);
			assertTrue(r[1].toString(), r[1].toString().contains("Printer NOPE is not connected to the Zebra servlet"));
		}
		// A port is found by binding a ServerSocket to port 0 and closing it again. After the
		// close nothing listens there, so the send below meets a refused connection.
		int free;
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		Object[] r = ZebraCommandLineAppTest.run("send", "REMOTE:PRNA:" + free, "^XA^XZ");
		assertEquals(r[1].toString(), 101, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("Connection refused"));
	}
}
