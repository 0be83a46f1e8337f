/* Uploads a profile file to an FTP server ("host[:port]") and returns the server's error replies. */
package com.zebra.sdk.device;

import com.zebra.sdk.comm.ConnectionException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileToMirrorServer {
	private final String profilePath;

	public ProfileToMirrorServer(String profilePath) {
		this.profilePath = profilePath;
	}

	public List<String> sendToMirrorServer(String server, String username, String password) throws ConnectionException, FileNotFoundException, IOException {
		List<String> errors = new ArrayList<String>();
		String host = server;
		int port = FTP.DEFAULT_PORT;
		// Splits at the last colon: "ftp1:2121" gives host ftp1 and port 2121. With no colon, or a
		// colon at index 0, the whole string is the host and port 21 is used.
		int colon = server.lastIndexOf(':');
		if (colon > 0) {
			host = server.substring(0, colon);
			port = Integer.parseInt(server.substring(colon + 1));
		}
		// The file is opened before connecting, so a missing profile fails before any network
		// traffic.
		InputStream in = new FileInputStream(profilePath);
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(host, port);
			// A rejected login returns the reply as the only error; the finally block still closes
			// the file and disconnects.
			if (!ftp.login(username, password)) {
				errors.add(ftp.getReplyString().trim());
				return errors;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			// The file is stored under its bare name, without folders, in the login's current
			// directory.
			if (!ftp.storeFile(new File(profilePath).getName(), in)) {
				errors.add(ftp.getReplyString().trim());
			}
			ftp.logout();
		} finally {
			in.close();
			// connect may have thrown before the link came up, so disconnect runs only when a
			// connection exists.
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
		}
		// An empty list means the upload was accepted.
		return errors;
	}
}
