package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.io.IOException;

import javax.slee.facilities.Tracer;

/**
 * A SIP transport from one local endpoint: what requests and responses are sent through, and what
 * received messages name as the transport they came in on.
 */
public interface SipTransport {

    /**
     * Opens a new connection to the remote endpoint, owned by the given owner; the caller starts
     * it.
     *
     * @param timeout the idle timeout of the new connection, in milliseconds
     */
    Connection createConnection(Endpoint remoteEndpoint, TransportOwner owner, Tracer tracer, long timeout)
            throws IOException;

    void sendRequest(SipRequest request, Endpoint remoteEndpoint) throws IOException;

    /**
     * Sends on the given connection if it can, else to the remote endpoint.
     *
     * @return the connection the response went on, or null for a datagram
     */
    Connection sendResponse(SipResponse response, Endpoint remoteEndpoint, Connection connection)
            throws IOException;

    boolean isReliable();

    boolean isSecure();

    /**
     * @return the local endpoint
     */
    Endpoint getEndpoint();
}
