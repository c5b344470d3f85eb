package com.garsavio.ob.ocsipra;

/**
 * The owner of a transport connection: the connection reports its life cycle and what it receives
 * here. Callbacks are made without the connection's lock held.
 */
public interface TransportOwner {

    void connectionEstablished(Connection connection);

    void connectionClosed(Connection connection);

    /**
     * Nothing was sent or received for the connection's idle timeout.
     */
    void connectionIdle(Connection connection);

    void messageReceived(Connection connection, SipMessage message);

    void stunMessageReceived(Connection connection, StunMessage message);
}
