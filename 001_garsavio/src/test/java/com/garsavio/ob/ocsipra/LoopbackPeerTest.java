package com.garsavio.ob.ocsipra;

import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

/**
 * The SIP peer of the tests that start the SIP RA in the stand-in host: a datagram socket on
 * loopback that sends to the RA's port and waits for what it receives; and the events the host
 * handed to the handlers that play the SBBs.
 */
public abstract class LoopbackPeerTest {
    protected static final String DESCRIPTOR = "src/main/resources/META-INF/resource-adaptor-jar.xml";
    protected static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    protected static final String HOST = LOOPBACK.getHostAddress();

    /** An event the host handed to the handlers: its type name, the event and its activity. */
    protected static final class Fired {
        final String type;
        final Object event;
        final Object activity;

        Fired(String type, Object event, Object activity) {
            this.type = type;
            this.event = event;
            this.activity = activity;
        }
    }

    protected final BlockingQueue<Fired> fired = new LinkedBlockingQueue<Fired>();
    protected DatagramSocket peer;

    @Before
    public void openPeer() throws Exception {
        peer = new DatagramSocket(0, LOOPBACK);
    }

    @After
    public void closePeer() {
        peer.close();
    }

    /** The next event of the type; events of other types on the way are skipped. */
    protected Fired next(String type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        for (long left = 5000; left > 0; left = end - System.currentTimeMillis()) {
            Fired f = fired.poll(left, TimeUnit.MILLISECONDS);
            if (f != null && f.type.equals(type)) return f;
        }
        fail("no " + type + " event");
        return null;
    }

    /** A UDP and TCP port free on loopback. */
    protected static int freePort() {
        for (;;) {
            try (ServerSocket tcp = new ServerSocket(0, 1, LOOPBACK); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), LOOPBACK)) {
                return tcp.getLocalPort();
            } catch (Exception e) {
                // taken for UDP: try another
            }
        }
    }

    protected void send(int port, String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, port));
    }

    protected String receive(long timeoutMs) throws Exception {
        return LoopbackStackTest.receive(peer, timeoutMs);
    }

    /** The next message the peer receives that starts so; others on the way are skipped. */
    protected String expect(String start) throws Exception {
        return LoopbackStackTest.expect(peer, start, 5000);
    }

    protected static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.startsWith(name + ":")) return line.substring(name.length() + 1).trim();
        }
        return null;
    }
}
