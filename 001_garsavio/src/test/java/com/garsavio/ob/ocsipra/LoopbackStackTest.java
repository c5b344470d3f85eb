/*
 * Sets up, before each test, a SIP stack listening on UDP at a loopback port, and a plain datagram
 * socket that plays the remote peer; both are torn down after the test. Tests act as the peer:
 * send delivers text to the stack, and receive, expect and count read what the stack sent. All
 * three read the same peer socket, so whichever of them reads a message first consumes it. What
 * the stack reports to the application lands in the events queue, which event reads one at a time.
 * Terminated dialogs go to the separate ended queue.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.message.Request;

import org.junit.After;
import org.junit.Before;

/**
 * A stack with a UDP listening point on loopback, a SipListener as the application (its events
 * queued), and a datagram socket as the peer, with the peer's send and receive.
 */
public abstract class LoopbackStackTest {

    protected static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    protected static final String HOST = LOOPBACK.getHostAddress();

    protected SipStackImpl stack;
    protected SipProviderImpl provider;
    protected DatagramSocket peer;
    protected int stackPort;
    protected final BlockingQueue<EventObject> events = new LinkedBlockingQueue<EventObject>();
    protected final BlockingQueue<Dialog> ended = new LinkedBlockingQueue<Dialog>();

    @Before
    public void startStack() throws Exception {
        // The peer binds an ephemeral loopback port, and outgoing writes that number into the
        // peer's URIs.
        peer = new DatagramSocket(0, LOOPBACK);
        // A throwaway socket takes an ephemeral port and releases it at once, only to learn a free
        // number that the stack's listening point then binds.
        DatagramSocket probe = new DatagramSocket(0, LOOPBACK);
        stackPort = probe.getLocalPort();
        probe.close();

        stack = new SipStackImpl(new Properties(), new TracerFactory(), null);
        provider = stack.createSipProvider(new Properties());
        stack.start();
        provider.addListeningPoint(stack.createListeningPoint(HOST, stackPort, "udp"));
        // Request, response, timeout and I/O events share one queue in arrival order. Transaction
        // terminations are dropped, and a dialog termination puts only its Dialog into ended.
        provider.addSipListener(new SipListener() {
            public void processRequest(RequestEvent event) { events.add(event); }
            public void processResponse(ResponseEvent event) { events.add(event); }
            public void processTimeout(TimeoutEvent event) { events.add(event); }
            public void processIOException(IOExceptionEvent event) { events.add(event); }
            public void processTransactionTerminated(TransactionTerminatedEvent event) { }
            public void processDialogTerminated(DialogTerminatedEvent event) { ended.add(event.getDialog()); }
        });
    }

    @After
    public void stopStack() {
        stack.stop();
        peer.close();
    }

    /** A request from the stack to the peer, without a branch: the transaction adds one. */
    protected Request outgoing(String method, String callId) throws Exception {
        // The Request-URI and To name the peer socket's port, so the stack's next hop is the peer.
        // Via and Contact name the stack's own port, so replies come back to the stack.
        String peerUri = "sip:peer@" + HOST + ":" + peer.getLocalPort();
        return stack.getMessageFactory().createRequest(method + " " + peerUri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + HOST + ":" + stackPort + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:uac@" + HOST + ">;tag=uac\r\n"
                + "To: <" + peerUri + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: 1 " + method + "\r\n"
                + "Contact: <sip:uac@" + HOST + ":" + stackPort + ">\r\n"
                + "Content-Length: 0\r\n\r\n");
    }

    /**
     * Returns the trimmed value of the first line that begins with the exact name and a colon; for
     * example, "CSeq: 2 BYE" with name "CSeq" gives "2 BYE". The match is case-sensitive, so a
     * compact or differently cased header name is not found.
     */
    protected static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.startsWith(name + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        // fail throws an AssertionError, so the return after it exists only to satisfy the
        // compiler.
        fail("no " + name + " in\n" + message);
        return null;
    }

    protected void send(String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, stackPort));
    }

    protected String receive(long timeoutMs) throws Exception {
        return receive(peer, timeoutMs);
    }

    /** The next message the peer receives that starts so; others on the way are skipped. */
    protected String expect(String start) throws Exception {
        return expect(peer, start, 3000);
    }

    /** The next datagram the socket receives within the time, or null. */
    static String receive(DatagramSocket socket, long timeoutMs) throws Exception {
        // A socket timeout of 0 means wait forever, so the time is clamped to at least 1 ms. A
        // remaining time that has shrunk to 0 therefore still ends in a timeout.
        socket.setSoTimeout((int) Math.max(1, timeoutMs));
        // 65536 bytes hold any UDP datagram, so no message is cut short.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /** The next message the socket receives within the time that starts so; others on the way are skipped. */
    static String expect(DatagramSocket socket, String start, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The remaining time is recomputed after each receive, so non-matching messages use up the
        // same overall deadline. For example, with 3000 ms and a stray message at 1200 ms, the
        // next receive waits about 1800 ms.
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            String message = receive(socket, left);
            // A message that doesn't match is read and thrown away, not put back for a later
            // expect.
            if (message != null && message.startsWith(start)) {
                return message;
            }
        }
        fail("peer received no " + start.trim());
        return null;
    }

    /** How many messages starting so the peer receives within the time. */
    protected int count(String start, long ms) throws Exception {
        int n = 0;
        long end = System.currentTimeMillis() + ms;
        // Unlike expect, this always waits out the whole time, because it can't know whether more
        // matches will come. Messages that don't match are thrown away.
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            String message = receive(left);
            if (message != null && message.startsWith(start)) {
                n++;
            }
        }
        return n;
    }

    protected <T> T event(Class<T> type) throws Exception {
        // Waits up to 5 s for the oldest queued event. An event of another type has already been
        // removed from the queue when the assertion fails.
        EventObject event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + type.getSimpleName(), event);
        assertTrue("got " + event, type.isInstance(event));
        return type.cast(event);
    }
}
