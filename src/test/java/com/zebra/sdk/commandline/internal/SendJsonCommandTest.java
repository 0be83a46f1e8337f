package com.zebra.sdk.commandline.internal;

import static com.zebra.sdk.commandline.internal.ZebraCommandLineAppTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import standin.PrinterStandIn;

public class SendJsonCommandTest {

	@Test
	public void setThenGetShowsNewValueAndNullForUnknownName() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(0)) {
			String host = "127.0.0.1:" + printer.getPort();
			Object[] set = run("sendJSON", host, "{}{\"device.friendly_name\":\"Shelf7\"}");
			assertEquals(set[1].toString(), 0, set[0]);
			Object[] get = run("sendJSON", host, "{}{\"device.friendly_name\":null,\"no.such\":null}");
			assertEquals("{\"device.friendly_name\":\"Shelf7\",\"no.such\":null}", get[1].toString().trim());
		}
	}

	@Test
	public void noArgumentsAndClosedPortExitWithTheirCodes() throws Exception {
		Object[] none = run("sendJSON");
		assertEquals(200, none[0]);
		assertTrue(none[1].toString(), none[1].toString().startsWith("No arguments specified."));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertEquals(101, run("sendJSON", "127.0.0.1:" + port, "{}{\"ip.port\":null}")[0]);
	}
}
