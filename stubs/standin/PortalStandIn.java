/*
 * Stand-in for the web socket portal (a server that printers connect to and that relays commands to
 * them; not rebuilt here). It starts an RMI registry on 127.0.0.1 at the port given (11995, the
 * SDK's default, unless told) and binds itself there as "WebSocketPortal", a WebSocketPortalI. Each
 * printer id relays to a printer stand-in on 127.0.0.1, given as id=port: the main channel is a
 * socket kept open to that port (retried every second while down; the printer counts as connected
 * while it is up), the settings channel a second socket opened and closed on request. Bytes the
 * printer sends back are buffered until read. It lists the connected printers, calls every
 * registered ConnectionHandlerI when a printer connects (and, on registration, for each printer
 * already connected) and the AlertMonitorIs registered for DISCONNECTED when a main link drops.
 *
 * Usage: java -cp target/test-classes:target/ZSDK_API.jar standin.PortalStandIn [rmiPort] id=port ...
 */
package standin;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterNetwork;
import com.zebra.sdk.remote.comm.AlertMonitorI;
import com.zebra.sdk.remote.comm.RemoteConnection;
import com.zebra.sdk.remote.comm.internal.WebSocketPortalI;
import com.zebra.sdk.remote.discovery.ConnectionHandlerI;
import com.zebra.sdk.settings.AlertCondition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The constructor exports this object and the registry on loopback sockets, opens a main Link for
 * each printer id and starts a thread that, every second, reopens any main link that is down and
 * tells the registered handlers. Each Link has a reader thread that appends the printer's bytes to
 * a buffer and wakes read(), which returns once data stops arriving or the link is down; readChar
 * and available never wait. When a main link's reader ends before close(), the DISCONNECTED
 * monitors of that id are called. The settings channel opens only while the main link is usable.
 */
public class PortalStandIn extends UnicastRemoteObject implements WebSocketPortalI, AutoCloseable {
	/** A server socket factory for 127.0.0.1 that remembers the port of the last socket it made. */
	private static class Loopback implements RMIServerSocketFactory {
		volatile int port;

		public ServerSocket createServerSocket(int port) throws IOException {
			ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			this.port = s.getLocalPort();
			return s;
		}
	}

	/** One socket to a printer stand-in, with the bytes it sent back not yet read. */
	private class Link {
		final String id;
		final boolean main;
		final Socket socket;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		volatile boolean up = true;
		volatile int timeout = 5000;
		volatile int timeToWaitForMoreData = 1000;

		Link(String id, int port, boolean main) throws IOException {
			this.id = id;
			this.main = main;
			this.socket = new Socket(InetAddress.getLoopbackAddress(), port);
			Thread t = new Thread(this::readLoop, "portal-link-" + id);
			t.setDaemon(true);
			t.start();
		}

		private void readLoop() {
			byte[] buf = new byte[65536];
			try (InputStream in = socket.getInputStream()) {
				int n;
				while ((n = in.read(buf)) > 0) {
					synchronized (this) {
						received.write(buf, 0, n);
						notifyAll();
					}
				}
			} catch (IOException e) {
				// closed here or by the printer
			}
			up = false;
			if (main && !closed) {
				linkLost(id);
			}
		}

		void write(byte[] data, int timeout, int timeToWaitForMoreData) throws ConnectionException {
			this.timeout = timeout;
			this.timeToWaitForMoreData = timeToWaitForMoreData;
			try {
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
			} catch (IOException e) {
				throw new ConnectionException("Write to printer " + id + " failed: " + e.getMessage());
			}
			log(id + (main ? "" : " settings") + " <- " + data.length + " bytes");
		}

