package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.io.IOException;
import java.util.concurrent.Future;

/**
 * A connection tied to a single {@link Endpoint}.
 */
public interface Connection {

    /**
     * Starts the connection.
     */
    void start();

    /**
     * Sends a SIP message over this connection, alongside sendStun for STUN messages. An
     * IOException reports a failed send. The endpoint stays the one returned by getEndpoint.
     */
    void sendMessage(SipMessage message) throws IOException;

    /**
     * Sends a Stun request over the connection.
     *
     * @param message The message to send
     * @throws IOException on error
     */
    void sendStun(StunMessage message) throws IOException;

    /**
     * Resumes reading, once the work that suspendReads waited for is done.
     */
    void resumeReads();

    /**
     * @return true if this connection is open for sending
     */
    boolean isOpen();

    /**
     * @return true if this connection has been closed
     */
    boolean isClosed();

    /**
     * @return true if the peer opened this connection
     */
    boolean isIncoming();

    /**
     * @return true if this connection carries an RFC 5626 flow
     */
    boolean isFlowBased();

    /**
     * Marks the connection as carrying an RFC 5626 flow.
     *
     * @param active set to true to activate, false to deactivate
     */
    void setFlowBased(boolean active);

    /**
     * Get the flow id of this connection.
     *
     * @return the flow id of this connection
     */
    String getFlowId();

    /**
     * Set the flow id of this connection.
     *
     * @param name the flow id of the connection
     */
    void setFlowId(String name);

    /**
     * Returns the endpoint of this connection.
     *
     * @return the endpoint
     */
    Endpoint getEndpoint();

    /**
     * Stops reading until the given {@linkplain Future} completes or resumeReads is called.
     * @param future The asynchronous result to wait for.
     */
    public void suspendReads(Future future);

    /**
     * Closes the connection.
     */
    void close();
}
