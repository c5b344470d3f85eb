package com.garsavio.javax.sip;

/**
 * Fired on a persistent outbound connection when it goes out of service.
 */
public interface ConnectionDownEvent {

    PersistentOutboundConnection getConnection();

    /**
     * @return true if the connection will not be re-established; its activity then ends
     */
    boolean isPermanent();
}
