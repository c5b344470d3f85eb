/*
 * Drives the stack's dialog layer from both sides over loopback UDP. Each test writes raw SIP text
 * as the peer, sends it, and checks both the events the application receives and what the stack
 * puts on the wire. The UAC tests follow a dialog from an outgoing INVITE through its states, CSeq
 * numbers, remote target and route set, including forked provisional responses. The UAS tests
 * check that 2xx and reliable 1xx responses are retransmitted until ACK or PRACK stops them, and
 * that the stack itself rejects stale, unknown or crossing in-dialog requests. The helpers build
 * the peer's responses by copying the request's transaction headers.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.header.ContactHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Test;

/**
 * The stack's dialogs as a JAIN SIP application sees them with automatic dialog support: a stack
 * with a UDP listening point on loopback, a SipListener as the application, and a datagram socket
 * as the peer. The retransmission timers run on the stack's T1.
 */
public class DialogTest extends LoopbackStackTest {

    /**
     * Follows one client dialog from creation to BYE and checks that each request takes the next
     * CSeq and carries the remote tag and the reversed route set.
     */
    @Test
    public void uacDialogFromInviteThroughByeKeepsRouteSetAndCSeq() throws Exception {
        // The dialog exists as soon as the transaction is created, but its state stays null until
        // a response arrives.
        ClientTransaction ct = provider.getNewClientTransaction(outgoing("INVITE", "uac1"));
        Dialog dialog = ct.getDialog();
        assertNotNull("no dialog for the INVITE", dialog);
        assertNull(dialog.getState());
        ct.sendRequest();
        String invite = expect("INVITE ");

        // a reliable 183 makes the dialog early; its PRACK carries the RAck
        send(response(invite, 183, "uas", "Contact: <sip:uas@" + HOST + ":" + peer.getLocalPort() + ">\r\nRequire: 100rel\r\nRSeq: 7\r\n"));
        ResponseEvent early = event(ResponseEvent.class);
        assertSame(dialog, early.getDialog());
        assertEquals(DialogState.EARLY, dialog.getState());
        // The PRACK takes CSeq 2 because the INVITE used 1, and its RAck is the RSeq 7, then the
        // INVITE's CSeq number 1, then the method: "7 1 INVITE".
        ClientTransaction prack = provider.getNewClientTransaction(dialog.createPrack(early.getResponse()));
        dialog.sendRequest(prack);
        String prackText = expect("PRACK sip:uas@");
        assertEquals("7 1 INVITE", header(prackText, "RAck"));
        assertEquals("2 PRACK", header(prackText, "CSeq"));
        send(response(prackText, 200, "uas", ""));
        assertEquals(200, event(ResponseEvent.class).getResponse().getStatusCode());

        // the 2xx confirms it, with its route set reversed
        String ok = response(invite, 200, "uas", "Record-Route: <sip:p1@" + HOST + ":" + peer.getLocalPort() + ";lr>\r\n"
                + "Record-Route: <sip:p2@" + HOST + ":" + peer.getLocalPort() + ";lr>\r\n");
        // Record-Route lists p1 then p2, so the UAC's Route headers must list p2 first;
        // assertRoutes checks that on the ACK and the INFO.
        send(ok);
        assertSame(dialog, event(ResponseEvent.class).getDialog());
        assertEquals(DialogState.CONFIRMED, dialog.getState());
        // createAck takes the INVITE's CSeq number, 1, so the ACK carries "1 ACK" and uses no new
        // number.
        dialog.sendAck(dialog.createAck(1));
        String ack = expect("ACK sip:uas@");
        assertEquals("1 ACK", header(ack, "CSeq"));
        assertRoutes(ack);

        // a repeated 2xx is answered with the same ACK and kept from the application
        send(ok);
        // The stack answers the retransmitted 2xx with an ACK on its own, and no event reaches the
        // application within 200 ms.
        expect("ACK sip:uas@");
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));

        ClientTransaction info = provider.getNewClientTransaction(dialog.createRequest("INFO"));
        dialog.sendRequest(info);
        String infoText = expect("INFO sip:uas@");
        // The INVITE took 1 and the PRACK 2, and the ACK consumed no number, so the INFO gets 3
        // and the BYE after it gets 4.
        assertEquals("3 INFO", header(infoText, "CSeq"));
        assertTrue(header(infoText, "To").endsWith(";tag=uas"));
        assertTrue(header(infoText, "From").endsWith(";tag=uac"));
        assertRoutes(infoText);
        send(response(infoText, 200, "uas", ""));
        assertSame(dialog, event(ResponseEvent.class).getDialog());

        ClientTransaction bye = provider.getNewClientTransaction(dialog.createRequest("BYE"));
        dialog.sendRequest(bye);
        String byeText = expect("BYE sip:uas@");
        assertEquals("4 BYE", header(byeText, "CSeq"));
        send(response(byeText, 200, "uas", ""));
        assertEquals(200, event(ResponseEvent.class).getResponse().getStatusCode());
        // The dialog appears on the ended queue within two seconds once the BYE's 200 arrives.
        assertSame(dialog, ended.poll(2, TimeUnit.SECONDS));
        assertEquals(DialogState.TERMINATED, dialog.getState());
    }

    /**
     * The 180 and the 200 carry different Contacts. The ACK must go to the 200's, sip:final,
     * showing that the confirming response replaces the remote target learned in the early dialog.
     */
    @Test
    public void uacEarlyDialogTakesTheRemoteTargetOfThe2xxContact() throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(outgoing("INVITE", "tgt1"));
        Dialog dialog = ct.getDialog();
        ct.sendRequest();
        String invite = expect("INVITE ");
        send(response(invite, 180, "uas", "Contact: <sip:early@" + HOST + ":" + peer.getLocalPort() + ">\r\n"));
        event(ResponseEvent.class);
        send(response(invite, 200, "uas", "Contact: <sip:final@" + HOST + ":" + peer.getLocalPort() + ">\r\n"));
        event(ResponseEvent.class);
        dialog.sendAck(dialog.createAck(1));
        expect("ACK sip:final@");
    }

    /**
     * Acts as the UAS for an INVITE with CSeq 5 and no To tag, so the stack creates a new dialog
     * for it.
     */
    @Test
    public void uasRetransmits2xxUntilAckAndChecksInDialogRequests() throws Exception {
        send(incoming("INVITE", "z9hG4bK-u1", 5, "uas1", null, ""));
        RequestEvent inviteEvent = event(RequestEvent.class);
        ServerTransaction st = inviteEvent.getServerTransaction();
        Dialog dialog = st.getDialog();
        assertNotNull("no dialog for the INVITE", dialog);
        st.sendResponse(answer(st, 200, "uas"));
        // Timing counts from this first send: retransmissions at T1 and 3*T1 fall inside the 5*T1
        // window, and the next one, at 7*T1, does not.
        expect("SIP/2.0 200 ");
        // the dialog sends the 2xx again after T1 and 2*T1 more (the scheduler ticks every T1/2)
        assertEquals(2, count("SIP/2.0 200 ", 5 * TransactionTimer.T1));
        assertEquals(DialogState.CONFIRMED, dialog.getState());

        // the ACK stops it and reaches the application once
        String ack = incoming("ACK", "z9hG4bK-u1a", 5, "uas1", "uas", "");
        // The ACK carries its own branch and the dialog's To tag. It is sent twice to check that
        // the second copy stops no more than the first did and produces no second event.
        send(ack);
        RequestEvent ackEvent = event(RequestEvent.class);
        assertEquals(Request.ACK, ackEvent.getRequest().getMethod());
        assertSame(dialog, ackEvent.getDialog());
        send(ack);
        assertEquals(0, count("SIP/2.0 200 ", 4 * TransactionTimer.T1 + TransactionTimer.T1 / 2));
        assertNull("repeated ACK reached the application", events.poll());

        // a lower CSeq gets 500; a request for no dialog gets 481
        send(incoming("INFO", "z9hG4bK-u2", 4, "uas1", "uas", ""));
        // CSeq 4 is below the dialog's remote CSeq 5, so the stack itself answers 500. Next, CSeq
        // 6 with To tag "other" matches no dialog and gets 481.
        expect("SIP/2.0 500 ");
        send(incoming("INFO", "z9hG4bK-u3", 6, "uas1", "other", ""));
        expect("SIP/2.0 481 ");

        // a re-INVITE crossing the application's own gets 491
        ClientTransaction reinvite = provider.getNewClientTransaction(dialog.createRequest(Request.INVITE));
        // The application's re-INVITE goes to the peer's Contact with To tag "peer". The peer's
        // own INVITE, with CSeq 7, then crosses it and is refused with 491 without reaching the
        // application.
        dialog.sendRequest(reinvite);
        String ours = expect("INVITE sip:peer@");
        assertTrue(header(ours, "To").endsWith(";tag=peer"));
        send(incoming("INVITE", "z9hG4bK-u4", 7, "uas1", "uas", ""));
        expect("SIP/2.0 491 ");
        // The re-INVITE's To already carries ";tag=peer", so the response helper keeps it and
        // ignores the tag argument.
        send(response(ours, 200, "peer", ""));
        assertSame(dialog, event(ResponseEvent.class).getDialog());

        // BYE ends the dialog
        send(incoming("BYE", "z9hG4bK-u5", 8, "uas1", "uas", ""));
        // The peer's BYE, with CSeq 8, reaches the application and terminates the dialog.
        RequestEvent byeEvent = event(RequestEvent.class);
        assertEquals(Request.BYE, byeEvent.getRequest().getMethod());
        assertSame(dialog, ended.poll(2, TimeUnit.SECONDS));
        assertEquals(DialogState.TERMINATED, dialog.getState());
    }

    /**
     * Two 180s with To tags "a" and "b" on one INVITE must yield two dialogs sharing the Call-ID.
     * The 200 on "b" confirms the second, terminates the first, and becomes the transaction's
     * dialog.
     */
    @Test
    public void forkedResponsesMakeADialogPerTagAndA2xxEndsTheOthers() throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(outgoing("INVITE", "fork1"));
        Dialog first = ct.getDialog();
        ct.sendRequest();
        String invite = expect("INVITE ");

        send(response(invite, 180, "a", ""));
        assertSame(first, event(ResponseEvent.class).getDialog());
        send(response(invite, 180, "b", ""));
        Dialog second = event(ResponseEvent.class).getDialog();
        assertNotNull(second);
        assertFalse("one dialog for two tags", first == second);
        assertEquals("a", first.getRemoteTag());
        assertEquals("b", second.getRemoteTag());
        assertEquals(first.getCallId().getCallId(), second.getCallId().getCallId());
        assertEquals(DialogState.EARLY, second.getState());

        send(response(invite, 200, "b", ""));
        assertSame(second, event(ResponseEvent.class).getDialog());
        assertEquals(DialogState.CONFIRMED, second.getState());
        assertSame(first, ended.poll(2, TimeUnit.SECONDS));
        assertEquals(DialogState.TERMINATED, first.getState());
        assertSame(second, ct.getDialog());
    }

    /**
     * Acts as the UAS for an INVITE that offers 100rel, so the application may send a reliable 183
     * carrying SDP.
     */
    @Test
    public void reliableProvisionalResponseIsRetransmittedUntilPrackAndHoldsThe2xx() throws Exception {
        send(incoming("INVITE", "z9hG4bK-r1", 1, "rel1", null, "Supported: 100rel\r\n"));
        ServerTransaction st = event(RequestEvent.class).getServerTransaction();
        Dialog dialog = st.getDialog();
        Response ringing = dialog.createReliableProvisionalResponse(183);
        ringing.setContent("v=0\r\n", stack.getHeaderFactory().createContentTypeHeader("application", "sdp"));
        dialog.sendReliableProvisionalResponse(ringing);
        String sent = expect("SIP/2.0 183 ");
        assertEquals("100rel", header(sent, "Require"));
        long rseq = Long.parseLong(header(sent, "RSeq"));
        assertEquals(DialogState.EARLY, dialog.getState());
        // A second 183 arrives without a PRACK, showing that the reliable response is
        // retransmitted.
        expect("SIP/2.0 183 ");

        // While the SDP-bearing 183 is unacknowledged, sending the 2xx must fail with
        // SipException.
        try {
            st.sendResponse(answer(st, 200, dialog.getLocalTag()));
            fail("2xx sent before the SDP 183 was acknowledged");
        } catch (SipException expected) {
        }

        // An RAck one above the sent RSeq (13 if the RSeq was 12) matches no reliable response, so
        // the stack answers 481 itself; the next PRACK, with the correct RSeq, reaches the
        // application.
        send(incoming("PRACK", "z9hG4bK-r2", 2, "rel1", dialog.getLocalTag(), "RAck: " + (rseq + 1) + " 1 INVITE\r\n"));
        expect("SIP/2.0 481 ");
        send(incoming("PRACK", "z9hG4bK-r3", 3, "rel1", dialog.getLocalTag(), "RAck: " + rseq + " 1 INVITE\r\n"));
        RequestEvent prack = event(RequestEvent.class);
        assertEquals(Request.PRACK, prack.getRequest().getMethod());
        prack.getServerTransaction().sendResponse(answer(prack.getServerTransaction(), 200, dialog.getLocalTag()));
        expect("SIP/2.0 200 ");
        // Once the PRACK is answered, no 183 may be resent within 4*T1, and the held-back 2xx can
        // now be sent.
        assertEquals(0, count("SIP/2.0 183 ", 4 * TransactionTimer.T1));

        st.sendResponse(answer(st, 200, dialog.getLocalTag()));
        assertEquals("1 INVITE", header(expect("SIP/2.0 200 "), "CSeq"));
    }

    // --- helpers ---------------------------------------------------------------------------

    /** A request from the peer to the stack. */
    private String incoming(String method, String branch, long cseq, String callId, String toTag, String extra) {
        // The From tag is always "peer"; the To tag is omitted when toTag is null, which makes an
        // initial request. The Contact points at the peer's socket, so requests the stack sends
        // within the dialog come back to the peer.
        String uri = "sip:uas@" + HOST + ":" + stackPort;
        return method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + HOST + ":" + peer.getLocalPort() + ";branch=" + branch + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:peer@" + HOST + ">;tag=peer\r\n"
                + "To: <" + uri + ">" + (toTag == null ? "" : ";tag=" + toTag) + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:peer@" + HOST + ":" + peer.getLocalPort() + ">\r\n"
                + extra
                + "Content-Length: 0\r\n\r\n";
    }

    /** A response from the peer to a request it received. */
    private static String response(String request, int status, String toTag, String extra) {
        // Via, From, Call-ID and CSeq are copied so that the response matches the request's
        // transaction. The To header keeps an existing tag, and otherwise gets toTag: an INVITE's
        // To plus "uas" becomes "...;tag=uas".
        String to = header(request, "To");
        return "SIP/2.0 " + status + " Status\r\n"
                + "Via: " + header(request, "Via") + "\r\n"
                + "From: " + header(request, "From") + "\r\n"
                + "To: " + (to.contains(";tag=") ? to : to + ";tag=" + toTag) + "\r\n"
                + "Call-ID: " + header(request, "Call-ID") + "\r\n"
                + "CSeq: " + header(request, "CSeq") + "\r\n"
                + extra
                + "Content-Length: 0\r\n\r\n";
    }

    /** A response of the application, with a To tag and a Contact. */
    private Response answer(ServerTransaction st, int status, String toTag) throws Exception {
        // The To tag becomes the dialog's local tag, and the Contact gives the stack's own address
        // as the target for the peer's in-dialog requests.
        Response response = stack.getMessageFactory().createResponse(status, st.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(toTag);
        ContactHeader contact = stack.getHeaderFactory().createContactHeader(
                stack.getAddressFactory().createAddress("sip:uas@" + HOST + ":" + stackPort));
        response.setHeader(contact);
        return response;
    }

    /** The route set of the 2xx, reversed: p2 first, then p1. */
    private static void assertRoutes(String request) {
        // p2 must appear at a positive index and before p1, which is the reverse of the order in
        // the 2xx's Record-Route.
        int p2 = request.indexOf("<sip:p2@");
        int p1 = request.indexOf("<sip:p1@");
        assertTrue("no route set in\n" + request, p2 > 0 && p1 > p2);
        // Walks back from p2 to the start of its line and requires that the line begin with
        // "Route:", so the URIs must be in a Route header and not elsewhere in the request.
        assertTrue(request.substring(request.lastIndexOf("\n", p2)).startsWith("\nRoute:"));
    }
}
