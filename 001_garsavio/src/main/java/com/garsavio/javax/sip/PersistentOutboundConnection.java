package com.garsavio.javax.sip;

/**
 * A persistent outbound connection (RFC 5626 flow) to a peer, as an SBB sees it: the activity on
 * which connection up and down events are fired.
 */
public interface PersistentOutboundConnection {

    Endpoint getPeer();

    /**
     * @return true while the flow is registered and usable
     */
    boolean isInService();

    /**
     * @return true once the flow has been closed for good
     */
    boolean isTerminated();
}
