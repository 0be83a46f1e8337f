/*
 * Runs the command line program's printer commands against a PrinterStandIn and checks both what
 * the program prints and what the printer ends up holding. Before each test the PrinterStandIn
 * starts on the port it reports, and System.out is redirected into log so that text printed in
 * this JVM can be polled with waitForLog. After each test System.out is restored and the printer
 * is closed. cli runs one command, fails with the program's output as the message if the exit code
 * differs, and returns that output. Settings put into the PrinterStandIn between commands change
 * what later commands see.
 */
package com.zebra.sdk.commandline.internal;

import static com.zebra.sdk.commandline.internal.ZebraCommandLineAppTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.PrinterStandIn;

/** The printer commands run as a user runs them, against the printer stand-in. */
public class PrinterCommandsTest {
	private PrinterStandIn printer;
	private String address;
	private ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * This is captured when the test object is built, before start redirects the stream, so stop
	 * can put the real stream back.
	 */
	private PrintStream oldOut = System.out;

	@Before
	public void start() throws Exception {
		// Autoflush makes every println reach log at once, which waitForLog depends on.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		printer = new PrinterStandIn(0);
		address = "127.0.0.1:" + printer.getPort();
	}

	@After
	public void stop() throws Exception {
		System.setOut(oldOut);
		printer.close();
	}

	private String cli(int expectedExit, String... args) throws Exception {
		Object[] r = run(args);
		assertEquals(String.valueOf(r[1]), expectedExit, r[0]);
		return (String) r[1];
	}

	@Test
	public void statusFollowsThePrintersSettings() throws Exception {
		assertEquals("Ready To Print", cli(0, "status", address).trim());
		printer.getSettings().put("head.latch", "open");
		printer.getSettings().put("media.status", "out");
		// Both faults are listed, with paper out before head open.
		assertEquals("Not Ready To Print: Paper out, Head open", cli(0, "status", address).trim());
		String full = cli(0, "status", address, "-p");
		assertTrue(full, full.contains("Head open: true") && full.contains("Paper out: true") && full.contains("Ribbon out: false"));
		printer.getSettings().put("odometer.total_label_count", "42");
		assertTrue(cli(0, "status", address, "-o").contains("odometer.total_label_count : 42"));
		String ports = cli(0, "status", address, "-r");
		// The (?s) flag lets .* cross line breaks, so the raw port row may sit anywhere in the
		// multi-line output.
		assertTrue(ports, ports.matches("(?s).*raw +" + printer.getPort() + " +OPEN.*"));
	}

	@Test
	public void sendDeliversTextAndFiles() throws Exception {
		File file = File.createTempFile("label", ".zpl");
		Files.write(file.toPath(), "^XA^FDfile^FS^XZ".getBytes());
		cli(0, "send", address, file.getPath());
		cli(0, "send", address, "! U1 setvar \"rtc.time\" \"10:11:12\"");
		// 16 is the length of ^XA^FDfile^FS^XZ. The setvar text needs no log check, because its
		// effect shows in rtc.time.
		assertTrue(waitForLog("received 16 bytes: ^XA^FDfile^FS^XZ"));
		assertEquals("10:11:12", printer.getSettings().get("rtc.time"));
	}

	@Test
	public void clockSetsDateAndTime() throws Exception {
		cli(0, "clock", address, "-t", "03-01-1990 12:12:12");
		assertEquals("03-01-1990", printer.getSettings().get("rtc.date"));
		assertEquals("12:12:12", printer.getSettings().get("rtc.time"));
		// A time given alone changes only rtc.time and keeps the date set before.
		cli(0, "clock", address, "-t", "13:14:15");
		assertEquals("03-01-1990", printer.getSettings().get("rtc.date"));
		assertEquals("13:14:15", printer.getSettings().get("rtc.time"));
		assertTrue(cli(200, "clock", address, "-t", "noon").contains("Invalid date/time: noon"));
	}

