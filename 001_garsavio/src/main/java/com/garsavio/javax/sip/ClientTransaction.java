package com.garsavio.javax.sip;

import java.io.IOException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A JAIN SIP client transaction with the stack's extensions: a per-transaction retransmission
 * filter, the local endpoint it is sent from, the TLS peer's certificates, and the persistent
 * outbound connection (RFC 5626 flow) its final response came in on.
 */
public interface ClientTransaction extends javax.sip.ClientTransaction {

    void setRetransmissionFilter(boolean enabled);

    boolean isRetransmissionFilterEnabled();

    Endpoint getLocalEndpoint();

    /**
     * @throws UnsupportedOperationException on UDP or TCP
     */
    Certificate[] getPeerCertificates() throws IOException, SSLPeerUnverifiedException, UnsupportedOperationException;

    PersistentOutboundConnection getPersistentOutboundConnection();
}
