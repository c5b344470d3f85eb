package com.garsavio.javax.sip;

/**
 * Fired on a persistent outbound connection when it is registered and in service.
 */
public interface ConnectionUpEvent {

    PersistentOutboundConnection getConnection();
}
