/* CLI tests of get (direct and over FTP), print with CSV data and template with XML data. */
package com.zebra.sdk.commandline.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import standin.FtpStandIn;
import standin.PrinterStandIn;

public class PrinterFilesAndPrintTest {
	/**
	 * This is a stored format, R:T.ZPL, with field 1 at 9,9 and field 2 at 9,50; the template
	 * command fills these ^FN fields.
	 */
	private static final String TEMPLATE = "^XA^DFR:T.ZPL^FS^FO9,9^FN1^FS^FO9,50^FN2^FS^XZ";

	@Test
	public void getReturnsStoredBytesDirectlyAndOverFtp() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(0)) {
			printer.getFiles().put("E:A.ZPL", "^XA^FDa^FS^XZ".getBytes());
			// The FTP server accepts the password 1234 and serves the printer's own file map. The
			// ip.ftp.port setting tells the program where to find it.
			FtpStandIn ftp = new FtpStandIn(0, "1234", printer.getFiles());
			printer.getSettings().put("ip.ftp.port", String.valueOf(ftp.getPort()));
			String conn = "127.0.0.1:" + printer.getPort();
			// Without --password the file is read over the printer connection, and with it over
			// FTP; both must give the same bytes.
			assertEquals("^XA^FDa^FS^XZ", ZebraCommandLineAppTest.run("get", conn, "E:A.ZPL")[1]);
			assertEquals("^XA^FDa^FS^XZ", ZebraCommandLineAppTest.run("get", conn, "E:A.ZPL", "--password", "1234")[1]);
			Object[] wrong = ZebraCommandLineAppTest.run("get", conn, "E:A.ZPL", "--password", "9");
			assertEquals(101, wrong[0]);
			// 530 is the FTP reply for a rejected login, which the program reports with exit 101.
			assertTrue((String) wrong[1], ((String) wrong[1]).contains("530"));
			Object[] missing = ZebraCommandLineAppTest.run("get", conn, "E:B.ZPL", "--password", "1234");
			assertEquals(200, missing[0]);
			assertTrue((String) missing[1], ((String) missing[1]).startsWith("File E:B.ZPL not found on the printer"));
			ftp.close();
		}
	}

	@Test
	public void printSendsOneRecallLabelPerCsvRecord() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try (PrinterStandIn printer = new PrinterStandIn(0)) {
			Path csv = Files.createTempFile("data", ".csv");
			// The quoted second name keeps its comma, so each record has exactly two fields.
			Files.write(csv, "Ann,Oslo\n\"Bob, Jr\",Rome\n".getBytes());
			Object[] result = ZebraCommandLineAppTest.run("print", "127.0.0.1:" + printer.getPort(), csv.toString(), "--template", "R:T.ZPL", "--csv");
			assertEquals((String) result[1], 0, result[0]);
			String first = "^XA^XFR:T.ZPL^FS^FN1^FDAnn^FS^FN2^FDOslo^FS^XZ";
			String second = "^XA^XFR:T.ZPL^FS^FN1^FDBob, Jr^FS^FN2^FDRome^FS^XZ";
			// Waits up to 40 * 50 ms = 2 seconds for the second label to be logged.
			for (int i = 0; i < 40 && !log.toString("UTF-8").contains(second); i++) {
				Thread.sleep(50);
			}
			String logged = log.toString("UTF-8");
			// Both labels recall R:T.ZPL and must arrive in record order.
			assertTrue(logged, logged.indexOf(first) >= 0 && logged.indexOf(second) > logged.indexOf(first));
		} finally {
			System.setOut(old);
		}
	}

	@Test
	public void templateFillsTheLocalTemplateOncePerXmlRecord() throws Exception {
		Path xml = Files.createTempFile("data", ".xml");
		Files.write(xml, "<labels><label><n>Ann</n><c>Oslo</c></label><label><n>Bob</n></label></labels>".getBytes());
		Path template = Files.createTempFile("template", ".zpl");
		Files.write(template, TEMPLATE.getBytes());
		Object[] result = ZebraCommandLineAppTest.run("template", xml.toString(), template.toString(), "--xml");
		assertEquals(0, result[0]);
		// The ^DF part is dropped and each ^FN is replaced by ^FD with the record's value. Bob has
		// no c element, so field 2 becomes an empty ^FD^FS. Each label ends with ^PQ1.
		assertEquals("^XA^FO9,9^FDAnn^FS^FO9,50^FDOslo^FS^PQ1^XZ\n^XA^FO9,9^FDBob^FS^FO9,50^FD^FS^PQ1^XZ\n", result[1]);
		// A missing data file gives exit 200 and the message asking for valid data and template
		// files.
		Object[] missing = ZebraCommandLineAppTest.run("template", xml + ".gone", template.toString(), "--xml");
		assertEquals(200, missing[0]);
		assertTrue((String) missing[1], ((String) missing[1]).startsWith("Must specify a valid data and template file."));
	}
}
