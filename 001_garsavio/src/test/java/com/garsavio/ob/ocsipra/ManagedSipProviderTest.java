/*
 * Exercises ManagedSipProvider built from a proxy-backed ProviderConfig. Each test starts
 * providers through startProvider, which records them so the @After method destroys them, and
 * reaches them with raw UDP or TCP sockets or with another provider. A Peer is each provider's
 * SipListener: it answers every request 200 on its server transaction and queues the request and
 * response events for the tests to poll with a timeout. Requests are either raw text from options,
 * naming the sender's port in their Via, or built by request with the provider's own factories,
 * Via and Contact. One test instead builds a SipStackManager directly and reads back the stack
 * properties the configuration produced.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Request;

import org.junit.After;
import org.junit.Test;

/**
 * ManagedSipProvider as the RA builds it from its configuration, without the SLEE: it listens on
 * UDP and TCP at the configured address and port, hands requests to its SipListener with a server
 * transaction, and sends requests through client transactions. Peers are raw sockets or a second
 * provider, all on loopback.
 */
public class ManagedSipProviderTest {

    static final String LOOPBACK = "127.0.0.1";

    /**
     * Every provider that startProvider creates is kept here so it is destroyed after each test,
     * freeing its ports for the next.
     */
    private final List<ManagedSipProvider> providers = new ArrayList<ManagedSipProvider>();

    @After
    public void destroyProviders() {
        for (ManagedSipProvider provider : providers)
            provider.destroy();
    }

