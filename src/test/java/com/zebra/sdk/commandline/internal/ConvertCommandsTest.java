/* The graphic, convertfont and certificate commands run as a user runs them, against the printer stand-in. */
package com.zebra.sdk.commandline.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HexFormat;
import java.util.stream.Stream;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.PrinterStandIn;

public class ConvertCommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void graphicConvertsToGrfAndBackAndIsStoredOnPrinter() throws Exception {
		// The image is 20 by 10 pixels, black in its left 10 columns and white in the right 10.
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 20, 10);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 10, 10);
		File png = tmp.newFile("in.png");
		ImageIO.write(image, "png", png);
		String grf = new File(tmp.getRoot(), "out.grf").getPath();
		String back = new File(tmp.getRoot(), "back.png").getPath();

		// The PNG is first converted to GRF and saved to a file, then that GRF is converted back
		// to a PNG. The two sampled pixels, one in each half, check that the round trip kept both
		// colors.
		assertEquals(0, run("graphic", png.getPath(), "-s", grf)[0]);
		assertEquals(0, run("graphic", grf, "-n", "E:BACK.PNG", "-s", back)[0]);
		BufferedImage result = ImageIO.read(new File(back));
		assertEquals(Color.BLACK.getRGB(), result.getRGB(5, 5));
		assertEquals(Color.WHITE.getRGB(), result.getRGB(15, 5));

		try (PrinterStandIn printer = new PrinterStandIn(0)) {
			assertEquals(0, run("graphic", png.getPath(), "-n", "E:PIC.GRF", "-p", "127.0.0.1:" + printer.getPort())[0]);
			// The GRF saved earlier without -n carries the name E:IMG.GRF. Its header gives 30
			// total bytes and 3 bytes per row, since 20 pixels need 3 bytes and there are 10 rows.
			// Each row's 10 black pixels set all 8 bits of FF and 2 bits of C0, followed by 00.
			String sent = Files.readString(Paths.get(grf));
			assertTrue(sent, sent.startsWith("~DGE:IMG.GRF,30,3,FFC000"));
			// The fourth comma field is the hex data. The printer must hold exactly those bytes
			// once decoded, so the stored file is binary rather than hex text.
			assertArrayEquals(HexFormat.of().parseHex(sent.split(",")[3]), printer.getFiles().get("E:PIC.GRF"));
		}
	}

	@Test
	public void fontConvertsToPrinterFontFile() throws Exception {
		Path font;
		// The first .ttf found under /usr/share/fonts is used; if there is none, get() fails the
		// test with NoSuchElementException.
		try (Stream<Path> fonts = Files.walk(Paths.get("/usr/share/fonts"))) {
			font = fonts.filter(p -> p.toString().endsWith(".ttf")).findFirst().get();
		}
		File out = new File(tmp.getRoot(), "font.zpl");

		assertEquals(0, run("convertfont", font.toString(), "-n", "E:MINE.TTF", "-s", out.getPath())[0]);
		byte[] ttf = Files.readAllBytes(font);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The expected output is a ~DY header followed by the unchanged font bytes. The header
		// holds the name MINE, with the extension of E:MINE.TTF dropped, then the fields B and T,
		// the font size in bytes and an empty field.
		expected.write(("~DYE:MINE,B,T," + ttf.length + ",,").getBytes(StandardCharsets.US_ASCII));
		expected.write(ttf);
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void pkcs12CertificateIsStoredOnPrinter() throws Exception {
		File p12 = keyStore();
		try (PrinterStandIn printer = new PrinterStandIn(0)) {
			Object[] result = run("certificate", "-c", p12.getPath(), "-p", "127.0.0.1:" + printer.getPort(), "-k", "secret1");
			assertEquals((String) result[1], 0, result[0]);
			assertTrue(new String(printer.getFiles().get("E:CERTCLN.NRD")).startsWith("-----BEGIN CERTIFICATE-----"));
			String key = new String(printer.getFiles().get("E:PRIVKEY.NRD"));
			// The private key file is PEM text. Removing the armor lines and decoding with the
			// MIME decoder, which skips line breaks, gives the DER encrypted key info.
			EncryptedPrivateKeyInfo encrypted = new EncryptedPrivateKeyInfo(Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", "")));
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(Files.newInputStream(p12.toPath()), "secret1".toCharArray());
			// A PBE key made from the same password and the algorithm named in the file decrypts
			// the stored key, which must equal the key in the key store. The password therefore
			// both protects the stored key and is saved as a printer setting.
			SecretKey pbe = SecretKeyFactory.getInstance(encrypted.getAlgName()).generateSecret(new PBEKeySpec("secret1".toCharArray()));
			assertArrayEquals(store.getKey("client", "secret1".toCharArray()).getEncoded(), encrypted.getKeySpec(pbe).getEncoded());
			assertEquals("secret1", printer.getSettings().get("wlan.private_key_password"));
		}
	}

	@Test
	public void wrongPasswordAndMissingFilesPrintTheMessageAndExitCode() throws Exception {
		// The -f option sends the output to a file, so this case needs no printer. A wrong
		// password is reported with exit 201, while missing certificate and image files give 200.
		Object[] wrong = run("certificate", "-c", keyStore().getPath(), "-f", new File(tmp.getRoot(), "x.zpl").getPath(), "-k", "wrong");
		assertEquals(201, wrong[0]);
		assertTrue((String) wrong[1], ((String) wrong[1]).startsWith("Unable to read the certificate file: keystore password was incorrect"));
		Object[] noCertificate = run("certificate", "-c", "/no/such.p12", "-k", "x");
		assertEquals(200, noCertificate[0]);
		assertTrue((String) noCertificate[1], ((String) noCertificate[1]).startsWith("The provided certificate file (/no/such.p12) cannot be found."));
		Object[] noImage = run("graphic", "/no/such.png");
		assertEquals(200, noImage[0]);
		assertTrue((String) noImage[1], ((String) noImage[1]).startsWith("Image file /no/such.png not found"));
	}

	private static Object[] run(String... args) throws Exception {
		return ZebraCommandLineAppTest.run(args);
	}

	/** A PKCS#12 key store with one RSA key and its self-signed certificate, made by keytool. */
	private File keyStore() throws Exception {
		File p12 = new File(tmp.getRoot(), "client.p12");
		// The key store is made once per test folder and reused if already present. keytool comes
		// from the running JDK, so no path setup is needed, and a nonzero exit from it fails the
		// test.
		if (!p12.exists()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "client", "-dname", "CN=client", "-storetype", "PKCS12",
					"-keystore", p12.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
			assertEquals(0, p.waitFor());
		}
		return p12;
	}
}
