/*
 * Wraps a transport Connection as a persistent outbound connection that also serves as a SLEE
 * activity handle, answering peer and service-state queries by asking the connection. Identity
 * rests on the int id alone, so hashCode and equals ignore the connection.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.PersistentOutboundConnection;

import javax.slee.resource.ActivityHandle;

class ConnectionActivity implements PersistentOutboundConnection, ActivityHandle {

    private final Connection connection;
    private final int id;

    ConnectionActivity(Connection connection, int id) {
        this.connection = connection;
        this.id = id;
    }

    public Endpoint getPeer() {
        return connection.getEndpoint();
    }

    public boolean isInService() {
        return connection.isOpen();
    }

    public boolean isTerminated() {
        return connection.isClosed();
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object object) {
        // Two activities with the same id compare equal even when they wrap different connections.
        return (object == this) ||
                ((object instanceof ConnectionActivity) && id == ((ConnectionActivity) object).id);
    }

    @Override
    public String toString() {
        return "ConnectionActivity[id=" + id +
                ",peer=" + connection.getEndpoint() + "]";
    }

    Connection getTransportConnection() {
        return connection;
    }
}
