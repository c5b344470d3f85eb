package com.garsavio.ob.ocsipra;

/**
 * Told when a persistent outbound connection comes into service and when it goes out of it.
 */
public interface ConnectionEventListener {

    void processConnectionUp(Connection connection);

    /**
     * @param permanent true if the connection will not be re-established
     */
    void processConnectionDown(Connection connection, boolean permanent);
}
