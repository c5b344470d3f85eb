package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.Timeout;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionState;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Test;

/**
 * The transaction layer as the stack runs it: a stack with a UDP listening point on loopback, a
 * SipListener as the TU, and a datagram socket as the peer. Each transaction's T1 is set short
 * through setRetransmitTimer, so the timers built on T1 (A, B, D, E, F, G, H, J) fire quickly;
 * I and K wait T4. The stack's scheduler fires in ticks of half the default T1.
 */
public class TransactionTest extends LoopbackStackTest {

    private static final int T1 = 20;
    private static final long TICK = TransactionTimer.T1 / 2;

    // --- client transactions ---------------------------------------------------------------

    @Test
    public void inviteClientRetransmitsUntilProvisionalAcksFailuresAndTimesOut() throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(outgoing("INVITE", "c1"));
        ct.setRetransmitTimer(T1);
        ct.sendRequest();
        String invite = expect("INVITE ");
        // Timer A: T1, 2*T1, 4*T1, ...
        assertTrue(count("INVITE ", 4 * TICK) >= 2);

        send(response(invite, 180, "uas"));
        assertEquals(180, event(ResponseEvent.class).getResponse().getStatusCode());
        drain(2 * TICK);
        assertEquals(0, count("INVITE ", 4 * TICK));

        send(response(invite, 486, "uas"));
        assertEquals(486, event(ResponseEvent.class).getResponse().getStatusCode());
        String ack = expect("ACK ");
        assertEquals(header(invite, "Via"), header(ack, "Via"));
        assertEquals(header(invite, "To") + ";tag=uas", header(ack, "To"));
        assertEquals("1 ACK", header(ack, "CSeq"));
        assertEquals(TransactionState.COMPLETED, ct.getState());

        // the repeated final response gets the ACK again and does not reach the TU
        send(response(invite, 486, "uas"));
        expect("ACK ");

