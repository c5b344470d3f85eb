/*
 * Starts the resource adaptor inside a SleeHost on a free loopback port. Each test then drives it,
 * either over raw sockets or through the SOAPProvider, to check the server side (HTTP rules, SOAP
 * fault codes, request timeouts) and the client side (asynchronous and synchronous requests,
 * connection limits, queue timeouts). Every test calls start first, optionally with property
 * overrides, and registers handlers on the host that play the SBB. Requests are written as
 * ISO-8859-1 text, and replies are read back by readMessage, which relies on Content-Length.
 * stopHost tears the host down after each test unless the test cleared the field.
 */
package com.garsavio.slee.resources.soap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsavio.slee.resources.soap.IncomingSOAPRequestActivity;
import com.garsavio.slee.resources.soap.OutgoingSOAPRequestActivity;
import com.garsavio.slee.resources.soap.SOAPProvider;
import com.garsavio.slee.resources.soap.SOAPRequest;
import com.garsavio.slee.resources.soap.SOAPResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.slee.resource.ActivityHandle;
import javax.xml.soap.SOAPMessage;

import org.junit.After;
import org.junit.Test;

import standin.HostAlarms;
import standin.SleeHost;

/** The SOAP RA's jobs, through the RA started in the stand-in SLEE host on loopback. */
public class SOAPResourceAdaptorTest {
    private static final String DESCRIPTOR = "src/main/resources/META-INF/resource-adaptor-jar.xml";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own port from
     * freePort.
     */
    private final int port = freePort();
    private SleeHost host;
    private SOAPProvider provider;

    @After
    public void stopHost() {
        // host is null when start was never reached, or when a test already stopped the host and
        // cleared the field.
        if (host != null) host.stop();
    }

    /**
     * ListenPort always comes first and the overrides follow it in order. For example,
     * start("MaxDepth=1") passes ["ListenPort=" + port, "MaxDepth=1"].
     */
    private void start(String... overrides) throws Exception {
        String[] all = new String[overrides.length + 1];
        all[0] = "ListenPort=" + port;
        System.arraycopy(overrides, 0, all, 1, overrides.length);
        host = SleeHost.start(DESCRIPTOR, all);
        provider = (SOAPProvider) host.getResourceAdaptorInterface();
    }

    /** Plays an SBB that answers every request with a pong envelope. */
    private void answerRequests() {
        host.addHandler((type, event, activity) -> {
            // Returning false for anything other than a SOAPRequest lets SOAPResponse events reach
            // the handlers that the client tests add after this one.
            if (!(event instanceof SOAPRequest)) return false;
            ((IncomingSOAPRequestActivity) activity).sendResponse(message("pong"));
            return true;
        });
    }

