package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.garsavio.javax.sip.slee.OCSleeSipProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sip.DialogState;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.Header;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.UnrecognizedActivityHandleException;

import net.java.slee.resource.sip.DialogActivity;
import net.java.slee.resource.sip.DialogForkedEvent;
import net.java.slee.resource.sip.SleeSipProvider;

import org.junit.After;
import org.junit.Test;

import standin.SleeHost;

/**
 * Replicated dialogs and fail-over: two FTSipResourceAdaptors in stand-in hosts of one JVM, on
 * their own loopback ports, share the replicated storage; a datagram socket is the SIP peer and a
 * handler on each host plays the SBB (it accepts an INVITE with a dialog and a 200 that carries
 * its Record-Route, takes the ACK, leaves a re-INVITE unanswered and answers a BYE with 200).
 */
public class ReplicatedDialogTest extends LoopbackPeerTest {
    private final List<SleeHost> hosts = new ArrayList<SleeHost>();
    /**
     * Unique per test instance, so one test's Call-IDs and branches never match a transaction or
     * dialog left over from another.
     */
    private final String callId = "ft" + System.nanoTime();
    /**
     * Null until dialogOnFirst reads the RA's tag from the 200. The INVITE therefore goes out
     * without a To tag, and every later request carries one.
     */
    private String toTag;
    private SleeHost first;
    private SleeHost second;

    @After
    public void stop() {
        for (SleeHost host : hosts) host.stop();
    }

    /** A host with the RA on a free port, node id and replication as given, and the SBB handler. */
    private SleeHost start(int node, boolean replicated) throws Exception {
        SleeHost host = SleeHost.start(DESCRIPTOR, "Port=" + freePort(), "SecurePort=" + freePort(),
                "ReplicatedDialogSupport=" + replicated, "slee-vendor:com.garsavio.rhino_node_id=" + node);
        hosts.add(host);
        OCSleeSipProvider provider = (OCSleeSipProvider) host.getResourceAdaptorInterface();
        // Every event is recorded in fired. Only an INVITE whose activity is a server transaction,
        // and any BYE, get a 200; an INVITE on any other activity stays unanswered.
        host.addHandler((type, event, activity) -> {
            String name = type.getEventType().getName();
            fired.add(new Fired(name, event, activity));
            if (event instanceof RequestEvent && (name.endsWith(".INVITE") && activity instanceof ServerTransaction || name.endsWith(".BYE"))) {
                Request request = ((RequestEvent) event).getRequest();
                Response ok = provider.getMessageFactory().createResponse(200, request);
                if (activity instanceof ServerTransaction) {
                    // For the initial INVITE, the dialog is created before the 200 is sent. The
                    // 200 gets a new To tag and the request's Record-Route headers in their
                    // original order.
                    provider.getNewDialog((ServerTransaction) activity);
                    ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(provider.getNewTag());
                    for (Iterator<?> routes = request.getHeaders(RecordRouteHeader.NAME); routes.hasNext();) ok.addHeader((Header) routes.next());
                }
                ((RequestEvent) event).getServerTransaction().sendResponse(ok);
            }
            return true;
        });
        return host;
    }

    private static int port(SleeHost host) {
        // A host's RA is reached at the port of its first listening point.
        return ((SleeSipProvider) host.getResourceAdaptorInterface()).getListeningPoints()[0].getPort();
    }

    /**
     * Starts the two hosts, with replicated dialogs or without, and sets up a dialog through the
     * first (INVITE, 200, ACK); returns the dialog's handle.
     */
    private ActivityHandle dialogOnFirst(boolean replicated) throws Exception {
        first = start(1, replicated);
        second = start(2, replicated);
        send(first, request("INVITE", first, 1));
        next("javax.sip.message.Request.INVITE");
        // The RA's tag is whatever follows ";tag=" in the 200's To; for example,
        // "<sip:bob@…>;tag=abc" gives "abc".
        toTag = header(expect("SIP/2.0 200 "), "To").replaceFirst(".*;tag=", "");
        send(first, request("ACK", first, 1));
        // The handle comes from the activity of the ACK's Dialog event, the dialog the tests then
        // look up on either host.
        return first.getAdaptor().getActivityHandle(next("javax.sip.Dialog.ACK").activity);
    }

    /** The first node fails: its host stops and the second takes over its activities. */
    private void failOver() {
        first.stop();
        second.failOver(first);
    }

    // ---- the peer ----

    /** A request of the peer's dialog (with the RA's To tag once the dialog has one) to the host. */
    private String request(String method, SleeHost host, int cseq) {
        String uri = "sip:bob@" + HOST + ":" + port(host);
        return method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + HOST + ":" + peer.getLocalPort() + ";branch=z9hG4bK" + callId + "." + cseq + method + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: \"Peer\" <sip:peer@" + HOST + ":" + peer.getLocalPort() + ">;tag=peer\r\n"
                + "To: <" + uri + ">" + (toTag == null ? "" : ";tag=" + toTag) + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:peer@" + HOST + ":" + peer.getLocalPort() + ">\r\n"
                + (method.equals(Request.INVITE) ? "Record-Route: <sip:p1@" + HOST + ";lr>, <sip:p2@" + HOST + ";lr>\r\n" : "")
                + "Content-Length: 0\r\n\r\n";
    }

    private void send(SleeHost host, String message) throws Exception {
        send(port(host), message);
    }

