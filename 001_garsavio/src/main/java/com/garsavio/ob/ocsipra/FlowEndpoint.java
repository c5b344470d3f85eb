/*
 * Sends requests and responses over one connection for a fixed endpoint. When the current
 * connection is no longer open, it swaps in another connection found by flow id. Reliability and
 * security are taken from the endpoint, not the connection, and no connection is ever opened here.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.io.IOException;

import javax.slee.facilities.Tracer;

/**
 * SipTransport tied to one endpoint and one flow. It sends on the existing connection and rebinds
 * by flow id once that connection closes.
 */
public class FlowEndpoint implements SipTransport {

    private final SipTransportManager connectionManager;    
    /**
     * Not final because ensureConnection replaces it with the incoming connection found for the
     * same flow id.
     */
    private Connection connection;
    private final Endpoint endpoint;
    
    public FlowEndpoint(SipTransportManager connectionManager, Connection connection, Endpoint endpoint) {
        this.connectionManager = connectionManager;
        this.connection = connection;
        this.endpoint = endpoint;
    }
    
    public Connection createConnection(Endpoint endpoint, TransportOwner listener, Tracer tracer, long connectTimeout)
            throws IOException {
        // Connections are only reused or rebound by flow id, never created by this transport.
        throw new UnsupportedOperationException();
    }

    public void sendRequest(SipRequest request, Endpoint destinationEndpoint) throws IOException {
        ensureConnection();
        connection.sendMessage(request);
    }

    public Connection sendResponse(SipResponse response, Endpoint destinationEndpoint, Connection connection)
            throws IOException {
        ensureConnection();
        // The destination and connection arguments are not used. The message goes out on this
        // endpoint's own connection, which is returned so the caller sees the one actually used.
        this.connection.sendMessage(response);
        return this.connection;
    }

    public boolean isReliable() {
        return endpoint.isReliable();
    }

    public boolean isSecure() {
        return endpoint.isSecure();
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
    
    private void ensureConnection() throws IOException {
        if (connection.isOpen())
            return;
        
        // The lookup uses the closed connection's flow id. When nothing matches, an IOException
        // naming that id is thrown and the old connection stays in the field.
        Connection found = connectionManager.findIncomingConnection(connection.getFlowId());
        if (found == null) {
            throw new IOException("no persistent connection available for flow-id: " + connection.getFlowId());
        }
        connection = found;
    }

    
}
