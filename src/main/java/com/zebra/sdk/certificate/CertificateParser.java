/*
 * Reads a certificate file into a ZebraCertificateInfo. A PEM file (.cer, .key, .p7b, a
 * certificate with its key) gives its private key block as it is and the certificates of its
 * CERTIFICATE and PKCS7 blocks. Otherwise the file is read as DER certificates (.cer, .p7b) or, when
 * it is none, as a PKCS#12 key store (.p12, .pfx) opened with the password: the entry under the
 * alias (the first key entry when no alias is given) gives the key and its chain, the key
 * encrypted with the password when one is given. The first certificate is the client certificate,
 * the rest form the authority chain.
 */
package com.zebra.sdk.certificate;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class CertificateParser {
	private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----.*?-----END \\1-----\\r?\\n?", Pattern.DOTALL);

	/** The password-based encryption of a private key taken from a key store. */
	private static final String KEY_ENCRYPTION = "PBEWithSHA1AndDESede";

	public static ZebraCertificateInfo parseCertificate(InputStream certificateStream, String alias, String password) throws ZebraCertificateException, IOException {
		byte[] data = IOUtils.toByteArray(certificateStream);
		String text = new String(data, "ISO-8859-1");
		ZebraCertificateInfo info = new ZebraCertificateInfo();
		List<Certificate> certificates = new ArrayList<Certificate>();
		try {
			if (text.contains("-----BEGIN ")) {
				Matcher block = PEM_BLOCK.matcher(text);
				while (block.find()) {
					if (block.group(1).endsWith("PRIVATE KEY")) {
						info.privateKey = block.group();
					} else if (block.group(1).equals("CERTIFICATE") || block.group(1).equals("PKCS7")) {
						certificates.addAll(readCertificates(block.group().getBytes("ISO-8859-1")));
					}
				}
			} else {
				try {
					certificates.addAll(readCertificates(data));
				} catch (CertificateException notCertificates) {
					readKeyStore(data, alias, password, info, certificates);
				}
			}
			for (Certificate certificate : certificates) {
				String pem = pem("CERTIFICATE", certificate.getEncoded());
				if (info.clientCertificate == null) {
					info.clientCertificate = pem;
				} else {
					info.caCertificates.add(pem);
				}
			}
		} catch (GeneralSecurityException e) {
			throw new ZebraCertificateException("Unable to read the certificate file: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ZebraCertificateException("Unable to read the certificate file: " + e.getMessage(), e);
		}
		return info;
	}

	private static List<? extends Certificate> readCertificates(byte[] data) throws CertificateException {
		return new ArrayList<Certificate>(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data)));
	}

	private static void readKeyStore(byte[] data, String alias, String password, ZebraCertificateInfo info, List<Certificate> certificates) throws GeneralSecurityException, IOException {
		char[] secret = password == null ? null : password.toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(data), secret);
		if (alias == null) {
			// the first key entry, or the first entry when none holds a key
			for (String name : Collections.list(store.aliases())) {
				if (alias == null || (store.isKeyEntry(name) && !store.isKeyEntry(alias))) {
					alias = name;
				}
			}
		}
		if (alias == null || !store.containsAlias(alias)) {
			throw new KeyStoreException("No entry " + (alias == null ? "" : "named " + alias + " ") + "in the key store");
		}
		if (store.isKeyEntry(alias)) {
			Key key = store.getKey(alias, secret);
			info.privateKey = password == null || password.isEmpty() ? pem("PRIVATE KEY", key.getEncoded()) : pem("ENCRYPTED PRIVATE KEY", encrypt(key.getEncoded(), secret));
			Collections.addAll(certificates, store.getCertificateChain(alias));
		} else {
			certificates.add(store.getCertificate(alias));
		}
	}

	/** Encrypts a PKCS#8 private key with the password, as an EncryptedPrivateKeyInfo. */
	private static byte[] encrypt(byte[] pkcs8, char[] password) throws GeneralSecurityException, IOException {
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		Cipher cipher = Cipher.getInstance(KEY_ENCRYPTION);
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(KEY_ENCRYPTION).generateSecret(new PBEKeySpec(password)), new PBEParameterSpec(salt, 10000));
		AlgorithmParameters parameters = cipher.getParameters();
		return new EncryptedPrivateKeyInfo(parameters, cipher.doFinal(pkcs8)).getEncoded();
	}

	private static String pem(String type, byte[] der) throws IOException {
		return "-----BEGIN " + type + "-----\n" + java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
	}

}