    @Test
    public void listensOnUdpAndTcpAndAnswersThroughTheServerTransaction() throws Exception {
        // The port must be free for both UDP and TCP, since the provider listens on both at the
        // same number.
        int port = freePort(LOOPBACK);
        Peer peer = new Peer();
        startProvider(LOOPBACK, port, peer);

        // The request's Via names this socket's port, so the 200 comes back to this socket. The 5
        // s timeout turns a missing answer into a failure instead of a hang.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName(LOOPBACK))) {
            udp.setSoTimeout(5000);
            byte[] request = options("UDP", udp.getLocalPort(), "udp-1").getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(request, request.length, new InetSocketAddress(LOOPBACK, port)));
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            udp.receive(answer);
            assertTrue(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).startsWith("SIP/2.0 200 "));
        }
        // The listener queued the request before answering it, so once the 200 has arrived, the
        // event is already there to poll.
        RequestEvent event = peer.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("udp-1", ((SipRequest) event.getRequest()).getCallId().getCallId());
        assertNotNull(event.getServerTransaction());

        // Over TCP the response returns on the same connection. readHead stops at the blank line,
        // which is enough for a response with no body.
        try (Socket tcp = new Socket(LOOPBACK, port)) {
            tcp.setSoTimeout(5000);
            OutputStream out = tcp.getOutputStream();
            out.write(options("TCP", tcp.getLocalPort(), "tcp-1").getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertTrue(readHead(tcp.getInputStream()).startsWith("SIP/2.0 200 "));
        }
        event = peer.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("tcp-1", ((SipRequest) event.getRequest()).getCallId().getCallId());
        assertNotNull(event.getServerTransaction());
    }

    @Test
    public void clientTransactionToASecondProviderGetsTheResponseEvent() throws Exception {
        Peer a = new Peer();
        ManagedSipProvider uac = startProvider(LOOPBACK, freePort(LOOPBACK), a);
        int portB = freePort(LOOPBACK);
        startProvider(LOOPBACK, portB, new Peer());

        // The second provider's Peer answers 200, and the first provider's Peer must receive it as
        // a response event tied to this same client transaction.
        ClientTransaction ct = uac.getNewClientTransaction(request(uac, "sip:b@" + LOOPBACK + ":" + portB));
        ct.sendRequest();

        ResponseEvent response = a.responses.poll(5, TimeUnit.SECONDS);
        assertEquals(200, response.getResponse().getStatusCode());
        assertSame(ct, response.getClientTransaction());
    }

    @Test
    public void statelessRequestsGoToTheNextHopAndResponsesWhereTheirViaSays() throws Exception {
        ManagedSipProvider provider = startProvider(LOOPBACK, freePort(LOOPBACK), new Peer());
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(LOOPBACK))) {
            peer.setSoTimeout(5000);
            // Sent without a transaction, the request goes straight to the host and port of its
            // Request-URI, here the raw socket.
            provider.sendRequest(request(provider, "sip:x@" + LOOPBACK + ":" + peer.getLocalPort()));
            DatagramPacket received = new DatagramPacket(new byte[4096], 4096);
            peer.receive(received);
            assertTrue(new String(received.getData(), 0, received.getLength(), StandardCharsets.UTF_8).startsWith("OPTIONS sip:x@"));

            // the received address and the rport value, not the sent-by
            Request answered = provider.getMessageFactory().createRequest(options("UDP", 9, "stateless-1")
                    .replace(LOOPBACK + ":9;", "nowhere.invalid:9;received=" + LOOPBACK + ";rport=" + peer.getLocalPort() + ";"));
            provider.sendResponse(provider.getMessageFactory().createResponse(200, answered));
            peer.receive(received);
            assertTrue(new String(received.getData(), 0, received.getLength(), StandardCharsets.UTF_8).startsWith("SIP/2.0 200 "));
        }
    }

    @Test
    public void configurationPropertiesReachTheStackKeysThatReadThem() throws Exception {
        // Arguments come in pairs of a config getter name and the value it answers.
        // SipStackManager maps each one to a stack key under STACK_KEY_PREFIX, and the stack is
        // read back with typed getters and fallback defaults.
        SipStackImpl stack = new SipStackManager(config(LOOPBACK, 5060, null, "getWorkerPoolSize", 7, "getWorkerQueueSize", 70,
                "getTcpIoThreads", 3, "getMaxContentLength", 9000, "getAutomatic100TryingSupport", false,
                "getKeystore", "ra.keystore", "getTruststore", "ra.truststore", "getCrlUrl", "file:ra.crl",
                "getClientAuthentication", "WANT", "getEnabledCipherSuites", Arrays.asList("A", "B"), "getCrlNoCrlLoadFailureRetryTimeout", 60),
                null, null).getStack();
        String p = SipStackManager.STACK_KEY_PREFIX;
        assertEquals(7, stack.getIntProperty(p + "workerPoolSize", 0));
        assertEquals(70, stack.getIntProperty(p + "workerQueueSize", 0));
        assertEquals(3, stack.getIntProperty(p + "tcp.ioThreads", 0));
        // The single getMaxContentLength value feeds both the TCP and the TLS limit.
        assertEquals(9000, stack.getIntProperty(p + "tcp.maxContentLength", 0));
        assertEquals(9000, stack.getIntProperty(p + "ssl.maxContentLength", 0));
        assertEquals(false, stack.getBooleanProperty(p + "transaction.AUTOMATIC_100_TRYING_SUPPORT", true));
        assertEquals("ra.keystore", stack.getProperty(p + "ssl.keystore", null));
        assertEquals("ra.truststore", stack.getProperty(p + "ssl.truststore", null));
        assertEquals("file:ra.crl", stack.getProperty(p + "ssl.crlurl", null));
        assertEquals("WANT", stack.getProperty(p + "ssl.clientauthentication", null));
        // The cipher-suite list ["A", "B"] is stored as the comma-joined string "A,B".
        assertEquals("A,B", stack.getProperty(p + "ssl.ciphersuites", null));
        assertEquals(60, stack.getIntProperty(p + "ssl.crlnocrlloadfailureretrytimeout", 0));
        // unset values leave the readers' defaults
        assertEquals("jks", stack.getProperty(p + "ssl.keystoretype", "jks"));
    }

    @Test
    public void stopReleasesThePortsAndStartOrANewConfigurationListensAgain() throws Exception {
        int port = freePort(LOOPBACK);
        Peer b = new Peer();
        ManagedSipProvider uas = startProvider(LOOPBACK, port, b);
        Peer a = new Peer();
        ManagedSipProvider uac = startProvider(LOOPBACK, freePort(LOOPBACK), a);

        // stop must remove both listening points and close their sockets. The binds below would
        // throw BindException if either port were still held.
        uas.stop();
        assertEquals(0, uas.getListeningPoints().length);
        // Binding and closing at once proves the TCP port is free; the next line does the same for
        // UDP.
        new ServerSocket(port, 1, InetAddress.getByName(LOOPBACK)).close();
        new DatagramSocket(port, InetAddress.getByName(LOOPBACK)).close();

        // start on the same object binds the ports again and answers through the same Peer b.
        uas.start();
        uac.getNewClientTransaction(request(uac, "sip:b@" + LOOPBACK + ":" + port)).sendRequest();
        assertEquals(200, a.responses.poll(5, TimeUnit.SECONDS).getResponse().getStatusCode());

        // a new configuration while running: the new facade takes over the ports
        uas.setConfig(config(LOOPBACK, port, b));
        // The new configuration enables both UDP and TCP, so the new facade holds two listening
        // points.
        assertEquals(2, uas.getListeningPoints().length);
        uac.getNewClientTransaction(request(uac, "sip:b@" + LOOPBACK + ":" + port)).sendRequest();
        assertEquals(200, a.responses.poll(5, TimeUnit.SECONDS).getResponse().getStatusCode());
    }

    // --- helpers ---------------------------------------------------------------------------

    ManagedSipProvider startProvider(String address, int port, Peer listener) throws Exception {
        // The Peer gets its provider before start, so it can build responses as soon as requests
        // arrive on the stack's threads.
        ManagedSipProvider provider = new ManagedSipProvider(config(address, port, listener), new TracerFactory().getTracer("test"));
        providers.add(provider);
        listener.provider = provider;
        provider.start();
        return provider;
    }

    /**
     * The configuration of an RA entity listening on UDP and TCP, as SipResourceAdaptor's view
     * gives it, with the given getters' values; the getters not named answer null.
     */
    static ProviderConfig config(String address, int port, SipListener listener, Object... getterValues) {
        // getterValues alternate a getter name and its value, so an odd length ends in
        // ArrayIndexOutOfBoundsException. The fixed values below are put afterwards, so they
        // override any pair with the same name.
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < getterValues.length; i += 2)
            values.put((String) getterValues[i], getterValues[i + 1]);
        values.put("getEntityName", "sip-" + port);
        values.put("getIpAddress", address);
        values.put("getLocalPort", port);
        values.put("getSecurePort", port + 1);
        values.put("isUdpEnabled", true);
        values.put("isTcpEnabled", true);
        values.put("isUdpListed", true);
        values.put("isTlsSupported", false);
        values.put("isUseVirtualAddresses", false);
        values.put("getNodeId", 0);
        values.put("getTracerFactory", new TracerFactory());
        values.put("getSipListener", listener);
        // Default methods of ProviderConfig run their own bodies on the proxy, so values they
        // derive from the getters come out as the interface computes them. Every other method
        // answers the map entry for its name, or null when there is none.
        InvocationHandler handler = (proxy, method, args) ->
                method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : values.get(method.getName());
        return (ProviderConfig) Proxy.newProxyInstance(ProviderConfig.class.getClassLoader(),
                new Class<?>[] {ProviderConfig.class}, handler);
    }

    /**
     * An OPTIONS request from the provider to the URI, with the provider's Via and Contact.
     */
    static Request request(ManagedSipProvider provider, String uri) throws Exception {
        AddressFactory af = provider.getAddressFactory();
        HeaderFactory hf = provider.getHeaderFactory();
        SipURI target = (SipURI) af.createURI(uri);
        // The request gets a fresh Call-ID and From tag, CSeq 1 OPTIONS, a To without a tag, one
        // Via for the provider's UDP listening point and Max-Forwards 70. The Contact is added
        // afterwards because this createRequest signature takes none.
        Request request = provider.getMessageFactory().createRequest(target, Request.OPTIONS, provider.getNewCallId(),
                hf.createCSeqHeader(1L, Request.OPTIONS),
                hf.createFromHeader(af.createAddress(provider.getLocalSipURI("udp")), provider.getNewTag()),
                hf.createToHeader(af.createAddress(target), null),
                Collections.singletonList(provider.getLocalVia("udp", null)), hf.createMaxForwardsHeader(70));
        request.addHeader(hf.createContactHeader(af.createAddress(provider.getLocalSipURI("udp"))));
        return request;
    }

    static int freePort(String address) throws Exception {
        // Binds TCP on an ephemeral port, then UDP on the same number, to check that both
        // transports are free. Both sockets close on return, so the port was free for the caller
        // when checked. A BindException from UDP means the loop draws another port.
        while (true) {
            try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName(address));
                    DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getByName(address))) {
                return tcp.getLocalPort();
            } catch (java.net.BindException taken) {
                // the UDP port is in use: try another
            }
        }
    }

    private static String options(String transport, int fromPort, String callId) {
        // The Via names the sender's transport and port, so the response goes back to the socket
        // that sent the request. The branch is the z9hG4bK cookie plus "-" and the Call-ID; for
        // example, "udp-1" gives z9hG4bK-udp-1.
        return "OPTIONS sip:b@" + LOOPBACK + " SIP/2.0\r\n"
                + "Via: SIP/2.0/" + transport + " " + LOOPBACK + ":" + fromPort + ";branch=z9hG4bK-" + callId + "\r\n"
                + "From: <sip:a@" + LOOPBACK + ">;tag=a1\r\n"
                + "To: <sip:b@" + LOOPBACK + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: 1 OPTIONS\r\n"
                + "Max-Forwards: 70\r\n"
                + "Content-Length: 0\r\n\r\n";
    }

    private static String readHead(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time until the header block ends or the stream closes. Each byte is
        // taken as one char, which is correct for ASCII headers.
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) break;
            head.append((char) c);
        }
        return head.toString();
    }

    /**
     * A SipListener that answers each request 200 on its server transaction and keeps the events.
     */
    static class Peer implements SipListener {
        final BlockingQueue<RequestEvent> requests = new LinkedBlockingQueue<RequestEvent>();
        final BlockingQueue<ResponseEvent> responses = new LinkedBlockingQueue<ResponseEvent>();
        /**
         * Written by the test thread in startProvider and read on the stack's threads in
         * processRequest, hence volatile.
         */
        volatile ManagedSipProvider provider;

        public void processRequest(RequestEvent event) {
            requests.add(event);
            try {
                event.getServerTransaction().sendResponse(provider.getMessageFactory().createResponse(200, event.getRequest()));
            } catch (Exception e) {
                // Listener methods declare no checked exceptions, so any failure to create or send
                // the 200 is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        public void processResponse(ResponseEvent event) {
            responses.add(event);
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
}