    @Test
    public void postedEnvelopeBecomesRequestEventAndHandlersResponseComesBackAs200() throws Exception {
        start();
        BlockingQueue<Object> answered = new LinkedBlockingQueue<>();
        host.addHandler((type, event, activity) -> {
            // This assertion runs on the host's thread, not the test's. If it fails, the request
            // fails like the throwing handler in the NotImplemented test, giving a fault instead
            // of 200, so the check on the status line still catches it.
            assertEquals("ping", firstElement(((SOAPRequest) event).getMessage()));
            ((IncomingSOAPRequestActivity) activity).sendResponse(message("pong"));
            answered.add(activity);
            return true;
        });

        String response = exchange(post(envelope("<ping xmlns='urn:test'/>")));

        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response, response.contains("pong"));
        // The handler queues the activity only after sendResponse. awaitTrue then waits for the
        // adaptor to end the incoming activity, which happens asynchronously once the response is
        // out.
        Object activity = answered.poll(5, TimeUnit.SECONDS);
        awaitTrue(() -> host.getAdaptor().getActivityHandle(activity) == null);
    }

    @Test
    public void httpRulesOfTheServer() throws Exception {
        // With a limit of 200, the Content-Length of 201 below is just over it and draws 413.
        start("MaxContentLength=200");

        String get = exchange("GET / HTTP/1.1\r\nHost: x\r\n\r\n");
        assertTrue(get, get.startsWith("HTTP/1.1 405 ") && get.contains("Allow: POST\r\n"));
        // An empty body passes the HTTP checks but carries no envelope, so the fault comes from
        // the SOAP layer.
        assertTrue(exchange(post("")).contains("Client.NoContent"));
        // A body that is not XML, and one the message factory cannot take as SOAP 1.1.
        assertTrue(exchange(post("<not-xml")).contains("Client.MalformedRequest"));
        // The same well-formed envelope becomes unreadable only through its content type, which
        // the SOAP 1.1 message factory does not take.
        String unreadable = post(envelope("<ping/>")).replace("text/xml", "application/soap+xml");
        assertTrue(exchange(unreadable).contains("Client.MalformedRequest"));
        // A POST with no Content-Length and no Transfer-Encoding has no way to delimit its body,
        // so it draws 411.
        assertTrue(exchange("POST / HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("HTTP/1.1 411 "));
        // The 413 is decided from the header alone; no body bytes follow it.
        assertTrue(exchange("POST / HTTP/1.1\r\nHost: x\r\nContent-Length: 201\r\n\r\n").startsWith("HTTP/1.1 413 "));
        // Expect: 100-continue draws 417 even for a zero-length body.
        assertTrue(exchange("POST / HTTP/1.1\r\nHost: x\r\nExpect: 100-continue\r\nContent-Length: 0\r\n\r\n").startsWith("HTTP/1.1 417 "));
        // A request line with no HTTP version draws 505.
        assertTrue(exchange("POST /\r\n\r\n").startsWith("HTTP/1.1 505 "));
        String body = envelope("<ping/>");
        // Integer.toHexString writes the chunk size in hex, as chunked encoding requires.
        // body.length() equals the byte count because the envelope is ASCII and is written as
        // ISO-8859-1.
        String chunked = exchange("POST / HTTP/1.1\r\nHost: x\r\nContent-Type: text/xml\r\nTransfer-Encoding: chunked\r\n\r\n"
            + Integer.toHexString(body.length()) + "\r\n" + body + "\r\n0\r\n\r\n");
        // The chunked body is well formed, as HttpStackTest shows the HTTP layer parses such
        // bodies, yet the SOAP server answers it with Server.NotImplemented.
        assertTrue(chunked, chunked.contains("Server.NotImplemented"));

        // Keep-alive with pipelined requests: answered in order on the one connection, which
        // closes after the response to "Connection: close".
        try (Socket socket = connect(port)) {
            // All three requests go out in one write. The last one gets a Connection: close header
            // inserted after Host.
            write(socket, post("") + unreadable + post("").replace("Host: x", "Host: x\r\nConnection: close"));
            InputStream in = socket.getInputStream();
            assertTrue(readMessage(in).contains("Client.NoContent"));
            assertTrue(readMessage(in).contains("Client.MalformedRequest"));
            String last = readMessage(in);
            assertTrue(last, last.contains("Connection: close\r\n") && last.contains("Client.NoContent"));
            // A read of -1 shows the server closed the connection right after its third response.
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void unansweredRequestGetsTimeoutFaultAndLateResponseFails() throws Exception {
        start("IncomingRequestTimeout=300");
        BlockingQueue<IncomingSOAPRequestActivity> taken = new LinkedBlockingQueue<>();
        // taken.add returns true, so the handler counts as having taken the request but never
        // answers it, leaving the timeout to produce the reply.
        host.addHandler((type, event, activity) -> taken.add((IncomingSOAPRequestActivity) activity));

        String response = exchange(post(envelope("<ping/>")));

        assertTrue(response, response.contains("Server.Timeout"));
        try {
            // The fault already answered the request, so a late sendResponse must throw
            // IOException.
            taken.poll(5, TimeUnit.SECONDS).sendResponse(message("late"));
            fail("a response after the timeout fault was accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void requestNoHandlerTookGetsNotImplementedAndFailedOneInternalError() throws Exception {
        start();
        // No handler is registered yet, so nobody takes the request.
        String unhandled = exchange(post(envelope("<ping/>")));
        assertTrue(unhandled, unhandled.contains("Server.NotImplemented"));

        // A handler that throws turns the request into a Server.InternalError fault instead of
        // NotImplemented.
        host.addHandler((type, event, activity) -> {
            throw new IllegalStateException("the SBB failed");
        });
        String failed = exchange(post(envelope("<ping/>")));
        assertTrue(failed, failed.contains("Server.InternalError"));
    }

    @Test
    public void sendRequestDeliversTheReplyAsResponseEventOnItsActivity() throws Exception {
        start();
        answerRequests();
        BlockingQueue<Object[]> responses = new LinkedBlockingQueue<>();
        // The && short-circuits, so events other than SOAPResponse return false without being
        // queued.
        host.addHandler((type, event, activity) -> event instanceof SOAPResponse && responses.add(new Object[] {event, activity}));
        // The adaptor sends to its own listen port, so the answerRequests handler produces the
        // reply.
        URL url = new URL("http://127.0.0.1:" + port + "/");

        OutgoingSOAPRequestActivity ended = provider.sendRequest(url, message("ping"));
        Object[] got = responses.poll(5, TimeUnit.SECONDS);
        SOAPResponse response = (SOAPResponse) got[0];
        // The response event fires on the very activity object that sendRequest returned.
        assertSame(ended, got[1]);
        assertEquals(200, response.getStatusCode());
        assertEquals("pong", firstElement(response.getMessage()));
        // The two-argument sendRequest ends the activity once the response is delivered.
        awaitTrue(() -> host.getAdaptor().getActivityHandle(ended) == null);

        // Without endOnResponse the activity lives on until the SBB ends it.
        OutgoingSOAPRequestActivity kept = provider.sendRequest(url, message("ping"), false);
        assertSame(kept, responses.poll(5, TimeUnit.SECONDS)[1]);
        // With endOnResponse false, the handle is still present after the response event.
        assertNotNull(host.getAdaptor().getActivityHandle(kept));
        kept.endActivity();
        awaitTrue(() -> host.getAdaptor().getActivityHandle(kept) == null);
    }

    @Test
    public void syncRequestReturnsTheReplyAndStatsCountBothSides() throws Exception {
        start();
        answerRequests();

        // sendSyncRequest blocks until the reply arrives and returns it directly, with no activity
        // or event.
        SOAPResponse response = provider.sendSyncRequest(new URL("http://127.0.0.1:" + port + "/"), message("ping"));

        assertEquals(200, response.getStatusCode());
        assertEquals("pong", firstElement(response.getMessage()));
        // A single request passes through both sides of the same adaptor, so each counter is
        // exactly 1. Client stats are keyed by "client." plus the target host and port.
        assertEquals(1, host.getStats().get("server", "incrementRequestsReceived"));
        assertEquals(1, host.getStats().get("server", "incrementResponsesSent"));
        assertEquals(1, host.getStats().get("client.127.0.0.1:" + port, "incrementRequestsSent"));
        assertEquals(1, host.getStats().get("client.127.0.0.1:" + port, "incrementResponsesReceived"));
    }

    @Test
    public void clientKeepsToItsConnectionLimitAndDepthAndTimesOutWithSynthetic500s() throws Exception {
        // This allows one outgoing connection and one outstanding request on it. The queue timeout
        // is shorter than the request timeout, so the queued request fails before the first.
        start("MaxOutgoingConnections=1", "MaxDepth=1", "QueueTimeout=300", "OutgoingRequestTimeout=1500");
        BlockingQueue<Object[]> responses = new LinkedBlockingQueue<>();
        host.addHandler((type, event, activity) -> responses.add(new Object[] {event, activity}));
        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            URL url = new URL("http://127.0.0.1:" + peer.getLocalPort() + "/");
            // Bounds each accept, so a missing connection fails the test instead of hanging it.
            peer.setSoTimeout(5000);

            // The peer never answers the first request, so the second finds no free slot and no
            // room for another connection: it waits in the queue until QueueTimeout.
            OutgoingSOAPRequestActivity first = provider.sendRequest(url, message("first"));
            try (Socket silent = peer.accept()) {
                // Reading "first" from the accepted socket confirms the first request went out on
                // the only allowed connection.
                assertTrue(readMessage(silent.getInputStream()).contains("first"));
                OutgoingSOAPRequestActivity queued = provider.sendRequest(url, message("queued"));
                Object[] got = responses.poll(5, TimeUnit.SECONDS);
                assertSame(queued, got[1]);
                assertEquals(500, ((SOAPResponse) got[0]).getStatusCode());
                assertEquals("timed out waiting for server connection", ((SOAPResponse) got[0]).getStatusReason());

                // The silent socket is still open here. Within this poll only the 1500
                // OutgoingRequestTimeout can end the first request, and its synthetic 500 carries
                // the reason checked below.
                got = responses.poll(5, TimeUnit.SECONDS);
                assertSame(first, got[1]);
                assertEquals(500, ((SOAPResponse) got[0]).getStatusCode());
                assertEquals("server closed connection", ((SOAPResponse) got[0]).getStatusReason());
            }
            // A connection already waiting in the backlog would be returned at once, so 1 ms is
            // enough to show none was opened.
            peer.setSoTimeout(1);
            try {
                peer.accept().close();
                fail("a second connection was opened");
            } catch (SocketTimeoutException expected) {
            }

            // The next request connects again, and the peer's reply comes back.
            peer.setSoTimeout(5000);
            // The earlier connection is gone, so this request opens a new one, which the peer
            // accepts next.
            OutgoingSOAPRequestActivity again = provider.sendRequest(url, message("again"));
            try (Socket answering = peer.accept()) {
                readMessage(answering.getInputStream());
                String reply = envelope("<pong/>");
                // reply.length() serves as the byte count because the envelope is ASCII.
                write(answering, "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + reply.length() + "\r\n\r\n" + reply);
                Object[] got = responses.poll(5, TimeUnit.SECONDS);
                assertSame(again, got[1]);
                assertEquals("pong", firstElement(((SOAPResponse) got[0]).getMessage()));
            }
        }
    }

    @Test
    public void changingAStartTimePropertyWhileActiveRaisesAlarmClearedOnDeactivation() throws Exception {
        start();
        // Only one alarm follows, naming ListenPort, so changing IncomingRequestTimeout while
        // active raises none.
        host.reconfigure("ListenPort=" + freePort(), "IncomingRequestTimeout=1000");

        assertEquals(1, host.getAlarms().getRaised().size());
        HostAlarms.Alarm alarm = host.getAlarms().getRaised().get(0);
        assertEquals("active-reconfiguration", alarm.type());
        assertEquals("ListenPort", alarm.instance());

        host.stop();
        // Stopping the host deactivates the adaptor, which clears the alarm.
        assertEquals(0, host.getAlarms().getRaised().size());
    }

    @Test
    public void activationOnAPortInUseFailsQuietlyAndStopsCleanly() throws Exception {
        // The port is bound before start, so the adaptor cannot listen on it. start must still
        // return, and stop must complete.
        try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            start();
            host.stop();
            // Clearing the field keeps stopHost from stopping the host a second time.
            host = null;
        }
    }

    @Test
    public void clientOnlyRaStopsCleanly() throws Exception {
        // An empty ListenAddress runs the adaptor without its server side.
        start("ListenAddress=");
        host.stop();
        host = null;
    }

    @Test
    public void livenessQueryKeepsLiveActivityAndAdministrativeRemoveEndsIt() throws Exception {
        start();
        BlockingQueue<Object> taken = new LinkedBlockingQueue<>();
        host.addHandler((type, event, activity) -> taken.add(activity));
        try (Socket socket = connect(port)) {
            // The response is never read and the socket stays open, so the activity stays live
            // while it is queried.
            write(socket, post(envelope("<ping/>")));
            Object activity = taken.poll(5, TimeUnit.SECONDS);
            ActivityHandle handle = host.getAdaptor().getActivityHandle(activity);
            assertNotNull(handle);

            host.getAdaptor().queryLiveness(handle);
            // A liveness query on a live activity leaves it in place.
            assertSame(activity, host.getAdaptor().getActivity(handle));

            host.getAdaptor().administrativeRemove(handle);
            // The removal takes effect asynchronously, hence the polling wait.
            awaitTrue(() -> host.getAdaptor().getActivity(handle) == null);
        }
    }

    // ==== helpers ====

    private SOAPMessage message(String element) throws Exception {
        SOAPMessage message = provider.getMessageFactory().createMessage();
        // Adds one body element with prefix t in namespace urn:test. firstElement reads back its
        // local name, for example "pong".
        message.getSOAPBody().addBodyElement(provider.getSOAPFactory().createName(element, "t", "urn:test"));
        return message;
    }

    private static String firstElement(SOAPMessage message) throws Exception {
        // Assumes the body's first child is the element itself, with no whitespace text node
        // before it, as envelope and message both build it.
        return message.getSOAPBody().getFirstChild().getLocalName();
    }

    private static String envelope(String body) {
        // Uses the SOAP 1.1 envelope namespace, which the adaptor's message factory accepts.
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String post(String body) {
        // The Content-Length is right only because every body here is ASCII and written as
        // ISO-8859-1. For example, post("") gives Content-Length: 0 and no body.
        return "POST / HTTP/1.1\r\nHost: x\r\nContent-Type: text/xml\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    /** Sends one request on a new connection and reads one response. */
    private String exchange(String request) throws IOException {
        try (Socket socket = connect(port)) {
            write(socket, request);
            return readMessage(socket.getInputStream());
        }
    }

    private static Socket connect(int port) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A five-second read timeout makes a missing response fail with SocketTimeoutException
        // instead of hanging.
        socket.setSoTimeout(5000);
        return socket;
    }

    private static void write(Socket socket, String data) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(data.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** One HTTP message: the head and a body of Content-Length bytes. */
    private static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line, so no bytes of the next pipelined
        // response are consumed.
        while (!message.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new IOException("connection closed after: " + message);
            message.write(c);
        }
        String head = message.toString(StandardCharsets.ISO_8859_1);
        int at = head.toLowerCase().indexOf("content-length:");
        // The header search is case-insensitive, and 15 is the length of "content-length:". For
        // example, "Content-Length: 42\r\n" gives " 42", trimmed to 42. With no such header the
        // body is taken as empty.
        int length = at < 0 ? 0 : Integer.parseInt(head.substring(at + 15, head.indexOf('\r', at)).trim());
        // readNBytes blocks until length bytes arrive, or returns fewer at end of stream.
        message.write(in.readNBytes(length));
        return message.toString(StandardCharsets.ISO_8859_1);
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to five seconds, then fails with an AssertionError.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5); !condition.getAsBoolean();) {
            if (System.nanoTime() > end) fail("condition not met within 5 s");
            Thread.sleep(10);
        }
    }

    private static int freePort() {
        // Port 0 lets the system pick a port. The probe is closed on return, leaving that port
        // free for the adaptor to bind.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        } catch (IOException e) {
            // The IOException is wrapped because freePort runs in a field initializer, which
            // cannot throw a checked exception here.
            throw new IllegalStateException(e);
        }
    }
}
