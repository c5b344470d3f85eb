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
     * Sends a SIP message over this connection, alongside sendRequest for STUN messages. An
     * IOException reports a failed send. The endpoint stays the one returned by getEndpoint.
     */
    void send(SipMessage message) throws IOException;

    /**
     * Sends a Stun request over the connection.
     *
     * @param message The message to send
     * @throws IOException on error
     */
    void sendRequest(StunMessage message) throws IOException;

    /**
     * Stops the connection.
     */
    void stop();

    /**
     * @return true if this connection has been started
     */
    boolean isStarted();

    /**
     * @return true if this connection has been closed
     */
    boolean isClosed();

    /**
     * @return true if this connection is listening
     */
    boolean isListening();

    /**
     * @return true if this connection is secure
     */
    boolean isSecure();

    /**
     * Activate the processor
     *
     * @param active set to true to activate, false to deactivate
     */
    void setActive(boolean active);

    /**
     * Get the name of this connection.
     *
     * @return the name of this connection
     */
    String getName();

    /**
     * Set the name of this connection.
     *
     * @param name the name of the connection
     */
    void setName(String name);

    /**
     * Returns the endpoint of this connection.
     *
     * @return the endpoint
     */
    Endpoint getEndpoint();

    /**
     * Blocks until the given {@linkplain Future} completes.
     * @param future The asynchronous result to wait for.
     */
    public void await(Future future);

    /**
     * Closes the connection.
     */
    void close();
}
