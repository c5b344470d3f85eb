package com.garsavio.javax.sip;

import java.io.IOException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A JAIN SIP server transaction with the stack's extensions: a per-transaction retransmission
 * filter, stateless operation, the local endpoint the request came in on, and the TLS peer's
 * certificates.
 */
public interface ServerTransaction extends javax.sip.ServerTransaction {

    void setRetransmissionFilter(boolean enabled);

    boolean isRetransmissionFilterEnabled();

    /**
     * A stateless transaction does not answer retransmitted requests itself.
     */
    void setStateful(boolean stateful);

    boolean isStateful();

    Endpoint getLocalEndpoint();

    /**
     * @throws UnsupportedOperationException on UDP or TCP
     */
    Certificate[] getPeerCertificates() throws IOException, SSLPeerUnverifiedException, UnsupportedOperationException;
}
