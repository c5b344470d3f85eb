/*
 * Tests drive a started stack's transport layer over loopback: each test builds a RecordingStack
 * through start, opens a listening point with listen, then talks to it through raw sockets or
 * through the stack's own outgoing transports. Whatever the transport layer hands up lands in
 * RecordingStack's blocking queue, and next drains it in arrival order. Wire text is built by
 * request and response and read back by readMessage and readStunMessage. The TLS tests build their
 * key material by running the JDK's keytool. Every stack is recorded in stacks so stopStacks can
 * stop it after each test.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsavio.javax.sip.Endpoint;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transport layer as the stack builds and starts it: TCP and TLS listening points, outgoing
 * connections opened on demand, STUN on flows and persistent outbound flows. What the transports
 * hand up is kept by the stack instead of going to a provider. Peers are raw sockets or the
 * stack itself, on loopback.
 */
public class TransportTest {

    /**
     * Every socket and endpoint binds to IPv4 loopback, so the tests need no outside network.
     */
    static final String LOOPBACK = "127.0.0.1";

    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards; the keystores,
     * truststores and exported certificates are written there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * start adds each stack here before starting it, so stopStacks also reaches a stack whose test
     * failed midway.
     */
    private final List<SipStackImpl> stacks = new ArrayList<SipStackImpl>();

    /**
     * Runs after every test, pass or fail, and stops each stack so listening ports and connection
     * threads do not leak into the next test.
     */
    @After
    public void stopStacks() {
        for (SipStackImpl stack : stacks)
            stack.stop();
    }

    @Test
    public void tcpListenerFramesAStreamAndAnswersStunOnTheFlow() throws Exception {
        RecordingStack stack = start(new Properties());
        Endpoint local = listen(stack, "tcp");
        try (Socket peer = new Socket(LOOPBACK, local.getPort())) {
            peer.setSoTimeout(5000);
            OutputStream out = peer.getOutputStream();
            // The third request is built ahead of time so it can be written in two pieces, one on
            // each side of the STUN exchange; the Via port is the peer socket's own port.
            String third = request("REGISTER", "frame", 3, "TCP", peer.getLocalPort(), "");
            // keep-alive CRLFs, a message with a body, one right behind it, a STUN Binding
            // request and the first part of a third message
            out.write(bytes("\r\n\r\n" + request("REGISTER", "frame", 1, "TCP", peer.getLocalPort(), "v=0\r\n")
                    + request("REGISTER", "frame", 2, "TCP", peer.getLocalPort(), "")));
            // The buffer is exactly the 20-byte STUN header, so the encoded Binding request must
            // fit with no attributes, and array() writes all 20 bytes.
            StunBindRequest bind = new StunBindRequest();
            ByteBuffer stun = ByteBuffer.allocate(20);
            bind.encode(stun);
            out.write(stun.array());
            // Only the first 40 characters of the third request go out now, so the framer has to
            // hold an unfinished SIP message while it answers the STUN request behind the two
            // complete ones.
            out.write(bytes(third.substring(0, 40)));
            out.flush();

            // The STUN answer is read before the rest of the third request is sent, so it proves
            // STUN is answered mid-stream. The mapped address must equal the peer's address as the
            // stack saw it.
            StunBindResponse answer = (StunBindResponse) readStunMessage(peer.getInputStream());
            assertEquals(bind.getTransactionId(), answer.getTransactionId());
            assertEquals(peer.getLocalSocketAddress(), answer.getMappedAddress());

            out.write(bytes(third.substring(40)));
            out.flush();
            // Messages are handed up in stream order. The first one's body is "v=0\r\n", whose 5
            // characters match the Content-Length that request wrote, so the second message starts
            // right after it.
            Received first = stack.next();
            assertEquals(1, ((SipRequest) first.message).getCSeq().getSeqNumber());
            assertEquals("v=0\r\n", new String(first.message.getRawContent(), StandardCharsets.UTF_8));
            assertEquals(2, ((SipRequest) stack.next().message).getCSeq().getSeqNumber());
            assertEquals(3, ((SipRequest) stack.next().message).getCSeq().getSeqNumber());
            // The handed-up transport names the listening endpoint, the peer is the raw socket's
            // address and the connection is marked incoming.
            assertEquals(local, first.transport.getEndpoint());
            assertEquals(peer.getLocalSocketAddress(), first.peer.getSocketAddress());
            assertTrue(first.connection.isIncoming());

            // the answer goes back on the connection the request came in on
            first.transport.sendResponse(new SipResponse((SipRequest) first.message, 200), first.peer, first.connection);
            assertTrue(readMessage(peer.getInputStream()).startsWith("SIP/2.0 200 "));
        }
    }