        // an INVITE without any answer: Timer B tells the TU
        ClientTransaction unanswered = provider.getNewClientTransaction(outgoing("INVITE", "c2"));
        unanswered.setRetransmitTimer(T1);
        unanswered.sendRequest();
        TimeoutEvent timeout = event(TimeoutEvent.class);
        assertSame(unanswered, timeout.getClientTransaction());
        assertEquals(Timeout.TRANSACTION, timeout.getTimeout());
        assertEquals(TransactionState.TERMINATED, unanswered.getState());
        // Timer D has ended the first one in the meantime
        awaitState(ct, TransactionState.TERMINATED, 64 * T1 + 2 * TICK);
    }

    @Test
    public void nonInviteClientRetransmitsUntilFinalAbsorbsRepeatsAndTimesOut() throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(outgoing("OPTIONS", "c3"));
        ct.setRetransmitTimer(T1);
        ct.sendRequest();
        String options = expect("OPTIONS ");
        // Timer E
        assertTrue(count("OPTIONS ", 4 * TICK) >= 2);

        send(response(options, 200, "uas"));
        assertEquals(200, event(ResponseEvent.class).getResponse().getStatusCode());
        assertEquals(TransactionState.COMPLETED, ct.getState());
        send(response(options, 200, "uas"));

        // Timer F on an unanswered one, while the first waits out Timer K
        ClientTransaction unanswered = provider.getNewClientTransaction(outgoing("OPTIONS", "c4"));
        unanswered.setRetransmitTimer(T1);
        unanswered.sendRequest();
        TimeoutEvent timeout = event(TimeoutEvent.class);
        assertSame(unanswered, timeout.getClientTransaction());
        assertEquals(TransactionState.TERMINATED, unanswered.getState());

        awaitState(ct, TransactionState.TERMINATED, TransactionTimer.T4 + 2 * TICK);
        noEvent();
    }

    // --- server transactions ---------------------------------------------------------------

    @Test
    public void inviteServerAnswersRepeatsWithLastResponseAndRetransmitsFinalUntilAck() throws Exception {
        String invite = incoming("INVITE", "z9hG4bK-s1", peer.getLocalPort(), "s1", null);
        send(invite);
        expect("SIP/2.0 100 ");
        ServerTransaction st = requestEvent().getServerTransaction();
        st.setRetransmitTimer(T1);

        send(invite);
        expect("SIP/2.0 100 ");
        st.sendResponse(answer(st, 180));
        expect("SIP/2.0 180 ");
        send(invite);
        expect("SIP/2.0 180 ");

        st.sendResponse(answer(st, 486));
        expect("SIP/2.0 486 ");
        // Timer G
        assertTrue(count("SIP/2.0 486 ", 4 * TICK) >= 2);
        send(incoming("ACK", "z9hG4bK-s1", peer.getLocalPort(), "s1", "uas"));
        awaitState(st, TransactionState.CONFIRMED, 1000);
        drain(2 * TICK);
        assertEquals(0, count("SIP/2.0 486 ", 4 * TICK));

        // no ACK: Timer H tells the TU
        send(incoming("INVITE", "z9hG4bK-s2", peer.getLocalPort(), "s2", null));
        ServerTransaction unacknowledged = requestEvent().getServerTransaction();
        unacknowledged.setRetransmitTimer(T1);
        unacknowledged.sendResponse(answer(unacknowledged, 486));
        TimeoutEvent timeout = event(TimeoutEvent.class);
        assertSame(unacknowledged, timeout.getServerTransaction());
        assertEquals(Timeout.TRANSACTION, timeout.getTimeout());

        // Timer I
        awaitState(st, TransactionState.TERMINATED, TransactionTimer.T4 + 2 * TICK);
        noEvent();
    }

    @Test
    public void nonInviteServerAnswersRepeatsWithLastResponseUntilTimerJ() throws Exception {
        String options = incoming("OPTIONS", "z9hG4bK-s3", peer.getLocalPort(), "s3", null);
        send(options);
        ServerTransaction st = requestEvent().getServerTransaction();
        st.setRetransmitTimer(T1);
        send(options);
        assertEquals("nothing to repeat while trying", 0, count("SIP/2.0", 2 * TICK));

        st.sendResponse(answer(st, 200));
        expect("SIP/2.0 200 ");
        send(options);
        expect("SIP/2.0 200 ");
        assertEquals(TransactionState.COMPLETED, st.getState());
        noEvent();

        awaitState(st, TransactionState.TERMINATED, 64 * T1 + 2 * TICK);
        send(options);
        assertNotSame(st, requestEvent().getServerTransaction());
    }

    // --- matching --------------------------------------------------------------------------

    @Test
    public void requestsMatchByBranchSentByAndMethod() throws Exception {
        String invite = incoming("INVITE", "z9hG4bK-m1", peer.getLocalPort(), "m1", null);
        send(invite);
        expect("SIP/2.0 100 ");
        ServerTransaction st = requestEvent().getServerTransaction();

        // the branch compares without regard to case
        send(invite.replace("z9hG4bK-m1", "z9hG4bK-M1"));
        expect("SIP/2.0 100 ");
        noEvent();

        // another sent-by, or another method, is another transaction
        send(incoming("INVITE", "z9hG4bK-m1", peer.getLocalPort() + 1, "m1", null));
        assertNotSame(st, requestEvent().getServerTransaction());
        String cancel = incoming("CANCEL", "z9hG4bK-m1", peer.getLocalPort(), "m1", null);
        send(cancel);
        RequestEvent cancelEvent = requestEvent();
        assertEquals(Request.CANCEL, cancelEvent.getRequest().getMethod());
        assertNotSame(st, cancelEvent.getServerTransaction());
        // the RA finds the INVITE a CANCEL is for by its key
        assertEquals(InviteKey.fromRequest(st.getRequest()), InviteKey.fromRequest(cancelEvent.getRequest()));

        // the ACK of a 3xx-6xx goes to its INVITE transaction
        st.sendResponse(answer(st, 486));
        expect("SIP/2.0 486 ");
        send(incoming("ACK", "z9hG4bK-m1", peer.getLocalPort(), "m1", "uas"));
        awaitState(st, TransactionState.CONFIRMED, 1000);
        noEvent();
    }

    @Test
    public void requestsWithoutRfc3261BranchMatchByTheRfc2543Rules() throws Exception {
        String invite = incoming("INVITE", "old-1", peer.getLocalPort(), "r1", null);
        send(invite);
        expect("SIP/2.0 100 ");
        ServerTransaction st = requestEvent().getServerTransaction();
        st.sendResponse(answer(st, 180));
        expect("SIP/2.0 180 ");
        // still the same transaction once a To tag has gone out
        send(invite);
        expect("SIP/2.0 180 ");

        // a CANCEL is its own transaction
        send(incoming("CANCEL", "old-1", peer.getLocalPort(), "r1", null));
        assertNotSame(st, requestEvent().getServerTransaction());

        // the ACK carries the To tag of the final response
        st.sendResponse(answer(st, 486));
        expect("SIP/2.0 486 ");
        send(incoming("ACK", "old-1", peer.getLocalPort(), "r1", "uas"));
        awaitState(st, TransactionState.CONFIRMED, 1000);
        noEvent();

        // the id is marshalled with activity handles
        TransactionId id = ((TransactionBase) st).getTransactionID();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        id.write(new DataOutputStream(bytes));
        TransactionId read = new ClientTransactionId(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(id, read);
        assertEquals(id.hashCode(), read.hashCode());
        assertEquals(id, new ClientTransactionId((SipRequest) stack.getMessageFactory().createRequest(
                incoming("ACK", "old-1", peer.getLocalPort(), "r1", "uas"))));
    }

    // --- helpers ---------------------------------------------------------------------------

    private static void assertNotSame(Object unexpected, Object actual) {
        assertNotNull(actual);
        assertFalse("same transaction", unexpected == actual);
    }

    /** A request from the peer to the stack. */
    private String incoming(String method, String branch, int sentByPort, String callId, String toTag) {
        String uri = "sip:uas@" + HOST + ":" + stackPort;
        return method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + HOST + ":" + sentByPort + ";branch=" + branch + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:peer@" + HOST + ">;tag=peer\r\n"
                + "To: <" + uri + ">" + (toTag == null ? "" : ";tag=" + toTag) + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: 1 " + method + "\r\n"
                + "Content-Length: 0\r\n\r\n";
    }

    /** A response from the peer to a request it received. */
    private static String response(String request, int status, String toTag) {
        return "SIP/2.0 " + status + " Status\r\n"
                + "Via: " + header(request, "Via") + "\r\n"
                + "From: " + header(request, "From") + "\r\n"
                + "To: " + header(request, "To") + ";tag=" + toTag + "\r\n"
                + "Call-ID: " + header(request, "Call-ID") + "\r\n"
                + "CSeq: " + header(request, "CSeq") + "\r\n"
                + "Content-Length: 0\r\n\r\n";
    }

    /** A response of the TU, with the To tag "uas". */
    private Response answer(ServerTransaction st, int status) throws Exception {
        Response response = stack.getMessageFactory().createResponse(status, st.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag("uas");
        return response;
    }

    private void drain(long ms) throws Exception {
        count("", ms);
    }

    private void noEvent() throws Exception {
        assertNull(events.poll(2 * TICK, TimeUnit.MILLISECONDS));
    }

    private RequestEvent requestEvent() throws Exception {
        return event(RequestEvent.class);
    }

    private static void awaitState(Transaction tx, TransactionState state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (tx.getState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(state, tx.getState());
    }
}
