/*
 * Stand-in for the FTP mirror server that the "mirror" command uploads profiles to. It listens on
 * 127.0.0.1 only, accepts one user name and password, and stores each file sent with STOR (passive
 * mode, binary) into a local folder. Enough of FTP for a client to log in, upload and quit.
 * It also serves a printer stand-in's files: RETR "E:NAME.EXT" sends that file's bytes. A printer's
 * FTP server checks the password only; give a null user for that.
 *
 * Usage: java standin.FtpStandIn <port (0 = any)> <user> <password> <folder>
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

public class FtpStandIn implements AutoCloseable {
	private final ServerSocket server;
	private final String user;
	private final String password;
	private final File folder;
	private volatile Map<String, byte[]> files;

	public FtpStandIn(int port, String user, String password, File folder) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.user = user;
		this.password = password;
		this.folder = folder;
		Thread t = new Thread(this::acceptLoop, "ftp-standin");
		t.setDaemon(true);
		t.start();
	}

	/** Serves the given files (a printer stand-in's) to RETR, checking the password only. */
	public FtpStandIn(int port, String password, Map<String, byte[]> files) throws IOException {
		this(port, null, password, null);
		this.files = files;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "ftp-standin-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket control = s;
				BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
				PrintWriter out = new PrintWriter(control.getOutputStream(), true)) {
			reply(out, "220 FTP stand-in ready");
			String givenUser = null;
			boolean loggedIn = false;
			ServerSocket passive = null;
			String line;
			while ((line = in.readLine()) != null) {
				int sp = line.indexOf(' ');
				String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
				String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
				if (cmd.equals("USER")) {
					givenUser = arg;
					loggedIn = false;
					reply(out, "331 Password required for " + arg);
				} else if (cmd.equals("PASS")) {
					loggedIn = (user == null || user.equals(givenUser)) && password.equals(arg);
					reply(out, loggedIn ? "230 User logged in" : "530 Login incorrect.");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 Goodbye");
					break;
				} else if (!loggedIn) {
					reply(out, "530 Please login with USER and PASS.");
				} else if (cmd.equals("TYPE")) {
					reply(out, "200 Type set to " + arg);
				} else if (cmd.equals("PASV")) {
					if (passive != null) {
						passive.close();
					}
					passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
					int p = passive.getLocalPort();
					reply(out, "227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 0xff) + ")");
				} else if (cmd.equals("STOR")) {
					if (passive == null) {
						reply(out, "425 Use PASV first.");
						continue;
					}
					File target = new File(folder, new File(arg).getName());
					reply(out, "150 Opening data connection for " + target.getName());
					try (Socket data = passive.accept(); InputStream dataIn = data.getInputStream()) {
						Files.copy(dataIn, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} finally {
						passive.close();
						passive = null;
					}
					reply(out, "226 Transfer complete");
				} else if (cmd.equals("RETR") && files != null) {
					byte[] bytes = files.get(arg.toUpperCase());
					if (passive == null || bytes == null) {
						reply(out, passive == null ? "425 Use PASV first." : "550 " + arg + ": No such file.");
						continue;
					}
					reply(out, "150 Opening data connection for " + arg);
					try (Socket data = passive.accept(); OutputStream dataOut = data.getOutputStream()) {
						dataOut.write(bytes);
					} finally {
						passive.close();
						passive = null;
					}
					reply(out, "226 Transfer complete");
				} else {
					reply(out, "502 Command not implemented.");
				}
			}
			if (passive != null) {
				passive.close();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void reply(PrintWriter out, String text) {
		out.print(text + "\r\n");
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args[3]);
		folder.mkdirs();
		FtpStandIn ftp = new FtpStandIn(Integer.parseInt(args[0]), args[1], args[2], folder);
		System.out.println("FTP stand-in on 127.0.0.1:" + ftp.getPort() + ", files go to " + folder.getAbsolutePath());
		Thread.currentThread().join();
	}
}
