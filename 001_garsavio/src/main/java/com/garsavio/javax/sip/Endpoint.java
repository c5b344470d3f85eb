package com.garsavio.javax.sip;

import java.net.InetSocketAddress;

import javax.sip.ListeningPoint;

/**
 * A transport address (IP address, port and transport) that the SIP stack listens on or sends to.
 */
public interface Endpoint extends ListeningPoint {

    InetSocketAddress getSocketAddress();

    /**
     * @return the numeric IP address text
     */
    String getHost();

    boolean isIPv6Address();

    boolean isAnyLocalAddress();

    /**
     * @return true for a transport that delivers in order and retransmits itself (TCP, TLS)
     */
    boolean isReliable();

    boolean isSecure();
}