    @Test
    public void tcpAnswersAnOversizedBodyWith413AndCloses() throws Exception {
        Properties properties = new Properties();
        // With the limit at 100, the 101-character body built below is one byte over it.
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "tcp.maxContentLength", "100");
        RecordingStack stack = start(properties);
        Endpoint local = listen(stack, "tcp");
        try (Socket peer = new Socket(LOOPBACK, local.getPort())) {
            peer.setSoTimeout(5000);
            // new char[101] is 101 NUL characters; replace turns them into 101 'x' characters.
            String body = new String(new char[101]).replace('\0', 'x');
            peer.getOutputStream().write(bytes(request("MESSAGE", "big", 1, "TCP", peer.getLocalPort(), body)));
            InputStream in = peer.getInputStream();
            // Reading to end of stream checks the close: if the stack kept the connection open,
            // read would block until the 5-second socket timeout and the test would fail.
            assertTrue(readMessage(in).startsWith("SIP/2.0 413 "));
            // then the connection closes
            while (in.read() >= 0) {
            }
        }
    }

    @Test
    public void outgoingTcpConnectionIsOpenedOnDemandQueuesAndIsReused() throws Exception {
        RecordingStack stack = start(new Properties());
        Endpoint local = listen(stack, "tcp");
        // Port 0 lets the system choose a free port; the backlog of 5 is plenty for the one
        // connection expected.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(LOOPBACK))) {
            server.setSoTimeout(5000);
            Endpoint remote = new TcpEndpoint(LOOPBACK, server.getLocalPort());
            // No connection exists to remote yet, so this returns a transport and does not open a
            // socket.
            SipTransport transport = stack.getTransportLayer().getSipTransport(local, remote);
            // nothing is connected yet: the first request opens the connection, the second waits
            // in the queue behind it
            transport.sendRequest(parse(request("OPTIONS", "out", 1, "TCP", local.getPort(), "")), remote);
            transport.sendRequest(parse(request("OPTIONS", "out", 2, "TCP", local.getPort(), "")), remote);
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                InputStream in = peer.getInputStream();
                assertTrue(readMessage(in).contains("CSeq: 1 OPTIONS"));
                assertTrue(readMessage(in).contains("CSeq: 2 OPTIONS"));

                SipTransport again = stack.getTransportLayer().getSipTransport(local, remote);
                assertSame(transport, again);
                again.sendRequest(parse(request("OPTIONS", "out", 3, "TCP", local.getPort(), "")), remote);
                assertTrue(readMessage(in).contains("CSeq: 3 OPTIONS"));
                // A short 200 ms accept timeout ending in SocketTimeoutException shows that the
                // third request reused the existing connection.
                server.setSoTimeout(200);
                try {
                    server.accept().close();
                    fail("a second connection was opened");
                } catch (SocketTimeoutException expected) {
                }

                // what the peer sends back is handed up with the outgoing transport
                peer.getOutputStream().write(bytes(response(200, "OPTIONS", "out", 1, "TCP", local.getPort())));
                Received received = stack.next();
                assertEquals(200, ((SipResponse) received.message).getStatusCode());
                assertSame(transport, received.transport);
            }
        }
    }

    @Test
    public void sendsAreRefusedForTheReconnectTimeoutAfterAFailedConnect() throws Exception {
        RecordingStack stack = start(new Properties());
        Endpoint local = listen(stack, "tcp");
        // nothing listens on a port just freed
        Endpoint remote = new TcpEndpoint(LOOPBACK, freePort());
        SipTransport transport = stack.getTransportLayer().getSipTransport(local, remote);
        // The loop polls every 10 ms for up to 5 seconds. Sends made while the connect is still
        // pending may be queued and return normally, so only an IOException ends the loop, and its
        // message must mention "failed".
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                // queued while the connect is pending, refused once it has failed
                transport.sendRequest(parse(request("OPTIONS", "refused", 1, "TCP", local.getPort(), "")), remote);
            } catch (IOException refused) {
                assertTrue(refused.getMessage(), refused.getMessage().contains("failed"));
                break;
            }
            assertTrue("never refused", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void tlsListenerAndOutgoingTlsConnectionCarryMessagesBothWays() throws Exception {
        // Both stores use this one password, which is passed to keytool and to the ssl properties
        // below.
        String password = "changeit";
        File keystore = new File(folder.getRoot(), "keystore.p12");
        File truststore = new File(folder.getRoot(), "truststore.p12");
        makeKeystores(keystore, truststore, password);
        Properties properties = new Properties();
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.keystore", keystore.getPath());
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.keystoretype", "PKCS12");
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.keystorepassword", password);
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.truststore", truststore.getPath());
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.truststoretype", "PKCS12");
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.truststorepassword", password);
        RecordingStack stack = start(properties);
        Endpoint local = listen(stack, "tls");

        // the stack sends to its own TLS listening point, which both authenticate with the same key
        SipTransport transport = stack.getTransportLayer().getSipTransport(local, local);
        transport.sendRequest(parse(request("OPTIONS", "tls", 1, "TLS", local.getPort(), "")), local);
        transport.sendRequest(parse(request("OPTIONS", "tls", 2, "TLS", local.getPort(), "")), local);
        Received first = stack.next();
        assertEquals(1, ((SipRequest) first.message).getCSeq().getSeqNumber());
        assertEquals(2, ((SipRequest) stack.next().message).getCSeq().getSeqNumber());
        // The listening side hands up the requests on an incoming connection over a secure
        // transport.
        assertTrue(first.connection.isIncoming());
        assertTrue(first.transport.isSecure());

        // The 200 goes back on the incoming connection and reaches the outgoing side, which hands
        // it up with the transport the requests were sent on. Asking for local to local again
        // returns that same transport.
        first.transport.sendResponse(new SipResponse((SipRequest) first.message, 200), first.peer, first.connection);
        Received answer = stack.next();
        assertEquals(200, ((SipResponse) answer.message).getStatusCode());
        assertSame(transport, answer.transport);
        assertSame(transport, stack.getTransportLayer().getSipTransport(local, local));
    }

    @Test
    public void crlIsTakenOnlyWhenACertificateOfTheTruststoreSignedIt() throws Exception {
        // The truststore holds only the CA certificate from the test resources; no keystore is
        // configured, because this test only checks CRL loading.
        String password = "changeit";
        File truststore = new File(folder.getRoot(), "truststore.p12");
        // ca.pem signed good.crl; forged.crl names the same issuer, but another key signed it
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file",
                new File(getClass().getResource("/crl/ca.pem").toURI()).getPath(), "-storetype", "PKCS12",
                "-keystore", truststore.getPath(), "-storepass", password);
        // A fresh stack is started for each CRL, and both are stopped after the test. The
        // assertion message is the CRL's name, so a failure shows which file was taken wrongly.
        for (String crl : new String[] {"good", "forged"}) {
            Properties properties = new Properties();
            properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.truststore", truststore.getPath());
            properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.truststoretype", "PKCS12");
            properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.truststorepassword", password);
            properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "ssl.crlurl",
                    getClass().getResource("/crl/" + crl + ".crl").toString());
            TlsTransportLayer tls = (TlsTransportLayer) start(properties).getTransportLayer().getTransport();
            assertEquals(crl, crl.equals("good"), tls.getCRL() != null);
        }
    }

    @Test
    public void persistentFlowReportsUpAndDownWhenItsMappedAddressChanges() throws Exception {
        Properties properties = new Properties();
        // a flow idle this long sends a STUN keep-alive
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "persistent.idleTimeout", "300");
        RecordingStack stack = start(properties);
        Endpoint local = listen(stack, "tcp");
        // The listener is added to a provider so it receives that provider's connection up and
        // down events; the stack itself still records any SIP messages handed up.
        SipProviderImpl provider = stack.createSipProvider(new Properties());
        FlowListener events = new FlowListener();
        provider.addSipListener(events);
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(LOOPBACK))) {
            server.setSoTimeout(5000);
            Endpoint remote = new TcpEndpoint(LOOPBACK, server.getLocalPort());
            // Adding reg-id and +sip.instance parameters to the Contact is what this test expects
            // to make the connection a persistent flow.
            String register = request("REGISTER", "flow", 1, "TCP", local.getPort(), "")
                    .replace("Contact: <sip:a@" + LOOPBACK + ">",
                            "Contact: <sip:a@" + LOOPBACK + ">;reg-id=1;+sip.instance=\"<urn:uuid:00000000-0000-1000-8000-000A95A0E128>\"");
            // This opens the outgoing connection and sends the REGISTER, which the peer reads
            // next.
            stack.getTransportLayer().getOrCreateConnection(provider, parse(register), local, remote);

            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                InputStream in = peer.getInputStream();
                OutputStream out = peer.getOutputStream();
                String sent = readMessage(in);
                assertTrue(sent, sent.startsWith("REGISTER "));
                out.write(bytes(response(200, "REGISTER", "flow", 1, "TCP", local.getPort())));
                // The flow is expected to be reported up only after the peer has answered the
                // REGISTER with a 200.
                Connection flow = events.up.poll(5, TimeUnit.SECONDS);
                assertNotNull("no connection up", flow);

                // keep-alives: the first answer sets the mapped address, a different one drops the flow
                answerStun(in, out, new InetSocketAddress(LOOPBACK, 40000));
                answerStun(in, out, new InetSocketAddress(LOOPBACK, 40001));
                assertSame(flow, events.down.poll(5, TimeUnit.SECONDS));
                assertEquals(-1, in.read());
            }
        }
    }

    // --- helpers ---------------------------------------------------------------------------

    /**
     * What the transport layer handed up: the message, the transport it names, the peer and the
     * connection.
     */
    static final class Received {
        final SipMessage message;
        final SipTransport transport;
        final Endpoint peer;
        final Connection connection;

        Received(SipMessage message, SipTransport transport, Endpoint peer, Connection connection) {
            this.message = message;
            this.transport = transport;
            this.peer = peer;
            this.connection = connection;
        }
    }

    /**
     * A stack that keeps the messages its transport layer hands up.
     */
    static final class RecordingStack extends SipStackImpl {
        /**
         * An unbounded queue, so the transport threads never block when they add to it.
         */
        private final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();

        RecordingStack(Properties properties) {
            super(properties, new TracerFactory(), null);
        }

        @Override
        public boolean incomingSipRequest(SipRequest request, SipTransport transport, Endpoint peer, Connection connection) {
            received.add(new Received(request, transport, peer, connection));
            return true;
        }

        @Override
        public boolean incomingSipResponse(SipResponse response, SipTransport transport, Endpoint peer, Connection connection) {
            received.add(new Received(response, transport, peer, connection));
            return true;
        }

        /**
         * Waits up to 5 seconds and fails the calling test with "nothing handed up" instead of
         * returning null.
         */
        Received next() throws InterruptedException {
            Received next = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("nothing handed up", next);
            return next;
        }
    }

    /**
     * A provider's listener that takes the connection events.
     */
    static final class FlowListener implements SipListener, ConnectionEventListener {
        /**
         * up and down are filled by the stack's threads and polled with timeouts by the test
         * thread.
         */
        final BlockingQueue<Connection> up = new LinkedBlockingQueue<Connection>();
        final BlockingQueue<Connection> down = new LinkedBlockingQueue<Connection>();

        public void processConnectionUp(Connection connection) {
            up.add(connection);
        }

        /**
         * Only the connection is recorded; the permanent flag is not checked.
         */
        public void processConnectionDown(Connection connection, boolean permanent) {
            down.add(connection);
        }

        /**
         * The remaining SipListener callbacks are required by the interface and ignore their
         * events.
         */
        public void processRequest(RequestEvent event) {
        }

        public void processResponse(ResponseEvent event) {
        }

        public void processTimeout(TimeoutEvent event) {
        }

        public void processIOException(IOExceptionEvent event) {
        }

        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        public void processDialogTerminated(DialogTerminatedEvent event) {
        }
    }

    /**
     * The stack is recorded before start is called, so stopStacks stops it even if start throws.
     */
    private RecordingStack start(Properties properties) throws Exception {
        RecordingStack stack = new RecordingStack(properties);
        stacks.add(stack);
        stack.start();
        return stack;
    }

    /**
     * Binds the listening point to a free loopback port for the given transport name, such as
     * "tcp" or "tls".
     */
    private static Endpoint listen(SipStackImpl stack, String transport) throws Exception {
        Endpoint endpoint = stack.createEndpoint(
                new InetSocketAddress(LOOPBACK, freePort()), transport);
        stack.addListeningPoint(endpoint);
        return endpoint;
    }

    /**
     * Binds port 0, reads the port the system assigned and closes the socket on return, so the
     * port is free but unbound.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
            return socket.getLocalPort();
        }
    }

    /**
     * The branch is "z9hG4bK-" followed by the Call-ID and CSeq, for example "z9hG4bK-frame3", so
     * each request gets its own transaction. Content-Type appears only with a body. Content-Length
     * counts characters, so bodies must be ASCII for it to equal the UTF-8 byte count.
     */
    private static String request(String method, String callId, int cseq, String transport, int viaPort, String body) {
        return method + " sip:b@" + LOOPBACK + " SIP/2.0\r\n"
                + "Via: SIP/2.0/" + transport + " " + LOOPBACK + ":" + viaPort + ";branch=z9hG4bK-" + callId + cseq + "\r\n"
                + "From: <sip:a@" + LOOPBACK + ">;tag=a1\r\n"
                + "To: <sip:b@" + LOOPBACK + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:a@" + LOOPBACK + ">\r\n"
                + "Max-Forwards: 70\r\n"
                + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
                + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    /**
     * The answer to request(method, callId, cseq, transport, viaPort, "").
     */
    private static String response(int status, String method, String callId, int cseq, String transport, int viaPort) {
        String request = request(method, callId, cseq, transport, viaPort, "");
        return "SIP/2.0 " + status + " OK\r\n" + request.substring(request.indexOf("\r\n") + 2);
    }

    private static SipRequest parse(String request) throws Exception {
        return (SipRequest) SipMessageParser.getInstance().parseMessage(request);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads one SIP message: the head up to the blank line, then Content-Length bytes.
     */
    static String readMessage(InputStream in) throws IOException {
        // Reads one byte at a time so nothing beyond this message is consumed from the stream; a
        // buffered reader could take bytes that belong to the next message. Each byte is cast
        // straight to a char, so the head must be ASCII.
        StringBuilder message = new StringBuilder();
        while (message.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0)
                throw new IOException("end of stream in " + message);
            message.append((char) c);
        }
        // The first Content-Length header gives the body size; with none, the body is taken as
        // empty.
        Matcher length = Pattern.compile("Content-Length: *(\\d+)").matcher(message);
        byte[] body = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
        // DataInputStream does no buffering of its own, so readFully takes exactly the body bytes
        // and leaves the rest of the stream in place.
        new DataInputStream(in).readFully(body);
        return message + new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Reads the 20-byte header first, because the body length is known only after decoding it,
     * then reads exactly that many body bytes.
     */
    private static StunMessage readStunMessage(InputStream in) throws IOException {
        byte[] head = new byte[20];
        new DataInputStream(in).readFully(head);
        StunHeader header = StunDecoder.getInstance().decodeHeader(ByteBuffer.wrap(head));
        byte[] body = new byte[header.getBodyLength()];
        new DataInputStream(in).readFully(body);
        return StunDecoder.getInstance().decodeMessage(ByteBuffer.wrap(body), header);
    }

    /**
     * Waits for a STUN Binding request from the flow and answers it with the given mapped address.
     */
    private static void answerStun(InputStream in, OutputStream out, InetSocketAddress mapped) throws IOException {
        StunMessage request = readStunMessage(in);
        assertTrue(request instanceof StunBindRequest);
        // 256 bytes is room to spare; only the bytes up to position, the encoded length, are
        // written.
        ByteBuffer answer = ByteBuffer.allocate(256);
        // The answer reuses the request's transaction ID so the flow can match it to its
        // keep-alive.
        new StunBindResponse(request.getTransactionId(), mapped).encode(answer);
        out.write(answer.array(), 0, answer.position());
        out.flush();
    }

    /**
     * A PKCS12 keystore with a key and its self-signed certificate for localhost, and a truststore
     * that trusts that certificate, both under the password.
     */
    static void makeKeystores(File keystore, File truststore, String password) throws Exception {
        // The exported certificate is written next to the keystore as sip.pem, inside the
        // temporary folder.
        File certificate = new File(keystore.getParentFile(), "sip.pem");
        // Generates an EC key on secp256r1 with a self-signed certificate for CN=localhost, valid
        // for 2 days.
        keytool("-genkeypair", "-alias", "sip", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", password);
        // Exports the certificate in PEM form and imports it into the truststore under the same
        // alias, so both ends of the TLS test trust the one key.
        keytool("-exportcert", "-rfc", "-alias", "sip", "-file", certificate.getPath(), "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", password);
        keytool("-importcert", "-noprompt", "-alias", "sip", "-file", certificate.getPath(), "-storetype", "PKCS12",
                "-keystore", truststore.getPath(), "-storepass", password);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // Runs the keytool of the JRE that runs the tests, found under java.home/bin.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        for (String arg : args)
            command.add(arg);
        // Error output is merged into standard output, and all of it is read before waitFor, so
        // the process cannot stall on a full pipe. A nonzero exit fails the test with keytool's
        // output as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
    }
}