	@Test
	public void resetDefaultAndConfigSendTheirRequests() throws Exception {
		cli(0, "config", address, "-a");
		cli(0, "default", address, "-a");
		cli(0, "reset", address, "-n");
		cli(0, "reset", address, "-p");
		// Each request is searched for anywhere in the log, so their order is not checked, only
		// that all arrive within the wait.
		for (String request : new String[] { "~WC", "^XA^WD*:*.*^XZ", "~WL", "^XA^JUF^XZ", "^XA^JUN^XZ", "~WR", "do device.reset", "restarting" }) {
			assertTrue(request, waitForLog(request));
		}
	}

	@Test
	public void networkLabelNeedsALinkOsPrinter() throws Exception {
		printer.getSettings().remove("appl.link_os_version");
		// The program's error constants are compared through their low 8 bits, since an exit
		// status keeps no more.
		assertTrue(cli(ZebraCommandLineApp.NOT_A_LINKOS_PRINTER_ERROR & 0xff, "config", address, "-n").contains("not a Link-OS printer"));
		printer.getSettings().put("device.languages", "unknown");
		assertTrue(cli(ZebraCommandLineApp.ZEBRA_PRINTER_LANGUAGE_UNKNOWN_ERROR & 0xff, "config", address, "-c").contains("Unable to determine the printer language"));
	}

	@Test
	public void storeListAndDeleteFiles() throws Exception {
		File one = File.createTempFile("one", ".zpl");
		Files.write(one.toPath(), "^XA^XZ".getBytes());
		// The 3000 bytes cycle through all 256 values, which checks that binary content arrives
		// unchanged.
		byte[] two = new byte[3000];
		for (int i = 0; i < two.length; i++) {
			two[i] = (byte) i;
		}
		File twoFile = File.createTempFile("two", ".bin");
		Files.write(twoFile.toPath(), two);
		// A name without a drive lands on E:, as the listing below shows.
		cli(0, "store", address, one.getPath(), "-n", "ONE.ZPL");
		cli(0, "store", address, twoFile.getPath(), "-n", "R:TWO.BIN");
		assertArrayEquals(two, printer.getFiles().get("R:TWO.BIN"));
		assertEquals("E:ONE.ZPL\nR:TWO.BIN", cli(0, "ls", address).trim());
		assertEquals("E:ONE.ZPL", cli(0, "ls", address, "E:*.ZPL").trim());
		assertTrue(cli(0, "ls", address, "--json").contains("\"files\" : [ \"E:ONE.ZPL\", \"R:TWO.BIN\" ]"));
		assertTrue(cli(0, "ls", address, "*.BIN", "--xml").contains("<FILE>R:TWO.BIN</FILE>"));
		assertTrue(cli(0, "delete", address, "E:*.ZPL", "-v").contains("Deleted 1 file:\n\tE:ONE.ZPL"));
		assertEquals("R:TWO.BIN", cli(0, "ls", address).trim());
		File longName = new File(Files.createTempDirectory("store").toFile(), "averylongfilenamehere.nrdx");
		Files.write(longName.toPath(), "^XA^XZ".getBytes());
		cli(0, "store", address, longName.getPath());
		// The long name is cut to its first 16 letters, AVERYLONGFILENAM, and its extension .nrdx
		// to NRD. Both are upper-cased and stored on the E: drive.
		assertEquals("E:AVERYLONGFILENAM.NRD\nR:TWO.BIN", cli(0, "ls", address).trim());
		assertTrue(cli(200, "store", address, "/no/such/file").contains("File does not exist."));
	}

	@Test
	public void closedPortAndWrongArgumentsExitWithTheirCodes() throws Exception {
		// With the port closed, the status command cannot connect and exits 101; a command with no
		// address exits 200.
		printer.close();
		assertTrue(cli(101, "status", address).contains("Could not connect to device"));
		assertTrue(cli(200, "status").contains("Invalid argument length."));
	}

	private boolean waitForLog(String text) throws InterruptedException {
		// Polls every 50 ms for up to 5 seconds and returns false if the text never shows up.
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
		while (System.currentTimeMillis() < end) {
			if (log.toString().contains(text)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
