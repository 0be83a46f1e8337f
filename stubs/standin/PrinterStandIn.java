/*
 * Stand-in for a label printer (a device, not rebuilt here). It listens on 127.0.0.1 at the port
 * given, keeps its settings in memory and answers what the SDK sends on the raw port:
 *   ! U1 getvar "name"            -> "value" ("?" for a setting it does not hold)
 *   ! U1 getvar "allcv"           -> every setting, a line "name : value" each
 *   ! U1 setvar "name" "value"    -> sets it, no answer (read-only: appl.name, ip.port (the port
 *                                    it listens on), appl.link_os_version, device.unique_id)
 *   ! U1 do "name" "value"        -> sets it and answers "value"; do "device.reset" restarts
 *                                    (closes its port and every connection, then listens again)
 *   ~HS                           -> the three host status lines, built from the settings
 *                                    media.status (ok|out), device.pause (0|1), head.latch
 *                                    (ok|open), ribbon.status (ok|out)
 *   ! CISDFCRC16 download         -> stores the file it carries (name, hex size, bytes)
 *   ~DGR:NAME.GRF,total,row,hex   -> stores the graphic's bytes as R:NAME.GRF (R: when no drive)
 *   ~DYE:NAME,f,x,size,,bytes     -> stores the bytes as E:NAME.TTF/.TTE/.PNG/.GRF (x T/E/P/G)
 *   ! U1 do "file.dir" ""         -> "the directory", a line "* E:NAME.EXT size" a file
 *   ! U1 do "file.type" "E:NAME"  -> the file's bytes, unquoted
 *   {}{"name":null,"n2":"value"}  -> see JsonSettingsRequest (needs Jackson on the class path)
 *   ^IDE:NAME.EXT^FS in ZPL       -> deletes the matching files (* and ? match as in file names;
 *                                    the printer's own drive Z: stays)
 *   firmware: a first line V1.2.3 -> everything up to the sender's close is the firmware: kept as
 *                                    Z:FIRMWARE.ZPL, appl.name becomes that version, then restarts
 * Weblink: weblink.ip.conn1/conn2.location start empty; a location takes effect when the stand-in
 * (re)starts, and getvar weblink.ip.connN.num_connections then answers 1 while that location is
 * set (0 otherwise). Started with standin.weblink_reachable=0 it never reaches a server (always 0).
 * Every other byte it receives is logged to standard output, so a run shows what arrived.
 * Started with ip.ftp.port=N (0 = any) it also serves its files over FTP on 127.0.0.1:N (password
 * 1234, any user) and reports that port in ip.ftp.port.
 *
 * Usage: java standin.PrinterStandIn <port (0 = any)> [name=value ...]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterStandIn implements AutoCloseable {
	private static final Pattern SGD = Pattern.compile("! U1 (getvar|setvar|do) \"([^\"]*)\"(?: \"([^\"]*)\")?\\s*", Pattern.CASE_INSENSITIVE);

	private static final Pattern DELETE = Pattern.compile("\\^ID([^\\^~]+)");
	private static final String CISDF = "! CISDFCRC16\r\n";
	private static final Pattern FIRMWARE = Pattern.compile("(V\\d+(\\.\\d+)+[A-Za-z]*)\r?\n");
	private static final Set<String> READ_ONLY = Set.of("appl.name", "appl.link_os_version", "device.unique_id", "ip.port");
	private static final Pattern DG = Pattern.compile("~DG([^,]*),(\\d+),(\\d+),");
	private static final Pattern DY = Pattern.compile("~DY([^,]*),(\\w),(\\w),(\\d+),(\\d*),");
	private static final Map<String, String> DY_EXTENSIONS = Map.of("T", "TTF", "E", "TTE", "P", "PNG", "G", "GRF");

	private final Map<String, String> settings = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentSkipListMap<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final int port;
	private volatile ServerSocket server;
	private volatile boolean closed;
	/** The settings it (re)started with: taken at the first connection (after the start-up settings) and at each restart. */
	private volatile Map<String, String> started;

	public PrinterStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.port = server.getLocalPort();
		settings.put("device.languages", "zpl");
		settings.put("appl.name", "V1.0.0");
		settings.put("appl.link_os_version", "6.3");
		settings.put("device.unique_id", "STANDIN" + this.port);
		settings.put("device.friendly_name", "StandIn" + this.port);
		settings.put("ip.port", String.valueOf(this.port));
		settings.put("ip.port_alternate", "6101");
		settings.put("ip.port_json_config", "9200");
		settings.put("rtc.date", "01-01-2026");
		settings.put("rtc.time", "00:00:00");
		settings.put("media.status", "ok");
		settings.put("device.pause", "0");
		settings.put("head.latch", "ok");
		settings.put("ribbon.status", "ok");
		settings.put("weblink.ip.conn1.location", "");
		settings.put("weblink.ip.conn2.location", "");
		for (String name : new String[] { "total_label_count", "total_print_length", "headnew", "headclean", "media_marker_count1", "media_marker_count2" }) {
			settings.put("odometer." + name, "0");
		}
		startAccepting();
	}

	public int getPort() {
		return port;
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	public Map<String, byte[]> getFiles() {
		return files;
	}

	private void startAccepting() {
		ServerSocket s = server;
		Thread t = new Thread(() -> acceptLoop(s), "printer-standin");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() throws IOException {
		closed = true;
		server.close();
		for (Socket c : clients) {
			c.close();
		}
	}

	/** Closes the port and every connection, as a printer that restarts does, and listens again. */
	void restart() {
		new Thread(() -> {
			try {
				log("restarting");
				server.close();
				for (Socket c : clients) {
					c.close();
				}
				Thread.sleep(2000);
				if (!closed) {
					server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
					started = new HashMap<>(settings);
					startAccepting();
					log("back online");
				}
			} catch (IOException | InterruptedException e) {
				log("restart failed: " + e);
			}
		}).start();
	}

	private void acceptLoop(ServerSocket s) {
		while (!s.isClosed()) {
			try {
				Socket c = s.accept();
				if (started == null) {
					started = new HashMap<>(settings);
				}
				clients.add(c);
				Thread t = new Thread(() -> serve(c), "printer-standin-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try (Socket c = client; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				pending.write(buf, 0, n);
				byte[] rest = handle(pending.toByteArray(), out);
				pending.reset();
				pending.write(rest, 0, rest.length);
			}
			Matcher firmware = FIRMWARE.matcher(pending.toString(StandardCharsets.ISO_8859_1));
			if (firmware.lookingAt()) {
				files.put("Z:FIRMWARE.ZPL", pending.toByteArray());
				settings.put("appl.name", firmware.group(1));
				log("firmware " + firmware.group(1) + " received (" + pending.size() + " bytes)");
				pending.reset();
				restart();
			}
			if (pending.size() > 0) {
				// the sender closed without ending its last request's line
				pending.write('\n');
				handle(pending.toByteArray(), out);
			}
		} catch (IOException e) {
			// the client went away, or the stand-in restarted
		} finally {
			clients.remove(client);
		}
	}

	/** Handles every whole request in the data and returns what is left for the next read. */
	private byte[] handle(byte[] data, OutputStream out) throws IOException {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int pos = 0;
		while (pos < text.length()) {
			if (text.startsWith("! U1 ", pos)) {
				int end = text.indexOf('\n', pos);
				if (end < 0) {
					break;
				}
				sgd(text.substring(pos, end + 1), out);
				pos = end + 1;
			} else if (text.startsWith(CISDF, pos)) {
				int stored = storeFile(text, pos);
				if (stored < 0) {
					break;
				}
				pos = stored;
			} else if (text.startsWith("~DG", pos) || text.startsWith("~DY", pos)) {
				int stored = storeDownload(text, pos);
				if (stored < 0) {
					break;
				}
				pos = stored;
			} else if (text.startsWith("~HS", pos)) {
				out.write(hostStatus().getBytes(StandardCharsets.US_ASCII));
				out.flush();
				pos += 3;
			} else if (text.startsWith("{}", pos)) {
				int end = JsonSettingsRequest.handle(text, pos, settings, out, this::log);
				if (end < 0) {
					break;
				}
				pos = end;
			} else if (FIRMWARE.matcher(text).region(pos, text.length()).lookingAt()) {
				// a firmware download, taken whole when the sender closes
				break;
			} else {
				int next = nextRequest(text, pos + 1);
				String received = text.substring(pos, next);
				log("received " + (next - pos) + " bytes: " + printable(received));
				Matcher delete = DELETE.matcher(received);
				while (delete.find()) {
					String regex = globToRegex(delete.group(1).trim());
					files.keySet().removeIf(name -> name.matches(regex) && !name.startsWith("Z:"));
					log("deleted " + delete.group(1));
				}
				pos = next;
			}
		}
		return text.substring(pos).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static int nextRequest(String text, int from) {
		int next = text.length();
		for (String start : new String[] { "! U1 ", "~HS", CISDF, "~DG", "~DY" }) {
			int i = text.indexOf(start, from);
			if (i >= 0 && i < next) {
				next = i;
			}
		}
		return next;
	}

	private void sgd(String line, OutputStream out) throws IOException {
		Matcher m = SGD.matcher(line);
		if (!m.matches()) {
			log("received unknown request: " + printable(line));
			return;
		}
		String verb = m.group(1).toLowerCase();
		String name = m.group(2);
		String value = m.group(3) == null ? "" : m.group(3);
		log(verb + " " + name + (verb.equals("getvar") ? "" : " = " + value));
		if (verb.equals("getvar") && name.matches("weblink\\.ip\\.conn[12]\\.num_connections")) {
			String location = started.getOrDefault(name.replace("num_connections", "location"), "");
			answer(out, location.isEmpty() || "0".equals(settings.get("standin.weblink_reachable")) ? "0" : "1");
		} else if (verb.equals("getvar") && name.equals("allcv")) {
			StringBuilder all = new StringBuilder();
			new TreeMap<>(settings).forEach((setting, v) -> all.append(setting).append(" : ").append(v).append("\r\n"));
			answer(out, all.toString());
		} else if (verb.equals("getvar")) {
			answer(out, settings.getOrDefault(name, "?"));
		} else if (verb.equals("setvar") && READ_ONLY.contains(name)) {
			log(name + " is read-only");
		} else if (verb.equals("setvar")) {
			settings.put(name, value);
		} else if (name.equals("file.dir")) {
			StringBuilder dir = new StringBuilder("Directory\r\n");
			files.forEach((file, bytes) -> dir.append("* ").append(file).append(" ").append(bytes.length).append("\r\n"));
			answer(out, dir.toString());
		} else if (name.equals("file.type")) {
			out.write(files.getOrDefault(value.toUpperCase(), new byte[0]));
			out.flush();
		} else {
			answer(out, value);
			if (name.equals("device.reset")) {
				restart();
			} else {
				settings.put(name, value);
			}
		}
	}

	/** Stores the CISDF download at pos and returns where the data after it starts, or -1 while it is incomplete. */
	private int storeFile(String text, int pos) {
		String[] header = new String[5];
		int at = pos;
		for (int i = 0; i < header.length; i++) {
			int end = text.indexOf("\r\n", at);
			if (end < 0) {
				return -1;
			}
			header[i] = text.substring(at, end);
			at = end + 2;
		}
		int size = Integer.parseInt(header[3].trim(), 16);
		if (text.length() < at + size) {
			return -1;
		}
		files.put(header[2].trim().toUpperCase(), text.substring(at, at + size).getBytes(StandardCharsets.ISO_8859_1));
		log("stored " + header[2].trim() + " (" + size + " bytes)");
		return at + size;
	}

	/** Stores the ~DG (hex) or ~DY (binary) download at pos; returns where the data after it starts, or -1 while it is incomplete. */
	private int storeDownload(String text, int pos) {
		boolean graphic = text.startsWith("~DG", pos);
		Matcher m = (graphic ? DG : DY).matcher(text).region(pos, text.length());
		if (!m.lookingAt()) {
			return -1;
		}
		int size = Integer.parseInt(graphic ? m.group(2) : m.group(4));
		int end = m.end() + (graphic ? 2 * size : size);
		if (text.length() < end) {
			return -1;
		}
		String name = m.group(1).trim().toUpperCase();
		name = (name.contains(":") ? "" : "R:") + name + (graphic ? "" : "." + DY_EXTENSIONS.get(m.group(3).toUpperCase()));
		byte[] bytes = graphic ? HexFormat.of().parseHex(text, m.end(), end) : text.substring(m.end(), end).getBytes(StandardCharsets.ISO_8859_1);
		files.put(name, bytes);
		log("stored " + name + " (" + size + " bytes)");
		return end;
	}

	private static String globToRegex(String pattern) {
		StringBuilder regex = new StringBuilder("(?i)");
		for (char c : pattern.toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return regex.toString();
	}

	private static void answer(OutputStream out, String value) throws IOException {
		out.write(("\"" + value + "\"").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private String flag(String setting, String on) {
		return on.equals(settings.get(setting)) ? "1" : "0";
	}

	private String hostStatus() {
		return "\u0002030," + flag("media.status", "out") + "," + flag("device.pause", "1") + ",1245,000,0,0,0,000,0,0,0\u0003\r\n"
				+ "\u0002001,0," + flag("head.latch", "open") + "," + flag("ribbon.status", "out") + ",0,2,6,0,00000000,1,000\u0003\r\n"
				+ "\u00021234,0\u0003\r\n";
	}

	private void log(String message) {
		System.out.println("[printer " + port + "] " + message);
	}

	private static String printable(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray()) {
			b.append(ch >= 32 && ch < 127 ? String.valueOf(ch) : String.format("\\x%02x", (int) ch));
		}
		return b.toString();
	}

	public static void main(String[] args) throws Exception {
		PrinterStandIn printer = new PrinterStandIn(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			printer.getSettings().put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		System.out.println("Printer stand-in on 127.0.0.1:" + printer.getPort());
		if (printer.getSettings().containsKey("ip.ftp.port")) {
			FtpStandIn ftp = new FtpStandIn(Integer.parseInt(printer.getSettings().get("ip.ftp.port")), "1234", printer.getFiles());
			printer.getSettings().put("ip.ftp.port", String.valueOf(ftp.getPort()));
			System.out.println("Its files over FTP on 127.0.0.1:" + ftp.getPort());
		}
		Thread.currentThread().join();
	}
}