		/** Waits up to timeout for the first byte, then until nothing more came for timeToWaitForMoreData. */
		synchronized byte[] read(int timeout) {
			long end = System.currentTimeMillis() + timeout;
			try {
				while (received.size() == 0 && up && System.currentTimeMillis() < end) {
					wait(Math.max(1, end - System.currentTimeMillis()));
				}
				int size = 0;
				while (received.size() > size && up) {
					size = received.size();
					wait(Math.max(1, timeToWaitForMoreData));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] data = received.toByteArray();
			received.reset();
			return data;
		}

		synchronized int readChar() {
			byte[] data = received.toByteArray();
			if (data.length == 0) {
				return -1;
			}
			received.reset();
			received.write(data, 1, data.length - 1);
			return data[0] & 0xff;
		}

		synchronized int available() {
			return received.size();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private final Map<String, Integer> printerPorts;
	private final Map<String, Link> mainLinks = new ConcurrentHashMap<>();
	private final Map<String, Link> settingsLinks = new ConcurrentHashMap<>();
	private final Set<ConnectionHandlerI> handlers = new CopyOnWriteArraySet<>();
	private final Map<String, Map<AlertMonitorI, Set<AlertCondition>>> monitors = new ConcurrentHashMap<>();
	private final Registry registry;
	private final int port;
	private volatile boolean closed;

	/** Starts the registry on the port (0 = any), binds the portal and starts linking the printers. */
	public PortalStandIn(int port, Map<String, Integer> printerPorts) throws IOException {
		super(0, null, new Loopback());
		this.printerPorts = new LinkedHashMap<>(printerPorts);
		Loopback registrySockets = new Loopback();
		registry = LocateRegistry.createRegistry(port, null, registrySockets);
		this.port = registrySockets.port;
		registry.rebind("WebSocketPortal", this);
		for (String id : this.printerPorts.keySet()) {
			connectMain(id);
		}
		Thread t = new Thread(this::keepLinked, "portal-relinker");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return port;
	}

	private void keepLinked() {
		while (!closed) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			for (String id : printerPorts.keySet()) {
				if (!closed && !isConnected(id)) {
					connectMain(id);
				}
			}
		}
	}

	private void connectMain(String id) {
		try {
			mainLinks.put(id, new Link(id, printerPorts.get(id), true));
		} catch (IOException e) {
			return;
		}
		log("printer " + id + " connected (127.0.0.1:" + printerPorts.get(id) + ")");
		for (ConnectionHandlerI handler : handlers) {
			tellHandler(handler, id);
		}
	}

	private void tellHandler(ConnectionHandlerI handler, String id) {
		try {
			handler.printerConnected(discovered(id));
		} catch (RemoteException e) {
			log("connection handler gone: " + e.getMessage());
			handlers.remove(handler);
		}
	}

	private void linkLost(String id) {
		log("printer " + id + " disconnected");
		for (Map.Entry<AlertMonitorI, Set<AlertCondition>> m : monitors.getOrDefault(id, new ConcurrentHashMap<>()).entrySet()) {
			if (m.getValue().contains(AlertCondition.DISCONNECTED)) {
				try {
					m.getKey().alertReceived(id, AlertCondition.DISCONNECTED);
				} catch (RemoteException e) {
					log("alert monitor gone: " + e.getMessage());
				}
			}
		}
	}

	private static DiscoveredPrinter discovered(String id) {
		Map<String, String> settings = new LinkedHashMap<>();
		settings.put("ADDRESS", id);
		return new DiscoveredPrinterNetwork(settings);
	}

	private Link link(Map<String, Link> links, String printerId) throws ConnectionException {
		Link link = links.get(printerId);
		// a link that went down still hands out what the printer sent before
		if (link == null || !link.up && link.available() == 0) {
			throw new ConnectionException("Printer " + printerId + " is not connected");
		}
		return link;
	}

	@Override
	public void close() throws IOException {
		closed = true;
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(registry, true);
		for (Link l : mainLinks.values()) {
			l.close();
		}
		for (Link l : settingsLinks.values()) {
			l.close();
		}
	}

	public void writeViaWebSocket(String printerId, byte[] data) throws ConnectionException {
		link(mainLinks, printerId).write(data, 5000, 1000);
	}

	public void writeViaWebSocket(String printerId, byte[] data, int timeout, int timeToWaitForMoreData) throws ConnectionException {
		link(mainLinks, printerId).write(data, timeout, timeToWaitForMoreData);
	}

	public void writeViaSettingsWebSocket(String printerId, byte[] data, int timeout, int timeToWaitForMoreData) throws ConnectionException {
		link(settingsLinks, printerId).write(data, timeout, timeToWaitForMoreData);
	}

	public int readCharViaSettingsWebSocket(String printerId) throws ConnectionException {
		return link(settingsLinks, printerId).readChar();
	}

	public byte[] readViaSettingsWebSocket(String printerId, int timeout) throws ConnectionException {
		return link(settingsLinks, printerId).read(timeout);
	}

	public byte[] readViaSettingsWebSocket(String printerId) throws ConnectionException {
		Link link = link(settingsLinks, printerId);
		return link.read(link.timeout);
	}

	public void openSettingsChannel(String printerId) throws ConnectionException {
		link(mainLinks, printerId);
		if (!isSettingsChannelConnected(printerId)) {
			try {
				settingsLinks.put(printerId, new Link(printerId, printerPorts.get(printerId), false));
			} catch (IOException e) {
				throw new ConnectionException("Could not open the settings channel of " + printerId + ": " + e.getMessage());
			}
		}
	}

	public void closeSettingsChannel(String printerId) {
		Link link = settingsLinks.remove(printerId);
		if (link != null) {
			link.close();
		}
	}

	public int readCharViaWebSocket(String printerId) throws ConnectionException {
		return link(mainLinks, printerId).readChar();
	}

	public byte[] readViaWebSocket(String printerId, int timeout) throws ConnectionException {
		return link(mainLinks, printerId).read(timeout);
	}

	public byte[] readViaWebSocket(String printerId) throws ConnectionException {
		Link link = link(mainLinks, printerId);
		return link.read(link.timeout);
	}

	public void registerConnectionHandler(ConnectionHandlerI connectionHandler) {
		handlers.add(connectionHandler);
		log("connection handler registered");
		new Thread(() -> {
			for (String id : printerPorts.keySet()) {
				if (isConnected(id)) {
					tellHandler(connectionHandler, id);
				}
			}
		}).start();
	}

	public void registerForWebSocketAlerts(String printerId, HashSet<AlertCondition> alertsToRegister, AlertMonitorI alertMonitor) {
		monitors.computeIfAbsent(printerId, k -> new ConcurrentHashMap<>()).computeIfAbsent(alertMonitor, k -> ConcurrentHashMap.newKeySet()).addAll(alertsToRegister);
	}

	public void unregisterForWebSocketAlerts(String printerId, HashSet<AlertCondition> alertsToUnregister, AlertMonitorI alertMonitor) {
		Set<AlertCondition> conditions = monitors.getOrDefault(printerId, new ConcurrentHashMap<>()).get(alertMonitor);
		if (conditions != null) {
			conditions.removeAll(alertsToUnregister);
		}
	}

	public CopyOnWriteArraySet<DiscoveredPrinter> getConnectedPrinters() {
		CopyOnWriteArraySet<DiscoveredPrinter> printers = new CopyOnWriteArraySet<>();
		for (String id : printerPorts.keySet()) {
			if (isConnected(id)) {
				printers.add(discovered(id));
			}
		}
		return printers;
	}

	public boolean isConnected(String printerId) {
		Link link = mainLinks.get(printerId);
		return link != null && link.up;
	}

	public int getBytesAvailable(String printerId) throws ConnectionException {
		return link(mainLinks, printerId).available();
	}

	public boolean isSettingsChannelConnected(String printerId) {
		Link link = settingsLinks.get(printerId);
		return link != null && link.up;
	}

	public int getSettingsChannelBytesAvailable(String printerId) throws ConnectionException {
		return link(settingsLinks, printerId).available();
	}

	private void log(String message) {
		System.out.println("[portal " + port + "] " + message);
	}

	public static void main(String[] args) throws Exception {
		int port = RemoteConnection.DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT;
		Map<String, Integer> printers = new LinkedHashMap<>();
		for (String arg : args) {
			String[] kv = arg.split("=", 2);
			if (kv.length == 1) {
				port = Integer.parseInt(arg);
			} else {
				printers.put(kv[0], Integer.parseInt(kv[1]));
			}
		}
		PortalStandIn portal = new PortalStandIn(port, printers);
		System.out.println("Portal stand-in: RMI registry on 127.0.0.1:" + portal.getPort() + ", WebSocketPortal relaying " + printers);
		Thread.currentThread().join();
	}
}