    private static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms and fails once 5 s have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(what);
            Thread.sleep(20);
        }
    }

    /** Whether the host still holds the activity. */
    private static boolean holds(SleeHost host, ActivityHandle handle) {
        try {
            // Suspending serves as a probe: the host throws UnrecognizedActivityHandleException
            // for a handle it doesn't hold, and suspends any activity it does hold.
            host.suspendActivity(handle);
            return true;
        } catch (UnrecognizedActivityHandleException e) {
            return false;
        }
    }

    // ---- the jobs ----

    @Test
    public void confirmedDialogIsInTheSharedStorageUntilItEnds() throws Exception {
        ActivityHandle handle = dialogOnFirst(true);
        // the second RA finds the first one's dialog, parties and route set through the storage alone
        DialogActivity stored = (DialogActivity) second.getAdaptor().getActivity(handle);
        assertNotNull(stored);
        assertEquals(DialogState.CONFIRMED, stored.getState());
        assertEquals("Peer", stored.getRemoteParty().getDisplayName());
        Iterator<?> routes = stored.getRouteSet();
        assertEquals("sip:p1@" + HOST + ";lr", ((RouteHeader) routes.next()).getAddress().getURI().toString());
        assertEquals("sip:p2@" + HOST + ";lr", ((RouteHeader) routes.next()).getAddress().getURI().toString());
        // The BYE goes to the first host, which still owns the dialog. Once the dialog ends, the
        // second host must no longer find it in storage.
        send(first, request("BYE", first, 2));
        next("javax.sip.Dialog.BYE");
        assertEquals("2 BYE", header(expect("SIP/2.0 200 "), "CSeq"));
        await("the ended dialog stays stored", () -> second.getAdaptor().getActivity(handle) == null);
    }

    @Test
    public void dialogOfAForkedFinalResponseIsStoredToo() throws Exception {
        first = start(1, true);
        second = start(2, true);
        OCSleeSipProvider provider = (OCSleeSipProvider) first.getResourceAdaptorInterface();
        // Here the first RA is the UAC: it creates a dialog from its own address to the peer and
        // sends the INVITE, which the peer receives as text.
        DialogActivity dialog = provider.getNewDialog(provider.getAddressFactory().createAddress("sip:ra@" + HOST),
                provider.getAddressFactory().createAddress("sip:peer@" + HOST + ":" + peer.getLocalPort()));
        dialog.sendRequest(dialog.createRequest(Request.INVITE));
        String invite = expect("INVITE ");
        // The responses reuse the INVITE's headers without its request line. The Contact is
        // changed to the peer so that the dialog's remote target is the peer.
        String headers = invite.substring(invite.indexOf("\r\n") + 2)
                .replaceFirst("Contact: [^\r]*", "Contact: <sip:peer@" + HOST + ":" + peer.getLocalPort() + ">");
        // A 180 with To tag x, then a 200 with tag y, look like two branches of a fork. The 200
        // therefore makes a second dialog, announced by a FORKED event.
        send(first, "SIP/2.0 180 Ringing\r\n" + headers.replaceFirst("To: ([^\r]*)", "To: $1;tag=x"));
        send(first, "SIP/2.0 200 OK\r\n" + headers.replaceFirst("To: ([^\r]*)", "To: $1;tag=y"));
        DialogActivity fork = ((DialogForkedEvent) next("javax.sip.Dialog.FORKED").event).getNewDialog();
        // The forked dialog's handle on the first host must already resolve on the second host
        // through storage, with the 200's tag and confirmed.
        DialogActivity stored = (DialogActivity) second.getAdaptor().getActivity(first.getAdaptor().getActivityHandle(fork));
        assertEquals("y", stored.getRemoteTag());
        assertEquals(DialogState.CONFIRMED, stored.getState());
    }

    @Test
    public void survivorAdoptsTheDialogOfAStoppedNodeAndAnswersItsBye() throws Exception {
        ActivityHandle handle = dialogOnFirst(true);
        failOver();
        // After failOver the BYE goes to the second host's port, and its BYE event must belong to
        // the handle the first host gave the dialog.
        send(second, request("BYE", second, 2));
        Fired bye = next("javax.sip.Dialog.BYE");
        assertEquals(handle, second.getAdaptor().getActivityHandle(bye.activity));
        assertEquals("2 BYE", header(expect("SIP/2.0 200 "), "CSeq"));
    }

    @Test
    public void dialogCaughtInAReInviteIsEndedOnAdoption() throws Exception {
        ActivityHandle handle = dialogOnFirst(true);
        // A re-INVITE in the dialog with CSeq 2, which the handler leaves unanswered, so the
        // dialog is mid-transaction when the first host stops.
        send(first, request("INVITE", first, 2));
        next("javax.sip.Dialog.INVITE");
        // Until the fail-over the dialog is still in the shared storage.
        assertNotNull(second.getAdaptor().getActivity(handle));
        failOver();
        // ended, its end processed and its state removed
        await("the dialog is not ended", () -> second.getAdaptor().getActivity(handle) == null);
    }

    @Test
    public void withoutReplicationAdoptionEndsTheHandedOverActivities() throws Exception {
        ActivityHandle handle = dialogOnFirst(false);
        failOver();
        // Without replication nothing is stored, so the handed-over dialog can only be ended;
        // holds is polled until the second host no longer knows the handle.
        await("the handed-over dialog is not ended", () -> !holds(second, handle));
    }
}
