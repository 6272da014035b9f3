/*
 * Stand-in for a POS server on the LAN, as far as server discovery goes: it answers each
 * discovery datagram on its UDP port with its name and the URL it is given, as the JSON object
 * {"ServerName": ..., "ServerUrl": ...} that BroadcastServerUDP reads. Several may share a port.
 * Run: java stubs/standin/PosServer.java <port> <name> <url>
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class PosServer implements Runnable {
    private final DatagramSocket socket;
    private final byte[] reply;

    private PosServer(int port, String name, String url) throws Exception {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        reply = ("{\"ServerName\":\"" + escape(name) + "\",\"ServerUrl\":\"" + escape(url) + "\"}").getBytes("UTF-8");
    }

    /** Starts answering on the UDP port, on all of this machine's addresses, in a thread of its own. */
    public static PosServer start(int port, String name, String url) throws Exception {
        PosServer server = new PosServer(port, name, url);
        Thread thread = new Thread(server, "PosServer-" + name);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        } catch (SocketException closed) {
            // stopped
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("POS server " + args[1] + " answers discovery on UDP port " + args[0] + " with " + args[2]);
        Thread.currentThread().join();
    }
}
