/* backup, loadbackup, profile, loadprofile and update run through the program against printer stand-ins. */
package com.zebra.sdk.commandline.internal;

import static com.zebra.sdk.commandline.internal.ZebraCommandLineAppTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.PrinterStandIn;

public class BackupProfileUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Commands reach each PrinterStandIn over TCP on the loopback address and the port it reports.
	 */
	private static String at(PrinterStandIn p) {
		return "127.0.0.1:" + p.getPort();
	}

	/**
	 * Two settings and two E: files give backups and profiles something to carry. TWO.ZPL holds a
	 * full label, so its bytes are compared and not just its name.
	 */
	private static PrinterStandIn printerWithFiles() throws Exception {
		PrinterStandIn p = new PrinterStandIn(0);
		p.getSettings().put("media.darkness", "25");
		p.getSettings().put("device.friendly_name", "Front");
		p.getFiles().put("E:ONE.ZPL", "one".getBytes());
		p.getFiles().put("E:TWO.ZPL", "^XA^FDtwo^FS^XZ".getBytes());
		return p;
	}

	@Test
	public void backupLoadedIntoSecondPrinterGivesItTheSameSettingsAndFiles() throws Exception {
		String backup = new File(tmp.getRoot(), "a.zprofile").getPath();
		try (PrinterStandIn a = printerWithFiles(); PrinterStandIn b = new PrinterStandIn(0)) {
			// A file that only b holds shows what loading does to files that are not in the
			// backup.
			b.getFiles().put("E:OLD.ZPL", "old".getBytes());
			assertEquals(0, run("backup", at(a), backup)[0]);
			assertEquals(0, run("loadbackup", at(b), backup)[0]);
			assertEquals("25", b.getSettings().get("media.darkness"));
			assertEquals("Front", b.getSettings().get("device.friendly_name"));
			// The unique id stays b's own, built from its port, so loading a backup does not copy
			// a's identity.
			assertEquals("STANDIN" + b.getPort(), b.getSettings().get("device.unique_id"));
			// Equal key sets mean that E:OLD.ZPL was removed from b while the backup was loaded.
			assertEquals(a.getFiles().keySet(), b.getFiles().keySet());
			assertArrayEquals(a.getFiles().get("E:TWO.ZPL"), b.getFiles().get("E:TWO.ZPL"));
		}
	}

	@Test
	public void profileLoadKeepsOrDeletesFilesAsAsked() throws Exception {
		String profile = new File(tmp.getRoot(), "a.zprofile").getPath();
		try (PrinterStandIn a = printerWithFiles(); PrinterStandIn b = new PrinterStandIn(0)) {
			b.getFiles().put("E:OLD.ZPL", "old".getBytes());
			b.getFiles().put("R:RAM.ZPL", "ram".getBytes());
			assertEquals(0, run("profile", at(a), profile)[0]);
			// The three delete modes run in turn on the same printer. --dNone keeps every file,
			// --dClone drops E:OLD.ZPL but keeps R:RAM.ZPL, and --dAll drops R:RAM.ZPL as well.
			// Listings come out sorted by name.
			assertEquals(0, run("loadprofile", at(b), profile, "--dNone")[0]);
			assertEquals("[E:OLD.ZPL, E:ONE.ZPL, E:TWO.ZPL, R:RAM.ZPL]", b.getFiles().keySet().toString());
			assertEquals("25", b.getSettings().get("media.darkness"));
			assertEquals(0, run("loadprofile", at(b), profile, "--dClone")[0]);
			assertEquals("[E:ONE.ZPL, E:TWO.ZPL, R:RAM.ZPL]", b.getFiles().keySet().toString());
			assertEquals(0, run("loadprofile", at(b), profile, "--dAll")[0]);
			assertEquals("[E:ONE.ZPL, E:TWO.ZPL]", b.getFiles().keySet().toString());
		}
	}

	@Test
	public void updateSendsFirmwareAndReportsTheNewVersion() throws Exception {
		File firmware = tmp.newFile("fw.zpl");
		// Each copy is 24 bytes, so 500 copies make a 12000-byte file, and the progress output
		// must reach 100% of that size. The version V2.0.0 in the text is what the output must
		// report once the printer is back online.
		Files.write(firmware.toPath(), "V2.0.0\r\nfirmware image\r\n".repeat(500).getBytes());
		try (PrinterStandIn a = new PrinterStandIn(0)) {
			Object[] r = run("update", at(a), firmware.getPath(), "-v");
			assertEquals(r[1].toString(), 0, r[0]);
			assertTrue(r[1].toString(), r[1].toString().contains("100% (" + firmware.length() + " bytes)"));
			assertTrue(r[1].toString(), r[1].toString().contains("back online, firmware version V2.0.0"));
			assertArrayEquals(Files.readAllBytes(firmware.toPath()), a.getFiles().get("Z:FIRMWARE.ZPL"));
		}
	}

	@Test
	public void missingBackupFileAndUpToDateFirmwareStopBeforeSending() throws Exception {
		try (PrinterStandIn a = new PrinterStandIn(0)) {
			Object[] r = run("loadbackup", at(a), new File(tmp.getRoot(), "none.zprofile").getPath());
			// The error code 1000 is compared through its low 8 bits, 232, since an exit status
			// keeps no more.
			assertEquals(1000 & 0xff, r[0]);
			assertTrue(r[1].toString(), r[1].toString().contains("none.zprofile (No such file or directory)"));

			File firmware = tmp.newFile("fw.zpl");
			// This firmware names V1.0.0, which the test expects the printer to report already, so
			// update must stop before Z:FIRMWARE.ZPL is written.
			Files.write(firmware.toPath(), "V1.0.0\r\nimage\r\n".getBytes());
			r = run("update", at(a), firmware.getPath(), "-v");
			assertEquals(0, r[0]);
			assertTrue(r[1].toString(), r[1].toString().contains("Printer is up to date with firmware version V1.0.0, not updating printer."));
			assertFalse(a.getFiles().containsKey("Z:FIRMWARE.ZPL"));
		}
	}
}
