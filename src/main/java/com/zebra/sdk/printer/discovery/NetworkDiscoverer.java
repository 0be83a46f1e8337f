/*
 * UDP discovery. A request datagram goes to the discovery port(s) of each target; every answer
 * (lines of KEY=value) becomes a DiscoveredPrinterNetwork handed to the handler once per address.
 * System properties: discovery.ports (comma list, default 4201), discovery.broadcast and
 * discovery.multicast (target addresses for local broadcast and multicast).
 */
package com.zebra.sdk.printer.discovery;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every public search returns as soon as its worker thread starts, so printers, the end of the
 * search and any failure arrive only through the handler.
 */
public class NetworkDiscoverer {

    /** The request each responder answers. */
    public static final String REQUEST = "DISCOVER";

    /**
     * Milliseconds to listen for answers once all requests are sent; findPrinters and multicast
     * use it because they take no timeout.
     */
    private static final int DEFAULT_TIMEOUT = 6000;

    private NetworkDiscoverer() {
    }

    public static void findPrinters(DiscoveryHandler handler) throws DiscoveryException {
        localBroadcast(handler, DEFAULT_TIMEOUT);
    }

    public static void localBroadcast(DiscoveryHandler handler, int timeout) throws DiscoveryException {
        run(handler, targets(System.getProperty("discovery.broadcast", "255.255.255.255")), timeout, -1);
    }

    /**
     * hops becomes the multicast time-to-live; a negative value would make discover use a plain
     * broadcast socket instead.
     */
    public static void multicast(DiscoveryHandler handler, int hops) throws DiscoveryException {
        run(handler, targets(System.getProperty("discovery.multicast", "224.0.1.55")), DEFAULT_TIMEOUT, hops);
    }

    /**
     * The address is resolved once, so a host name is accepted as well as a numeric address.
     */
    public static void directedBroadcast(DiscoveryHandler handler, String address, int timeout) throws DiscoveryException {
        run(handler, targets(address), timeout, -1);
    }

    /** Address forms: a.b.c.d, a.b.c.* and a.b.c.d-e. */
    public static void subnetSearch(DiscoveryHandler handler, String range, int timeout) throws DiscoveryException {
        List<InetAddress> list = new ArrayList<InetAddress>();
        int dot = range.lastIndexOf('.');
        if (dot < 0) {
            throw new DiscoveryException("Invalid subnet: " + range);
        }
        String prefix = range.substring(0, dot + 1);
        String last = range.substring(dot + 1);
        int from;
        int to;
        try {
            if (last.equals("*")) {
                from = 1;
                to = 254;
            } else if (last.contains("-")) {
                // A range whose end is below its start gives no targets; run still starts, sends
                // nothing and reports discoveryFinished after the timeout.
                from = Integer.parseInt(last.substring(0, last.indexOf('-')));
                to = Integer.parseInt(last.substring(last.indexOf('-') + 1));
            } else {
                from = to = Integer.parseInt(last);
            }
            for (int i = from; i <= to; i++) {
                list.add(InetAddress.getByName(prefix + i));
            }
        } catch (Exception e) {
            throw new DiscoveryException("Invalid subnet: " + range, e);
        }
        run(handler, list, timeout, -1);
    }

    /**
     * A name that does not resolve fails here, on the caller's thread, before run is reached.
     */
    private static List<InetAddress> targets(String address) throws DiscoveryException {
        List<InetAddress> list = new ArrayList<InetAddress>();
        try {
            list.add(InetAddress.getByName(address));
        } catch (Exception e) {
            throw new DiscoveryException("Invalid address: " + address, e);
        }
        return list;
    }

    /**
     * Handler callbacks run on the new thread; any exception from discover or from foundPrinter,
     * including a bad entry in discovery.ports, goes to discoveryError, and discoveryFinished is
     * then not called.
     */
    private static void run(final DiscoveryHandler handler, final List<InetAddress> targets, final int timeout, final int hops) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    discover(handler, targets, timeout, hops);
                    handler.discoveryFinished();
                } catch (Exception e) {
                    handler.discoveryError(e.getMessage());
                }
            }
        });
        t.start();
    }

    private static void discover(DiscoveryHandler handler, List<InetAddress> targets, int timeout, int hops) throws Exception {
        // hops picks the socket: zero or more means a multicast socket with that time-to-live, a
        // negative value means a datagram socket with broadcast enabled.
        DatagramSocket socket = hops >= 0 ? new MulticastSocket() : new DatagramSocket();
        try {
            if (hops >= 0) {
                ((MulticastSocket) socket).setTimeToLive(hops);
            } else {
                socket.setBroadcast(true);
            }
            byte[] req = REQUEST.getBytes(StandardCharsets.US_ASCII);
            // Each target gets one request per port; with discovery.ports=4201,4202 and two
            // targets, four datagrams are sent.
            for (String p : System.getProperty("discovery.ports", "4201").split(",")) {
                for (InetAddress a : targets) {
                    socket.send(new DatagramPacket(req, req.length, a, Integer.parseInt(p.trim())));
                }
            }
            Set<String> seen = new HashSet<String>();
            // The deadline starts after the sends, so the whole timeout is spent listening.
            long end = System.currentTimeMillis() + timeout;
            // An answer longer than 4096 bytes is cut to the buffer's length.
            byte[] buf = new byte[4096];
            while (true) {
                // The socket timeout is reset to the time left before each receive, so a steady
                // stream of answers cannot stretch the wait: with 6000 ms and an answer after 2500
                // ms, the next receive waits at most 3500 ms. left is always positive here, which
                // matters because a socket timeout of 0 would mean wait forever.
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // The buffer is reused, so only the first getLength bytes belong to this answer.
                Map<String, String> settings = parse(new String(buf, 0, answer.getLength(), StandardCharsets.UTF_8));
                // An answer without ADDRESS gets the sender's IP, which DiscoveredPrinterNetwork
                // takes as its address.
                if (!settings.containsKey("ADDRESS")) {
                    settings.put("ADDRESS", answer.getAddress().getHostAddress());
                }
                // The key is address plus port, so a printer answering on several discovery ports
                // or to several targets is reported once; a missing PORT_NUMBER appears as null in
                // the key.
                if (seen.add(settings.get("ADDRESS") + ":" + settings.get("PORT_NUMBER"))) {
                    handler.foundPrinter(new DiscoveredPrinterNetwork(settings));
                }
            }
        } finally {
            // Closing in finally frees the socket even when a send or receive throws.
            socket.close();
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> m = new HashMap<String, String>();
        for (String line : text.split("\n")) {
            // Lines with no '=' or starting with '=' are skipped; only the first '=' splits, so
            // A=b=c gives key A and value b=c, a later duplicate key replaces an earlier one, and
            // trim removes a trailing \r.
            int eq = line.indexOf('=');
            if (eq > 0) {
                m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return m;
    }
}
