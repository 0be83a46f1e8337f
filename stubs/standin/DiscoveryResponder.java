/*
 * Test stand-in: answers the UDP discovery request on 127.0.0.1:<udpPort> with KEY=value lines
 * (ADDRESS, PORT_NUMBER of the printer stand-in, and a few settings).
 * Run: java standin.DiscoveryResponder <udpPort> <printerPort>
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * A daemon thread replies to each datagram that is exactly DISCOVER at its sender's address and
 * port, ignores other datagrams and ends at the first socket error, such as after close().
 */
public class DiscoveryResponder extends Thread {
    private final DatagramSocket socket;
    private final int printerPort;

    public DiscoveryResponder(int udpPort, int printerPort) throws Exception {
        this.socket = new DatagramSocket(udpPort, InetAddress.getByName("127.0.0.1"));
        this.printerPort = printerPort;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (!"DISCOVER".equals(new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII))) {
                    continue;
                }
                String answer = "ADDRESS=127.0.0.1\nPORT_NUMBER=" + printerPort + "\nDNS_NAME=standin" + printerPort
                        + "\nPRODUCT_NAME=StandIn\nMFG=Zebra\nSYSTEM_NAME=standin" + printerPort + "\n";
                byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
            } catch (Exception e) {
                return;
            }
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        DiscoveryResponder r = new DiscoveryResponder(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        r.setDaemon(false);
        r.start();
    }
}
