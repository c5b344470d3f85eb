package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.UnrecognizedActivityHandleException;

import net.java.slee.resource.sip.DialogActivity;

import org.junit.Test;

/**
 * The RA's own dialog state machine (SipDialogState, not the stack's dialogs) through
 * FTSipResourceAdaptor in the stand-in host: the activity test of a dead dialog, the requests a
 * dialog rejects itself, and the 2xx it holds back while an SDP 1xx waits for its PRACK.
 */
public class DialogActivityTest extends LoopbackResourceAdaptorTest {

    /** The SBB: a dialog and 200 for an INVITE, 200 for other requests, the ACK taken. */
    private boolean acceptDialogs(Fired f) throws Exception {
        if (!(f.event instanceof RequestEvent)) return true;
        RequestEvent e = (RequestEvent) f.event;
        String method = e.getRequest().getMethod();
        if (method.equals(Request.ACK)) return true;
        Response ok = provider.getMessageFactory().createResponse(200, e.getRequest());
        if (method.equals(Request.INVITE) && f.activity instanceof ServerTransaction) {
            provider.getNewDialog((ServerTransaction) f.activity);
            ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag("ra");
        }
        e.getServerTransaction().sendResponse(ok);
        return true;
    }

    /** A dialog the peer set up with an INVITE of the CSeq, confirmed by its ACK; its 2xx is sent again after T1. */
    private DialogActivity confirmedDialog(String callId, int cseq) throws Exception {
        handle(this::acceptDialogs);
        send(request("INVITE", uri("bob"), callId, null, cseq, ""));
        expect("SIP/2.0 200 ");
        expect("SIP/2.0 200 ");
        send(request("ACK", uri("bob"), callId, "ra", cseq, ""));
        DialogActivity dialog = (DialogActivity) next("javax.sip.Dialog.ACK").activity;
        assertEquals(DialogState.CONFIRMED, dialog.getState());
        return dialog;
    }

    /** The peer's answer to a request it received, with the peer's Contact. */
    private String reply(String request, int status) {
        return "SIP/2.0 " + status + " Status\r\n" + request.substring(request.indexOf("\r\n") + 2)
                .replaceFirst("Contact: [^\r]*", "Contact: <sip:peer@" + HOST + ":" + peer.getLocalPort() + ">");
    }

    @Test
    public void deadDialogIsEndedByItsActivityTest() throws Exception {
        start("EnableDialogActivityTests=true");
        DialogActivity dialog = confirmedDialog("t", 1);
        ActivityHandle handle = host.getAdaptor().getActivityHandle(dialog);

        // the SLEE asks whether the dialog lives: the RA probes the peer with an in-dialog OPTIONS
        host.getAdaptor().queryLiveness(handle);
        String probe = expect("OPTIONS sip:peer@");
        assertTrue(header(probe, "To"), header(probe, "To").endsWith(";tag=peer"));
        assertTrue(header(probe, "From"), header(probe, "From").endsWith(";tag=ra"));
        send(reply(probe, 200));
        send(request("INFO", uri("bob"), "t", "ra", 2, ""));
        assertEquals(dialog, next("javax.sip.Dialog.INFO").activity);

        // the peer no longer knows the dialog: the activity ends
        host.getAdaptor().queryLiveness(handle);
        send(reply(expect("OPTIONS sip:peer@"), 481));
        long end = System.currentTimeMillis() + 5000;
        try {
            while (System.currentTimeMillis() < end) {
                host.suspendActivity(handle);
                Thread.sleep(10);
            }
            fail("dialog activity not ended");
        } catch (UnrecognizedActivityHandleException expected) {
        }
    }

    @Test
    public void dialogRejectsLowerCSeqGlareAndRequestsCrossingItsBye() throws Exception {
        start();
        DialogActivity dialog = confirmedDialog("r", 5);
        send(request("INFO", uri("bob"), "r", "ra", 4, ""));
        assertEquals("4 INFO", header(expect("SIP/2.0 500 "), "CSeq"));

        // the SBB's re-INVITE crosses the peer's
        dialog.sendRequest(dialog.createRequest(Request.INVITE));
        String ours = expect("INVITE sip:peer@");
        send(request("INVITE", uri("bob"), "r", "ra", 6, ""));
        assertEquals("6 INVITE", header(expect("SIP/2.0 491 "), "CSeq"));
        send(reply(ours, 200));
        next("javax.sip.message.Response.SUCCESS");
        dialog.sendAck(dialog.createAck(2));
        expect("ACK sip:peer@");

        // a request that crosses the SBB's BYE finds the dialog ending
        dialog.sendRequest(dialog.createRequest(Request.BYE));
        String bye = expect("BYE sip:peer@");
        send(request("INFO", uri("bob"), "r", "ra", 7, ""));
        assertEquals("7 INFO", header(expect("SIP/2.0 481 "), "CSeq"));
        send(reply(bye, 200));
        next("javax.sip.message.Response.SUCCESS");
        assertEquals(DialogState.TERMINATED, dialog.getState());
    }

    @Test
    public void twoHundredWaitsForThePrackOfAnSdpReliableResponse() throws Exception {
        start();
        handle(f -> {
            RequestEvent e = (RequestEvent) f.event;
            if (e.getRequest().getMethod().equals(Request.INVITE)) {
                Dialog dialog = provider.getNewDialog((ServerTransaction) f.activity);
                Response progress = dialog.createReliableProvisionalResponse(183);
                ((ToHeader) progress.getHeader(ToHeader.NAME)).setTag("ra");
                progress.setContent("v=0\r\n", provider.getHeaderFactory().createContentTypeHeader("application", "sdp"));
                dialog.sendReliableProvisionalResponse(progress);
            } else {
                e.getServerTransaction().sendResponse(provider.getMessageFactory().createResponse(200, e.getRequest()));
            }
            return true;
        });
        send(request("INVITE", uri("bob"), "p", null, 1, "Supported: 100rel\r\n"));
        ServerTransaction invite = (ServerTransaction) next("javax.sip.message.Request.INVITE").activity;
        String rseq = header(expect("SIP/2.0 183 "), "RSeq");
        Response ok = provider.getMessageFactory().createResponse(200, invite.getRequest());
        ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag("ra");
        try {
            invite.sendResponse(ok);
            fail("2xx sent before the SDP 183 was acknowledged");
        } catch (SipException expected) {
        }

        send(request("PRACK", uri("bob"), "p", "ra", 2, "RAck: " + (Long.parseLong(rseq) + 1) + " 1 INVITE\r\n"));
        assertEquals("2 PRACK", header(expect("SIP/2.0 481 "), "CSeq"));
        send(request("PRACK", uri("bob"), "p", "ra", 3, "RAck: " + rseq + " 1 INVITE\r\n"));
        next("javax.sip.Dialog.PRACK");
        assertEquals("3 PRACK", header(expect("SIP/2.0 200 "), "CSeq"));
        invite.sendResponse(ok);
        assertEquals("1 INVITE", header(expect("SIP/2.0 200 "), "CSeq"));
    }
}
