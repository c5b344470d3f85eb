package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.slee.OCSleeSipProvider;

import org.junit.After;

import standin.SleeHost;

/**
 * The SIP RA (FTSipResourceAdaptor) in one stand-in host on a free loopback port, with host
 * handlers playing the SBBs, and the requests the peer sends it.
 */
public abstract class LoopbackResourceAdaptorTest extends LoopbackPeerTest {

    protected final int port = freePort();
    protected SleeHost host;
    protected OCSleeSipProvider provider;
    private int branches;

    @After
    public void stopHost() {
        if (host != null) host.stop();
    }

    protected void start(String... overrides) throws Exception {
        String[] all = new String[overrides.length + 2];
        all[0] = "Port=" + port;
        all[1] = "SecurePort=" + freePort();
        System.arraycopy(overrides, 0, all, 2, overrides.length);
        host = SleeHost.start(DESCRIPTOR, all);
        provider = (OCSleeSipProvider) host.getResourceAdaptorInterface();
    }

    /** Plays an SBB that records each event and, through the action, takes it or not. */
    protected interface Action {
        boolean take(Fired f) throws Exception;
    }

    protected void handle(Action action) {
        host.addHandler((type, event, activity) -> {
            Fired f = new Fired(type.getEventType().getName(), event, activity);
            fired.add(f);
            return action.take(f);
        });
    }

    // ---- the peer ----

    protected String uri(String user) {
        return "sip:" + user + "@" + HOST + ":" + port;
    }

    /** A request from the peer; the branch and Call-ID are new unless given in extra as Via/Call-ID. */
    protected String request(String method, String requestUri, String callId, String toTag, int cseq, String extra) {
        return method + " " + requestUri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + HOST + ":" + peer.getLocalPort() + ";branch=z9hG4bK" + callId + "." + (++branches) + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:peer@" + HOST + ":" + peer.getLocalPort() + ">;tag=peer\r\n"
                + "To: <" + requestUri + ">" + (toTag == null ? "" : ";tag=" + toTag) + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:peer@" + HOST + ":" + peer.getLocalPort() + ">\r\n"
                + extra
                + "Content-Length: 0\r\n\r\n";
    }

    protected void send(String message) throws Exception {
        send(port, message);
    }
}
