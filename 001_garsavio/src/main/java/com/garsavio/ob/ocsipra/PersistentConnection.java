package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.slee.facilities.Tracer;

/**
 * The persistent outbound connections (RFC 5626 flows) to one peer, over a stream transport. A
 * REGISTER that sets up a flow goes to the RegistrationConnection for its reg-id, which is created
 * and started on demand; other requests go on an open flow if there is one, else on the transport.
 * The flows report up and down to the event listener.
 */
class PersistentConnection implements SipTransport {

    /** RFC 5626 section 4.5: the base of the reconnect backoff, in seconds (all flows failed). */
    private static final int RECONNECT_BASE_SECONDS = 30;

    /** RFC 5626 section 4.5: the most the reconnect backoff grows to, in seconds. */
    private static final int RECONNECT_MAX_SECONDS = 1800;

    private final SipTransport transport;
    private final SipMessageListener messageListener;
    private final SipStackImpl stack;
    private final Endpoint remoteEndpoint;
    private final ConnectionEventListener eventListener;
    private final int idleTimeout;
    private final int connectTimeout;
    private final int registrationTimeout;
    private final int heartbeatTimeout;
    private final Tracer tracer;
    private final Map<Integer, RegistrationConnection> flows = new ConcurrentHashMap<Integer, RegistrationConnection>();
    private final Map<RegistrationConnection, SipRequest> lastRequests =
            new ConcurrentHashMap<RegistrationConnection, SipRequest>();

    PersistentConnection(SipTransport transport, SipMessageListener messageListener, SipStackImpl stack,
            Endpoint remoteEndpoint, ConnectionEventListener eventListener, int idleTimeout, int connectTimeout,
            int registrationTimeout, int heartbeatTimeout) {
        this.transport = transport;
        this.messageListener = messageListener;
        this.stack = stack;
        this.remoteEndpoint = remoteEndpoint;
        this.eventListener = eventListener;
        this.idleTimeout = idleTimeout;
        this.connectTimeout = connectTimeout;
        this.registrationTimeout = registrationTimeout;
        this.heartbeatTimeout = heartbeatTimeout;
        this.tracer = TracerFactory.createTracer(stack.getTracer("transport.persistent"), transport.getEndpoint(),
                remoteEndpoint);
    }

    /**
     * @return true if the request sets up a flow that this connection already has
     */
    boolean isPersistentRegister(SipRequest request) {
        return PersistentConnectionCheck.isPersistent(request)
                && flows.containsKey(PersistentConnectionCheck.getConnectionIndex(request));
    }

    /**
     * A request handed to its flow once is not handed over again: the transport manager sends the
     * REGISTER of a new flow as it creates the flow, and its client transaction then sends the
     * same request.
     */
    @Override
    public void sendRequest(SipRequest request, Endpoint remoteEndpoint) throws IOException {
        RegistrationConnection flow = null;
        boolean created = false;
        if (PersistentConnectionCheck.isPersistent(request)) {
            int index = PersistentConnectionCheck.getConnectionIndex(request);
            synchronized (this) {
                flow = flows.get(index);
                if (flow == null) {
                    flow = new RegistrationConnection(index, tracer, this, transport, messageListener,
                            stack.getScheduler(), this.remoteEndpoint);
                    flows.put(index, flow);
                    created = true;
                }
            }
            if (created) {
                flow.start();
            }
        } else {
            for (RegistrationConnection open : flows.values()) {
                if (open.isOpen()) {
                    flow = open;
                    break;
                }
            }
            if (flow == null) {
                transport.sendRequest(request, remoteEndpoint);
                return;
            }
        }
        if (lastRequests.put(flow, request) != request) {
            flow.sendMessage(request);
        }
    }

    /**
     * A response to a request that came in on one of the flows goes back on that flow.
     */
    @Override
    public Connection sendResponse(SipResponse response, Endpoint remoteEndpoint, Connection connection)
            throws IOException {
        if (connection instanceof RegistrationConnection && flows.containsValue(connection)) {
            connection.sendMessage(response);
            return connection;
        }
        return transport.sendResponse(response, remoteEndpoint, connection);
    }

    @Override
    public Connection createConnection(Endpoint remoteEndpoint, TransportOwner owner, Tracer tracer, long timeout)
            throws IOException {
        return transport.createConnection(remoteEndpoint, owner, tracer, timeout);
    }

    @Override
    public boolean isReliable() {
        return transport.isReliable();
    }

    @Override
    public boolean isSecure() {
        return transport.isSecure();
    }

    @Override
    public Endpoint getEndpoint() {
        return transport.getEndpoint();
    }

    /**
     * Closes every flow; each unregisters and reports itself down for good.
     */
    void stop() {
        for (RegistrationConnection flow : new ArrayList<RegistrationConnection>(flows.values())) {
            flow.close();
        }
    }

    // What the flows ask for: the timeouts the transport manager read, under the flows' names.

    /** The idle timeout of a flow's transport connection, in milliseconds. */
    long getSendRetries() {
        return idleTimeout;
    }

    /** How long a flow may take to connect, in milliseconds. */
    long getQueueLimit() {
        return connectTimeout;
    }

    /** How long a flow waits for the answer to its REGISTER, in milliseconds. */
    long getIdleTimeout() {
        return registrationTimeout;
    }

    /** How long a flow waits for the answer to a STUN keep-alive, in milliseconds. */
    long getKeepAliveInterval() {
        return heartbeatTimeout;
    }

    /** The base of the reconnect backoff, in seconds. */
    long getReconnectDelay() {
        return RECONNECT_BASE_SECONDS;
    }

    /** The most the reconnect backoff grows to, in seconds. */
    long getMaxReconnectTime() {
        return RECONNECT_MAX_SECONDS;
    }

    void connectionUp(RegistrationConnection flow) {
        eventListener.processConnectionUp(flow);
    }

    void connectionDown(RegistrationConnection flow, boolean permanent) {
        eventListener.processConnectionDown(flow, permanent);
    }

    void connectionRemoved(RegistrationConnection flow) {
        flows.remove(flow.getIndex(), flow);
        lastRequests.remove(flow);
    }

    @Override
    public String toString() {
        return "PersistentConnection[" + getEndpoint() + "->" + remoteEndpoint + ", flows=" + flows.keySet() + "]";
    }
}
