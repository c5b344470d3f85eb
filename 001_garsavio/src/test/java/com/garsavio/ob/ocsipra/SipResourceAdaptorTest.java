/*
 * Starts the SIP resource adaptor in SleeHost on loopback through the base class and drives it
 * from both sides. A datagram socket plays the SIP peer, sending request text and expecting
 * responses, while the handler given to handle receives each fired event with its activity and
 * answers through the provider. Each test calls start, sometimes with extra configuration, before
 * anything else. The flow tests add a TCP registrar socket, kept in fields so the After method
 * closes it whatever the test's outcome. Stopping must free the RA's ports and end its connection
 * activities.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsavio.javax.sip.ConnectionDownEvent;
import com.garsavio.javax.sip.ConnectionUpEvent;
import com.garsavio.javax.sip.PersistentOutboundConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.DialogState;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.Timeout;
import javax.sip.TimeoutEvent;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.slee.facilities.AlarmLevel;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.InvalidConfigurationException;
import javax.slee.resource.UnrecognizedActivityHandleException;

import net.java.slee.resource.sip.CancelRequestEvent;
import net.java.slee.resource.sip.DialogActivity;
import net.java.slee.resource.sip.DialogForkedEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.HostAlarms;
import standin.SleeHost;

/**
 * The SIP RA's jobs, through FTSipResourceAdaptor started in the stand-in SLEE host on loopback,
 * with a datagram socket as the SIP peer and host handlers playing the SBBs.
 */
