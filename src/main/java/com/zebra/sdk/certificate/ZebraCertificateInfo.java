/*
 * The parts read from a certificate file, each in PEM text or null when the file has none: the
 * client certificate, its private key and the certificates of its authority chain.
 */
package com.zebra.sdk.certificate;

import java.util.ArrayList;
import java.util.List;

public class ZebraCertificateInfo {
	public String clientCertificate;
	public String privateKey;
	public List<String> caCertificates = new ArrayList<String>();

	/** The chain's certificates one after another, or null when there are none. */
	public String getCaChain() {
		if (caCertificates.isEmpty()) {
			return null;
		}
		StringBuilder chain = new StringBuilder();
		for (String certificate : caCertificates) {
			chain.append(certificate);
		}
		return chain.toString();
	}
}
