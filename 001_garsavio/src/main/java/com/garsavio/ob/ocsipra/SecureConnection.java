package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.slee.facilities.Tracer;

/**
 * The outgoing side of a stream transport (TCP or TLS) from one local endpoint to one peer. The
 * connection is opened when the first message is sent; messages sent while it connects are queued,
 * and are dropped if it has not connected within the queue timeout. After a connection fails to
 * open, sends are refused until the reconnect timeout has passed, then the next send connects
 * again. Messages received on the connection are handed to the listener with this object as their
 * transport; STUN Binding requests are answered.
 */
public abstract class SecureConnection implements SipTransport, TransportOwner {

    private final SipStackServices transport;
    private final SipMessageListener messageListener;
    private final Endpoint localEndpoint;
    private final Endpoint remoteEndpoint;
    protected final long queueTimeout;
    private final long reconnectTimeout;
    private final long idleTimeout;
    /** The largest message accepted from the peer, in bytes. */
    protected final int maxDepth;
    private final Tracer tracer;
    private final AtomicInteger connectionIds = new AtomicInteger(0);

    private Connection connection;
    private boolean connected;
    private long failedAt;
    private boolean failed;
    private boolean shutdown;
    private final List<SipMessage> queue = new ArrayList<SipMessage>();
    private ScheduledFuture queueTimer;

    protected SecureConnection(SipStackServices transport, SipMessageListener messageListener, Endpoint localEndpoint,
            Endpoint remoteEndpoint, long queueTimeout, long reconnectTimeout, long idleTimeout, int maxDepth) {
        this.transport = transport;
        this.messageListener = messageListener;
        this.localEndpoint = localEndpoint;
        this.remoteEndpoint = remoteEndpoint;
        this.queueTimeout = queueTimeout;
        this.reconnectTimeout = reconnectTimeout;
        this.idleTimeout = idleTimeout;
        this.maxDepth = maxDepth;
        this.tracer = TracerFactory.createTracer(transport.getTimer().getTracer("transport.outgoing"),
                localEndpoint, remoteEndpoint);
    }

    /**
     * Creates (but does not start) a connection to the remote endpoint.
     *
     * @param id a number that tells this object's connections apart
     * @param timeout the idle timeout of the connection, in milliseconds
     */
    protected abstract Connection createConnection(int id, Endpoint remoteEndpoint, TransportOwner owner,
            Tracer tracer, long timeout) throws IOException;

    protected SipStackServices getTransport() {
        return transport;
    }

    /**
     * @return the current connection, connected or connecting, or null
     */
    public synchronized Connection getConnection() {
        return connection;
    }

    @Override
    public Connection createConnection(Endpoint remoteEndpoint, TransportOwner owner, Tracer tracer, long timeout)
            throws IOException {
        return createConnection(connectionIds.getAndIncrement(), remoteEndpoint, owner, tracer, timeout);
    }

    @Override
    public void sendRequest(SipRequest request, Endpoint remoteEndpoint) throws IOException {
        send(request);
    }

    /**
     * The connection argument is ignored: the response goes on this object's own connection.
     */
    @Override
    public Connection sendResponse(SipResponse response, Endpoint remoteEndpoint, Connection connection)
            throws IOException {
        return send(response);
    }

    @Override
    public boolean isReliable() {
        return true;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public Endpoint getEndpoint() {
        return localEndpoint;
    }

    /**
     * Closes the connection and refuses later sends.
     */
    public void shutdown() {
        Connection closing;
        synchronized (this) {
            shutdown = true;
            closing = connection;
            dropQueue("shut down");
        }
        if (closing != null) {
            closing.close();
        }
    }

    private synchronized Connection send(SipMessage message) throws IOException {
        if (shutdown) {
            throw new IOException("connection to " + remoteEndpoint + " shut down");
        }
        if (connected) {
            connection.sendMessage(message);
            return connection;
        }
        if (connection == null) {
            long wait = failedAt + reconnectTimeout - System.currentTimeMillis();
            if (failed && wait > 0) {
                throw new IOException("connection to " + remoteEndpoint + " failed, next attempt in " + wait + " ms");
            }
            connection = createConnection(connectionIds.getAndIncrement(), remoteEndpoint, this, tracer, idleTimeout);
            final Connection connecting = connection;
            queueTimer = transport.getScheduler().schedule(new Runnable() {
                public void run() {
                    queueTimedOut(connecting);
                }
            }, queueTimeout, TimeUnit.MILLISECONDS);
            queue.add(message);
            if (tracer.isFineEnabled()) {
                tracer.fine("connecting to " + remoteEndpoint);
            }
            // A connection that connects at once reports it on this thread, which holds the lock.
            connecting.start();
            return connecting;
        }
        queue.add(message);
        return connection;
    }

    private void queueTimedOut(Connection connecting) {
        synchronized (this) {
            if (connecting != connection || connected) {
                return;
            }
            queueTimer = null;
            dropQueue("not connected after " + queueTimeout + " ms");
        }
        connecting.close();
    }

    private void dropQueue(String reason) {
        assert Thread.holdsLock(this);
        if (queueTimer != null) {
            queueTimer.cancel(false);
            queueTimer = null;
        }
        if (!queue.isEmpty() && tracer.isFineEnabled()) {
            tracer.fine("dropping " + queue.size() + " queued message(s) for " + remoteEndpoint + ": " + reason);
        }
        queue.clear();
    }

    @Override
    public synchronized void connectionEstablished(Connection established) {
        if (established != connection) {
            return;
        }
        connected = true;
        failed = false;
        if (queueTimer != null) {
            queueTimer.cancel(false);
            queueTimer = null;
        }
        transport.getTransportStats().incrementConnectionsOut(1);
        for (SipMessage message : queue) {
            try {
                established.sendMessage(message);
            } catch (IOException e) {
                tracer.fine("failed to send queued message", e);
            }
        }
        queue.clear();
    }

    @Override
    public synchronized void connectionClosed(Connection closed) {
        if (closed != connection) {
            return;
        }
        connection = null;
        if (connected) {
            connected = false;
            transport.getTransportStats().incrementConnectionsOut(-1);
        } else {
            failed = true;
            failedAt = System.currentTimeMillis();
            dropQueue("connection failed");
        }
    }

    /**
     * An idle outgoing connection is closed; the next send opens a new one.
     */
    @Override
    public void connectionIdle(Connection idle) {
        idle.close();
    }

    @Override
    public void messageReceived(Connection connection, SipMessage message) {
        if (message instanceof SipRequest) {
            messageListener.incomingSipRequest((SipRequest) message, this, connection.getEndpoint(), connection);
        } else {
            messageListener.incomingSipResponse((SipResponse) message, this, connection.getEndpoint(), connection);
        }
    }

    @Override
    public void stunMessageReceived(Connection connection, StunMessage message) {
        if (message instanceof StunBindRequest) {
            try {
                connection.sendStun(new StunBindResponse(message.getTransactionId(),
                        connection.getEndpoint().getSocketAddress()));
            } catch (IOException e) {
                tracer.finest("failed to send STUN bind response", e);
            }
        } else if (tracer.isFinestEnabled()) {
            tracer.finest("unexpected STUN message, dropping: " + message);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + localEndpoint + "->" + remoteEndpoint + "]";
    }
}