public class SipResourceAdaptorTest extends LoopbackResourceAdaptorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by openFlow: the registrar's listening socket and the flow connection it accepted.
     */
    private ServerSocket registrar;
    private Socket flow;

    @After
    public void stop() throws Exception {
        // Null checks are needed because only the flow tests open these.
        if (flow != null) flow.close();
        if (registrar != null) registrar.close();
    }

    /** A request from the RA to the peer, as an SBB builds it. */
    private Request outgoing(String method) throws Exception {
        // The peer's SIP URI at its datagram socket's port, used as both the Request-URI and To.
        String peerUri = "sip:peer@" + HOST + ":" + peer.getLocalPort();
        // Parsed from text by the RA's own message factory. Via names the RA's UDP listener, To
        // carries no tag, and each call takes a new Call-ID from the provider, so requests never
        // match an earlier transaction.
        return provider.getMessageFactory().createRequest(method + " " + peerUri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + HOST + ":" + port + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:ra@" + HOST + ">;tag=ra\r\n"
                + "To: <" + peerUri + ">\r\n"
                + "Call-ID: " + provider.getNewCallId().getCallId() + "\r\n"
                + "CSeq: 1 " + method + "\r\n"
                + "Content-Length: 0\r\n\r\n");
    }

    private Response answer(Request request, int status) throws Exception {
        Response response = provider.getMessageFactory().createResponse(status, request);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag("ra");
        return response;
    }

    // ---- the jobs ----

    @Test
    public void requestNoServiceTakesIsAnswered501() throws Exception {
        start();
        // The handler returns false for every event, and the RA then answers 501 itself.
        handle(f -> false);
        send(request("INVITE", uri("bob"), "a", null, 1, ""));
        next("javax.sip.message.Request.INVITE");
        // The INVITE gets 100 before the 501; the OPTIONS below gets only the 501.
        expect("SIP/2.0 100 ");
        expect("SIP/2.0 501 ");
        send(request("OPTIONS", uri("bob"), "b", null, 1, ""));
        expect("SIP/2.0 501 ");
    }

    @Test
    public void failedProcessingIsAnswered503AndAnUntakenCancel481() throws Exception {
        start();
        handle(f -> {
            // When the handler throws for MESSAGE, event processing fails and the RA answers 503
            // with Retry-After 5.
            if (f.type.endsWith(".MESSAGE")) throw new IllegalStateException("the SBB failed");
            return false;
        });
        send(request("MESSAGE", uri("bob"), "m", null, 1, ""));
        assertEquals("5", header(expect("SIP/2.0 503 "), "Retry-After"));
        // No INVITE was sent, so this CANCEL has nothing to cancel and is answered 481 with its
        // own CSeq.
        send(request("CANCEL", uri("bob"), "n", null, 1, ""));
        assertEquals("1 CANCEL", header(expect("SIP/2.0 481 "), "CSeq"));
    }

    @Test
    public void activationFailureRaisesAnAlarmThatStoppingClears() throws Exception {
        // Binding the RA's UDP port first makes its activation fail; try-with-resources frees the
        // port once start has returned.
        try (DatagramSocket taken = new DatagramSocket(port, LOOPBACK)) {
            start();
        }
        // The failure is reported as an alarm, and start itself did not throw.
        HostAlarms.Alarm alarm = host.getAlarms().getRaised().get(0);
        assertEquals("sip.activationFailed", alarm.type());
        assertEquals(AlarmLevel.MAJOR, alarm.level());
        // Stopping the RA clears the alarm, leaving none raised.
        host.stop();
        assertTrue(host.getAlarms().getRaised().isEmpty());
    }

    @Test
    public void optionsToTheRasOwnUriIsAnswered200() throws Exception {
        start();
        // The Request-URI has no user and names the RA's own host and port; handle is never called
        // here, so the RA answers this OPTIONS 200 on its own.
        send(request("OPTIONS", "sip:" + HOST + ":" + port, "c", null, 1, ""));
        expect("SIP/2.0 200 ");
    }

    @Test
    public void handlersResponseOnTheServerTransactionReachesThePeerOnce() throws Exception {
        start();
        handle(f -> {
            // The event's activity is the request's server transaction, and the response goes out
            // through it.
            ServerTransaction st = (ServerTransaction) f.activity;
            st.sendResponse(answer(((RequestEvent) f.event).getRequest(), 202));
            return true;
        });
        String message = request("MESSAGE", uri("bob"), "d", null, 1, "");
        send(message);
        Fired f = next("javax.sip.message.Request.MESSAGE");
        assertSame(f.activity, ((RequestEvent) f.event).getServerTransaction());
        // The To carries the tag that answer set.
        assertEquals("<" + uri("bob") + ">;tag=ra", header(expect("SIP/2.0 202 "), "To"));
        // a retransmission gets the same response again, and no second event
        send(message);
        expect("SIP/2.0 202 ");
        assertNull(fired.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void cancelOfAPendingInviteGets200AndTheInvite487() throws Exception {
        start();
        handle(f -> {
            // The CANCEL event is passed to provider.acceptCancel, and its result is the handler's
            // return value.
            if (f.event instanceof CancelRequestEvent) return provider.acceptCancel((CancelRequestEvent) f.event, false);
            return true; // the INVITE is taken and left pending
        });
        String invite = request("INVITE", uri("bob"), "e", null, 1, "");
        send(invite);
        Fired inviteEvent = next("javax.sip.message.Request.INVITE");
        expect("SIP/2.0 100 ");
        // replaceFirst changes only the request line's method, and the CSeq method changes too;
        // the branch, Call-ID and tags stay those of the INVITE, so the CANCEL matches its
        // transaction.
        send(invite.replaceFirst("INVITE", "CANCEL").replace("1 INVITE", "1 CANCEL"));
        Fired cancel = next("javax.sip.message.Request.CANCEL");
        // The CANCEL fires on the INVITE's server transaction activity, which is also the
        // cancelled transaction the event names.
        assertSame(inviteEvent.activity, cancel.activity);
        assertSame(inviteEvent.activity, ((CancelRequestEvent) cancel.event).getCancelledInviteTransaction());
        // The CANCEL gets 200 and the INVITE is then ended with 487; both carry the same To, tag
        // included.
        String ok = expect("SIP/2.0 200 ");
        assertEquals("1 CANCEL", header(ok, "CSeq"));
        String terminated = expect("SIP/2.0 487 ");
        assertEquals("1 INVITE", header(terminated, "CSeq"));
        assertEquals(header(ok, "To"), header(terminated, "To"));
    }

    @Test
    public void clientTransactionDeliversItsResponseAndATimeoutWhenThePeerIsSilent() throws Exception {
        start();
        handle(f -> true);
        ClientTransaction answered = provider.getNewClientTransaction(outgoing("OPTIONS"));
        answered.sendRequest();
        String request = expect("OPTIONS ");
        // The peer's 200 reuses the received request's headers below the request line, with a To
        // tag added.
        String response = "SIP/2.0 200 OK\r\n" + request.substring(request.indexOf("\r\n") + 2)
                .replaceFirst("To: ([^\r]*)", "To: $1;tag=peer");
        send(response);
        // The response fires on the client transaction activity it answers.
        Fired success = next("javax.sip.message.Response.SUCCESS");
        assertSame(answered, success.activity);
        assertSame(answered, ((ResponseEvent) success.event).getClientTransaction());

        ClientTransaction unanswered = provider.getNewClientTransaction(outgoing("OPTIONS"));
        // A 20 ms retransmit timer makes the unanswered transaction time out soon, instead of
        // after the default timers.
        unanswered.setRetransmitTimer(20);
        unanswered.sendRequest();
        Fired timeout = next("javax.sip.Timeout.TRANSACTION");
        assertSame(unanswered, timeout.activity);
        assertEquals(Timeout.TRANSACTION, ((TimeoutEvent) timeout.event).getTimeout());
    }

    @Test
    public void dialogAcceptedFromAnInviteTakesTheAckAndInDialogRequestsUntilBye() throws Exception {
        start();
        handle(f -> {
            if (f.event instanceof RequestEvent) {
                RequestEvent e = (RequestEvent) f.event;
                String method = e.getRequest().getMethod();
                // ACK gets no response; it is only taken.
                if (method.equals(Request.ACK)) return true;
                Response ok = provider.getMessageFactory().createResponse(200, e.getRequest());
                if (method.equals(Request.INVITE)) {
                    // The dialog is created from the server transaction before the 200 is sent,
                    // and the 200's To gets a new tag, so the ACK and later requests carrying that
                    // tag match the dialog.
                    provider.getNewDialog((ServerTransaction) f.activity);
                    ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(provider.getNewTag());
                }
                e.getServerTransaction().sendResponse(ok);
            }
            return true;
        });
        send(request("INVITE", uri("bob"), "g", null, 1, ""));
        next("javax.sip.message.Request.INVITE");
        String ok = expect("SIP/2.0 200 ");
        // The To tag chosen by the handler, taken from the 200 for the peer's in-dialog requests.
        String tag = header(ok, "To").replaceFirst(".*;tag=", "");
        // The handler set no Contact, so the RA added one to the dialog-creating 200.
        assertNotNull(header(ok, "Contact"));
        // The ACK keeps CSeq 1 of the INVITE; INFO and BYE follow with 2 and 3.
        send(request("ACK", uri("bob"), "g", tag, 1, ""));
        // From the ACK on, events fire on the dialog activity rather than on a server transaction,
        // and the ACK confirms the dialog.
        Fired ack = next("javax.sip.Dialog.ACK");
        DialogActivity dialog = (DialogActivity) ack.activity;
        assertEquals(DialogState.CONFIRMED, dialog.getState());
        send(request("INFO", uri("bob"), "g", tag, 2, ""));
        assertSame(dialog, next("javax.sip.Dialog.INFO").activity);
        assertEquals("2 INFO", header(expect("SIP/2.0 200 "), "CSeq"));
        send(request("BYE", uri("bob"), "g", tag, 3, ""));
        assertSame(dialog, next("javax.sip.Dialog.BYE").activity);
        assertEquals("3 BYE", header(expect("SIP/2.0 200 "), "CSeq"));
        // The 200 to the BYE leaves the dialog terminated.
        assertEquals(DialogState.TERMINATED, dialog.getState());
    }

    @Test
    public void dialogStartedByTheSbbForksOnASecondTagAndEndsWithItsBye() throws Exception {
        start();
        handle(f -> true);
        // A dialog created by the SBB from local and remote addresses, before any request exists.
        DialogActivity dialog = provider.getNewDialog(provider.getAddressFactory().createAddress("sip:ra@" + HOST),
                provider.getAddressFactory().createAddress("sip:peer@" + HOST + ":" + peer.getLocalPort()));
        ClientTransaction ct = dialog.sendRequest(dialog.createRequest(Request.INVITE));
        String invite = expect("INVITE ");
        // The peer's responses reuse the INVITE's headers below the request line, with the Contact
        // replaced by the peer's own address, so the dialog's later requests go to the peer's
        // socket.
        String headers = invite.substring(invite.indexOf("\r\n") + 2)
                .replaceFirst("Contact: [^\r]*", "Contact: <sip:peer@" + HOST + ":" + peer.getLocalPort() + ">");
        // The first 180, with tag x, gives the dialog its remote tag; a second 180 with tag y is a
        // fork and fires FORKED on the original dialog, carrying a new dialog for y.
        send("SIP/2.0 180 Ringing\r\n" + headers.replaceFirst("To: ([^\r]*)", "To: $1;tag=x"));
        Fired ringing = next("javax.sip.message.Response.PROVISIONAL");
        send("SIP/2.0 180 Ringing\r\n" + headers.replaceFirst("To: ([^\r]*)", "To: $1;tag=y"));
        Fired forked = next("javax.sip.Dialog.FORKED");
        assertSame(dialog, forked.activity);
        DialogActivity fork = ((DialogForkedEvent) forked.event).getNewDialog();
        assertEquals("y", fork.getRemoteTag());
        // The 200 carries tag x, so it completes the original dialog; the ACK and BYE then go to
        // that branch, as the BYE's To tag shows.
        send("SIP/2.0 200 OK\r\n" + headers.replaceFirst("To: ([^\r]*)", "To: $1;tag=x"));
        Fired ok = next("javax.sip.message.Response.SUCCESS");
        // createAck takes the INVITE's CSeq number, 1.
        dialog.sendAck(dialog.createAck(1));
        expect("ACK ");
        dialog.sendRequest(dialog.createRequest(Request.BYE));
        String bye = expect("BYE ");
        assertTrue(header(bye, "To").endsWith(";tag=x"));
        // The peer's 200 to the BYE copies the BYE's headers; once it arrives, the dialog is
        // terminated.
        send("SIP/2.0 200 OK\r\n" + bye.substring(bye.indexOf("\r\n") + 2));
        next("javax.sip.message.Response.SUCCESS");
        assertEquals(DialogState.TERMINATED, dialog.getState());
    }

    @Test
    public void invalidConfigurationIsRefusedWithEveryBadPropertyNamed() throws Exception {
        try {
            // Four bad properties are passed to SleeHost.start as name=value strings; start
            // refuses with one InvalidConfigurationException that names each of them.
            SleeHost.start(DESCRIPTOR, "Port=70000", "IPAddress=192.0.2.1", "Transports=udp,sctp", "EnabledCipherSuites=NO_SUCH_SUITE");
            fail("started");
        } catch (InvalidConfigurationException e) {
            for (String name : new String[] {"[Port]", "[IPAddress]", "[Transports]", "[EnabledCipherSuites]"}) {
                assertTrue(name + " not in " + e.getMessage(), e.getMessage().contains(name));
            }
        }
    }

    @Test
    public void initialRequestsOverTheInboundRateAreAnswered503WithRetryAfter() throws Exception {
        // A rate of 0 for inbound initial requests lets none through.
        start("limiter/inbound_initial_requests=0");
        handle(f -> true);
        send(request("MESSAGE", uri("bob"), "h", null, 1, ""));
        String refused = expect("SIP/2.0 503 ");
        assertEquals("5", header(refused, "Retry-After"));
        // The refused request never reaches the handler.
        assertNull(fired.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void transactionsAreCountedInTheStats() throws Exception {
        start();
        handle(f -> {
            ((ServerTransaction) f.activity).sendResponse(answer(((RequestEvent) f.event).getRequest(), 200));
            return true;
        });
        send(request("MESSAGE", uri("bob"), "i", null, 1, ""));
        expect("SIP/2.0 200 ");
        // counted once the send returns, which may be just after the peer has the 200
        long deadline = System.currentTimeMillis() + 2000;
        // Polls every 10 ms for up to 2 s and then asserts once, so a missing update fails with
        // the count instead of hanging.
        while (host.getStats().get("Transactions", "incrementServerTransactionsCompleted2xx") == 0
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(1, host.getStats().get("Transactions", "incrementServerTransactionsCompleted2xx"));
    }

    @Test
    public void statelessRequestsAndResponsesReachThePeer() throws Exception {
        start();
        handle(f -> {
            Response ok = answer(((RequestEvent) f.event).getRequest(), 200);
            // MESSAGE is answered statelessly with sendResponse, which routes by the response's
            // Via; INFO is answered with forwardResponse to an explicit UDP endpoint at the peer.
            if (((RequestEvent) f.event).getRequest().getMethod().equals(Request.MESSAGE)) provider.sendResponse(ok);
            else provider.forwardResponse(ok, new UdpEndpoint(HOST, peer.getLocalPort()));
            return true;
        });
        // A stateless request, sent outside any client transaction.
        provider.sendRequest(outgoing("MESSAGE"));
        String request = expect("MESSAGE ");
        // The RA adds rport to the Via of a request it sends statelessly.
        assertTrue(header(request, "Via"), header(request, "Via").contains(";rport"));
        send(request("MESSAGE", uri("bob"), "j", null, 1, ""));
        assertEquals("1 MESSAGE", header(expect("SIP/2.0 200 "), "CSeq"));
        // forwarded to the given endpoint, whatever its Via names
        send(request("INFO", uri("bob"), "j", null, 2, "").replace("SIP/2.0/UDP " + HOST + ":" + peer.getLocalPort(), "SIP/2.0/UDP " + HOST + ":9"));
        // The INFO's Via names port 9, where the peer does not listen, so the 200 arriving shows
        // the endpoint was used.
        assertEquals("2 INFO", header(expect("SIP/2.0 200 "), "CSeq"));
    }

    @Test
    public void reliableProvisionalResponseIsRetransmittedUntilItsPrack() throws Exception {
        start();
        handle(f -> {
            RequestEvent e = (RequestEvent) f.event;
            if (e.getRequest().getMethod().equals(Request.INVITE)) {
                // The dialog is created from the INVITE's server transaction, and the 183 is
                // created and sent through the dialog so it goes out reliably.
                DialogActivity dialog = (DialogActivity) provider.getNewDialog((ServerTransaction) f.activity);
                Response progress = ((SipDialogActivity) dialog).createReliableProvisionalResponse(183);
                ((ToHeader) progress.getHeader(ToHeader.NAME)).setTag(provider.getNewTag());
                ((SipDialogActivity) dialog).sendReliableProvisionalResponse(progress);
            } else {
                e.getServerTransaction().sendResponse(provider.getMessageFactory().createResponse(200, e.getRequest()));
            }
            return true;
        });
        // The INVITE offers 100rel through Supported, which allows a reliable provisional
        // response.
        send(request("INVITE", uri("bob"), "k", null, 1, "Supported: 100rel\r\n"));
        String first = expect("SIP/2.0 183 ");
        // The reliable 183 requires 100rel and carries an RSeq, and its retransmission must carry
        // the same RSeq.
        assertEquals("100rel", header(first, "Require"));
        String rseq = header(first, "RSeq");
        String tag = header(first, "To").replaceFirst(".*;tag=", "");
        assertEquals(rseq, header(expect("SIP/2.0 183 "), "RSeq"));
        // A PRACK in the dialog (To tag from the 183, CSeq 2) acknowledges the 183 with RAck: the
        // 183's RSeq, the INVITE's CSeq number 1, and INVITE.
        send(request("PRACK", uri("bob"), "k", tag, 2, "RAck: " + rseq + " 1 INVITE\r\n"));
        // The INVITE event, fired before the PRACK, is still taken first; its activity is the
        // server transaction, while the PRACK fires on the dialog.
        assertTrue(next("javax.sip.message.Request.INVITE").activity instanceof ServerTransaction);
        next("javax.sip.Dialog.PRACK");
        assertEquals("2 PRACK", header(expect("SIP/2.0 200 "), "CSeq"));
        // After the 200 to the PRACK nothing more arrives for 1.5 s, so the 183 retransmissions
        // have stopped.
        assertNull(receive(1500));
    }

    @Test
    public void tcpAndTlsListenersAnswerOverTheirConnections() throws Exception {
        String password = "changeit";
        File keystore = new File(folder.getRoot(), "keystore.p12");
        File truststore = new File(folder.getRoot(), "truststore.p12");
        // Writes a key store and a matching trust store into the temporary folder, both PKCS12
        // with the one password.
        TransportTest.makeKeystores(keystore, truststore, password);
        // TLS listens on its own free port, while TCP shares the UDP port.
        int securePort = freePort();
        start("SecurePort=" + securePort, "Transports=udp,tcp,tls", "Keystore=" + keystore, "KeystoreType=PKCS12",
                "KeystorePassword=" + password, "Truststore=" + truststore, "TruststoreType=PKCS12",
                "TruststorePassword=" + password, "ClientAuthentication=NONE");
        String options = request("OPTIONS", "sip:" + HOST + ":" + port, "l", null, 1, "");
        try (Socket tcp = new Socket(LOOPBACK, port)) {
            // The same OPTIONS with its Via switched to TCP, sent over a plain TCP connection to
            // the RA's port.
            tcp.getOutputStream().write(options.replace("SIP/2.0/UDP", "SIP/2.0/TCP").getBytes(StandardCharsets.UTF_8));
            assertTrue(TransportTest.readMessage(tcp.getInputStream()).startsWith("SIP/2.0 200 "));
        }
        // The client trusts only certificates from the test trust store and, with no key managers,
        // presents none, as ClientAuthentication=NONE allows.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(truststore)) {
            trusted.load(in, password.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        try (Socket secure = tls.getSocketFactory().createSocket(LOOPBACK, securePort)) {
            // The Via is switched to TLS and the branch differs from the TCP request's, so this is
            // a new transaction rather than a retransmission of the earlier OPTIONS.
            secure.getOutputStream().write(options.replace("SIP/2.0/UDP", "SIP/2.0/TLS").replace(";branch=z9hG4bKl.", ";branch=z9hG4bKls.").getBytes(StandardCharsets.UTF_8));
            assertTrue(TransportTest.readMessage(secure.getInputStream()).startsWith("SIP/2.0 200 "));
        }
    }

    /** A REGISTER from the SBB over TCP to the registrar that asks for an outbound flow; its client transaction. */
    private ClientTransaction register() throws Exception {
        // transport=tcp makes the RA send over TCP to the registrar's port.
        String uri = "sip:registrar@" + HOST + ":" + registrar.getLocalPort() + ";transport=tcp";
        ClientTransaction ct = provider.getNewClientTransaction(provider.getMessageFactory().createRequest("REGISTER " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/TCP " + HOST + ":" + port + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:ra@" + HOST + ">;tag=ra\r\n"
                + "To: <sip:ra@" + HOST + ">\r\n"
                + "Call-ID: flow\r\n"
                + "CSeq: 1 REGISTER\r\n"
                + "Contact: <sip:ra@" + HOST + ":" + port + ";transport=tcp>;reg-id=1;+sip.instance=\"<urn:uuid:00000000-0000-1000-8000-000A95A0E128>\"\r\n"
                + "Content-Length: 0\r\n\r\n"));
        // The RA connects to the registrar for this send; the connection waits in the backlog
        // until openFlow accepts it.
        ct.sendRequest();
        return ct;
    }

    /** The registrar's side of a flow: takes a REGISTER and accepts it with 200. */
    private static void acceptRegister(Socket flow) throws Exception {
        // Reads one whole message from the flow.
        String request = TransportTest.readMessage(flow.getInputStream());
        assertTrue(request, request.startsWith("REGISTER "));
        // The 200 reuses the REGISTER's headers below its request line, adds a To tag, and goes
        // back over the same connection.
        String ok = "SIP/2.0 200 OK\r\n" + request.substring(request.indexOf("\r\n") + 2).replaceFirst("To: ([^\r]*)", "To: $1;tag=reg");
        flow.getOutputStream().write(ok.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the RA, registers through a new flow to a registrar on loopback, and gives the flow's connection activity. */
    private PersistentOutboundConnection openFlow() throws Exception {
        start();
        handle(f -> true);
        // Port 0 picks a free port; the socket is bound to loopback with a backlog of 5.
        registrar = new ServerSocket(0, 5, LOOPBACK);
        // 5 s timeouts on accept and on reads make a silent RA fail the test instead of blocking
        // it.
        registrar.setSoTimeout(5000);
        ClientTransaction ct = register();
        flow = registrar.accept();
        flow.setSoTimeout(5000);
        acceptRegister(flow);
        // The 200 to the REGISTER fires on the client transaction, and only then is the flow's
        // connection activity read.
        next("javax.sip.message.Response.SUCCESS");
        // getPersistentOutboundConnection is on the extended ClientTransaction interface, hence
        // the cast.
        return ((com.garsavio.javax.sip.ClientTransaction) ct).getPersistentOutboundConnection();
    }

    @Test
    public void persistentOutboundFlowReportsConnectionUpAndDown() throws Exception {
        PersistentOutboundConnection connection = openFlow();
        // the registrar drops the flow: down for now, and up again once the flow has reconnected
        // and registered (after the flow's own reconnect delay, 15 to 30 s)
        flow.close();
        // Closing the registrar's end takes the flow down, reported as not permanent.
        Fired down = next("com.garsavio.javax.sip.ConnectionDown");
        assertSame(connection, down.activity);
        assertFalse(((ConnectionDownEvent) down.event).isPermanent());
        // 35 s covers the 30 s upper end of the reconnect delay.
        registrar.setSoTimeout(35000);
        flow = registrar.accept();
        flow.setSoTimeout(5000);
        acceptRegister(flow);
        // ConnectionUp is expected once the registrar has accepted the new REGISTER.
        Fired up = next("com.garsavio.javax.sip.ConnectionUp");
        assertSame(connection, up.activity);
        // The event names the same activity object.
        assertSame(connection, ((ConnectionUpEvent) up.event).getConnection());
    }

    @Test
    public void stoppingClosesTheListenersAndEndsTheConnectionActivities() throws Exception {
        PersistentOutboundConnection connection = openFlow();
        // Succeeds before stop, which shows the connection is a live activity the host knows.
        host.suspendActivity((ActivityHandle) connection);
        host.stop();
        try {
            // After stop the same handle is unknown, so the RA ended the activity.
            host.suspendActivity((ActivityHandle) connection);
            fail("connection activity not ended");
        } catch (UnrecognizedActivityHandleException expected) {
        }
        // -1 is end of stream: the RA closed the TCP flow from its side.
        assertEquals(-1, flow.getInputStream().read());
        // Binding UDP and TCP sockets on the RA's port would throw if its listeners still held the
        // port.
        new DatagramSocket(port, LOOPBACK).close();
        new ServerSocket(port, 1, LOOPBACK).close();
    }
}
