package com.garsavio.soapra;

import com.garsavio.slee.resources.http.HttpRequest;
import com.garsavio.slee.resources.http.transport.HttpResponseImpl;
import com.garsavio.slee.resources.http.transport.stats.ClientStats;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.slee.facilities.Tracer;

/**
 * Implementation of a connection manager that creates new outgoing connections to a predetermined
 * HTTP server.
 */
class OutgoingConnectionManager implements OutgoingConnectionFactory {

    /**
     * Create a new connection manager in the initial state (with no open connections or pending requests).
     * @param config SOAP connection configuration parameters
     * @param dispatcher SelectorThread with which the connections will be registered
     * @param responseSink where responses are sent
     * @param serverAddress IP address and port to connect to
     * @param timer timer that will be used for scheduling tasks
     * @param requestLimit value passed to each RequestId created by this manager
     */
    OutgoingConnectionManager(ConnectionContext config, TracerFactory tracerFactory, String name, SelectorThread dispatcher,
                              HttpListener responseSink, InetSocketAddress serverAddress, Timer timer, int requestLimit) {
        // Fields are assigned before the tracer is created, and the tracer name is
        // "http.outgoingmanager." followed by the manager name.
        this.config = config;
        this.stats = config.getClientStats(name);
        this.dispatcher = dispatcher;
        this.responseSink = responseSink;
        this.serverAddress = serverAddress;
        this.timer = timer;
        this.requestLimit = requestLimit;
        this.tracerFactory = tracerFactory;
        this.name = name;
        tracer = tracerFactory.createTracer("http.outgoingmanager." + name);
    }

    /**
     * Open a non-blocking connection to the given address.
     */
    public AbstractSocketConnection create(InetSocketAddress target) throws IOException {
        final SocketChannel ch = SocketChannel.open();
        boolean ok = false;
        try {
            ch.configureBlocking(false);
            PrivilegedSocketOps.connect(ch, target);
            ok = true;
        } finally {
            if (!ok)
                ch.close();
        }

        // The connection takes the current nextConnectionId, so checkReconnect must advance it to
        // a free, non-zero value before calling here. That same value becomes the connection's key
        // in connections.
        return new HttpClientConnection(config, stats, tracerFactory, name, dispatcher, this,
                nextConnectionId, ch, timer);
    }

    /**
     * Ask this connection manager for a new RequestId for a new request. This
     * RequestId can later be passed in to sendRequest().
     * @return a RequestId someone can use for a new request.
     */
    RequestId createRequestId() {
        synchronized (lock) {
            // Guarded by lock rather than this, so id allocation never waits on the
            // connection-selection monitor. The pre-increment makes the first id 1.
            return new RequestId(false, requestLimit, ++nextRequestId);
        }
    }

    /**
     * Send a request to the server via a connection.
     *
     * This is called when someone wants to send a new request and also when a
     * connection resubmits requests it could not complete. If no connection has
     * capacity the request is queued.
     *
     * @param requestId the RequestId that is going to be used for this request.
     * @param request the request that is to be sent
     */
    void sendRequest(RequestId requestId, HttpRequest request) {
        if (tracer.isFinestEnabled())
            tracer.finest("sendRequest(" + requestId + ", " + request + ")");

        // This is counted once per call, including resubmissions from a connection that saw
        // Connection: close.
        stats.incrementRequestsSent(1);

        // Find the connection with the fewest pending requests.
        ConnectionSlot bestConnection = null;

        // Compute timeout
        final long maxQueueTime = config.getReadTimeout();
        // The slot is chosen and its inFlight reserved under this monitor, but sendRequest runs
        // after the monitor is released. The slot can close in between, and the failure path below
        // handles that.
        synchronized (this) {
            // Least-loaded choice: a slot qualifies only while inFlight < capacity, and on a tie
            // the slot iterated first wins. A slot still at capacity 0 is never chosen.
            for (Object o : connections.values()) {
                final ConnectionSlot cs = (ConnectionSlot) o;
                // This connection can take the request if there's capacity left.
                if (cs.inFlight < cs.capacity) {
                    if (bestConnection == null || cs.inFlight < bestConnection.inFlight) {
                        bestConnection = cs;
                    }
                }
            }

            // Is there capacity on an open connection?
            if (bestConnection == null) {
                // No, queue the message.
                if (tracer.isFinestEnabled()) {
                    tracer.finest("sendRequest(): no suitable connections, queueing it");
                }

                stats.incrementRequestsQueued(1);
                // The deadline is wall-clock time in ms: now plus the read timeout. E.g. a 5000 ms
                // timeout at t=1000 gives 6000.
                queue.add(new QueuedRequest(requestId, request, System.currentTimeMillis() + maxQueueTime));

                // Kick the reconnect logic if it hasn't already been started.
                scheduleReconnect(0);

                // Schedule a check that we get rid of this if it stays in the queue too long.
                scheduleTimeoutCheck(maxQueueTime);

                // All done here.
                return;
            }

            if (tracer.isFinestEnabled())
                tracer.finest("sendRequest(): selected connection " + bestConnection.connection);

            // Count this request as in flight on the chosen connection.
            bestConnection.inFlight += 1;
        }

        // Now send the message. It is still possible that connection has become unavailable since
        // we chose it so we may have to push it back on the queue.
        if (!bestConnection.connection.sendRequest(requestId, request)) {
            // Failed, so queue the request again.
            synchronized (this) {
                if (tracer.isFinestEnabled())
                    tracer.finest("sendRequest(): failed to send request, backing it out");

                // This undoes the reservation made above. The request goes to the tail with a
                // fresh deadline, so it can fall behind requests queued meanwhile, and it is
                // counted as queued again.
                bestConnection.inFlight--;
                stats.incrementRequestsQueued(1);
                queue.add(new QueuedRequest(requestId, request, System.currentTimeMillis() + maxQueueTime));

                // Kick the reconnect logic if it hasn't already been started.
                scheduleReconnect(0);

                // Schedule a check that we get rid of this if it stays in the queue too long.
                scheduleTimeoutCheck(maxQueueTime);
            }
        }
    }

    /**
     * Get notification that a connection we're keeping open to a server has been closed
     * and that we should do something to try and reconnect.
     *
     * @param connectionId the unique identifier we assigned to this connection.
     */
    synchronized void connectionClosed(int connectionId) {

        if (tracer.isFineEnabled()) {
            tracer.fine("Connection to " + serverAddress + " closed");
        }

        if (tracer.isFinestEnabled())
            tracer.finest("connectionClosed(" + connectionId + ")");

        // Dropping the slot also drops its inFlight count.
        connections.remove(connectionId);

        // We wait a while before reconnecting.
        scheduleReconnect(config.getWriteTimeout());
    }

    /**
     * Inform the connection manager that a connection has been established.
     * @param connectionId unique identifier for the connection
     */
    void connectionEstablished(int connectionId) {
        if (tracer.isFineEnabled()) {
            tracer.fine("Connection to " + serverAddress + " established");
        }

        if (tracer.isFinestEnabled())
            tracer.finest("connectionEstablished(" + connectionId + ")");

        // Delta 0 applies only the capacity step, so a new slot goes from capacity 0 to 1 and can
        // take its first queued request.
        fillConnection(connectionId, 0);
    }

    /**
     * Report we have received a response from a server.
     *
     * @param connectionId the connection we received the response on.
     * @param requestId the request that generated the response.
     * @param response the message received.
     */
    void incomingResponse(int connectionId, RequestId requestId, HttpResponseImpl response) {
        if (tracer.isFinestEnabled()) {
            tracer.finest("incomingResponse(" + connectionId + "," + requestId + "," + response + ")");
        }

        // Pass the message up the stack
        stats.incrementResponsesReceived(1);
        responseSink.incomingHttpResponse(requestId, response);

        // -1 releases the slot that carried this request; the listener has already seen the
        // response by then.
        fillConnection(connectionId, -1);
    }

    /**
     * A request on this connection has completed. Fill it to capacity with waiting
     * requests and/or raise capacity if desired.
     *
     * @param connectionId identifier for the connection
     * @param delta the change in requests in flight (-1 for a completed request, or 0 to just check capacity).
     */
    private void fillConnection(int connectionId, int delta) {
        // Must be called without this monitor held; each send goes through sendRequest with the
        // monitor released.
        assert !Thread.holdsLock(this);
        if (tracer.isFinestEnabled()) {
            tracer.finest("fillConnection(" + connectionId + "," + delta + ")");
        }

        boolean done = false;
        ConnectionSlot cs = null;
        final int pendingCount = config.getPendingCount();

        // This loop tries to select a connection that has capacity for new messages
        // and sends messages from the queue until it fills the connection or we
        // run out of things to send.
        while (!done) {
            QueuedRequest request = null;
            synchronized (this) {
                if (cs == null) {
                    // The slot is looked up only on the first pass, so delta and the capacity step
                    // are applied once per call, not once per loop iteration.
                    cs = (ConnectionSlot) connections.get(connectionId);

                    // Maybe the connection was closed in the mean time. That's ok.
                    if (cs == null)
                        return;

                    // Update the status info.
                    cs.inFlight += delta;
                    // Slow start: capacity grows by one per call until it reaches pendingCount,
                    // and drops to pendingCount at once if the configured value shrinks. E.g. with
                    // pendingCount 3, establishing gives 1, and the next two responses give 2,
                    // then 3.
                    if (cs.capacity < pendingCount)
                        cs.capacity += 1;
                    else if (cs.capacity > pendingCount)
                        cs.capacity = pendingCount;
                }

                // Do we still have something to send and do we have send capacity left
                if (cs.inFlight >= cs.capacity || queue.isEmpty())
                    break;

                // Get the next item from the queue.
                request = queue.removeFirst();
                // Reserved before the send, as in sendRequest, so that a concurrent sendRequest
                // sees the slot's true load.
                cs.inFlight += 1;

                if (tracer.isFinestEnabled()) {
                    tracer.finest("fillConnection(): planning to send " + request.requestId);
                }

                // No? Are we now full?
                if (cs.inFlight >= cs.capacity || queue.isEmpty())
                    done = true;
            }

            // Yes? Send it.
            if (!cs.connection.sendRequest(request.requestId, request.request)) {

                // That went wrong so we need to back out the
                // request and put it back on the queue.
                synchronized (this) {
                    if (tracer.isFinestEnabled()) {
                        tracer.finest("fillConnection(): failed to send " + request.requestId);
                    }

                    cs.inFlight -= 1;
                    // addFirst keeps the request at the head with its original deadline, so queue
                    // order and the timeout scan are unchanged. The queued statistic is left alone
                    // because the request is still queued.
                    queue.addFirst(request);
                }

                break;
            }

            // Message sent so decrement the count of queued items.
            stats.incrementRequestsQueued(-1);
        }
    }

    /**
     * Check to see if we need to start a reconnect attempt. This will check whether we have
     * any requests pending, whether we have enough connections and whether a reconnection attempt
     * is scheduled.
     */
    private void scheduleReconnect(long delay) {
        // Callers hold this monitor. reconnectScheduled keeps at most one reconnect task pending.
        // New connections are made only while requests wait and the count is below
        // getMaxRequestsPerConnection(), which serves here as the connection-count limit.
        assert Thread.holdsLock(this);
        // Already got a reconnect scheduled.
        if (reconnectScheduled)
            return;

        // Do we have anything to do?
        if (queue.isEmpty() || connections.size() >= config.getMaxRequestsPerConnection())
            return;

        if (tracer.isFinestEnabled()) {
            tracer.finest("starting reconnect task, delay=" + delay);
        }
        // Schedule a reconnect.
        reconnectScheduled = true;
        // An exception escaping a TimerTask ends the Timer's thread, so errors are traced here
        // instead.
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    checkReconnect();
                } catch (Exception e) {
                    tracer.severe("Reconnect task error", e);
                }
            }
        }, delay);
    }

    /**
     * This method if run by a TimerTask to check whether it needs to start a new connection.
     * This will happen if there are messages pending and fewer connections than the limit.
     */
    private void checkReconnect() {
        if (tracer.isFinestEnabled()) {
            tracer.finest("checkReconnect()");
        }
        HttpClientConnection newConnection = null;
        synchronized (this) {
            // Clear the flag that indicates the reconnect is scheduled and check
            // whether we still need more connections for queued messages.
            reconnectScheduled = false;
            // The flag is cleared first so that scheduleReconnect below can arm the next task. The
            // conditions are re-checked because the queue may have drained since this task was
            // scheduled.
            if (!queue.isEmpty() && connections.size() < config.getMaxRequestsPerConnection()) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("checkReconnect(): starting new connection");
                }

                // Whether the connect succeeds or not, another attempt is scheduled after the
                // write timeout while requests are queued and the connection count is under the
                // limit.
                try {
                    // Ids skip 0 and any id still present in connections; past Integer.MAX_VALUE
                    // the counter runs through negative values. The id is used up even if the
                    // connect fails.
                    nextConnectionId += 1;

                    // Watch for the (ever so rare) overflow situation where somehow 2^32 connections
                    // have been created since we started.
                    while (nextConnectionId == 0 || connections.get(nextConnectionId) != null)
                        nextConnectionId += 1;

                    if (tracer.isFineEnabled()) {
                        tracer.fine("Connecting to " + serverAddress + "...");
                    }

                    newConnection = (HttpClientConnection) create(serverAddress);
                    ConnectionSlot cs = new ConnectionSlot(newConnection);
                    // The slot is registered at capacity 0, so sendRequest ignores it until
                    // connectionEstablished raises its capacity.
                    connections.put(nextConnectionId, cs);
                } catch (IOException e) {
                    // Unable to connect, apparently the address isn't available (yet).
                    tracer.warning("unable to connect to " + serverAddress, e);
                }

                // Now if we have more capacity we go round the loop again.
                scheduleReconnect(config.getWriteTimeout());
            }
        }

        // Start the connection outside the lock.
        if (newConnection != null) {
            // start runs after the monitor is released, and the slot is already in connections
            // when it does.
            newConnection.start();
        }
    }

    /**
     * Schedule a check to see if there are any messages pending too long.
     *
     * @param delay the delay until the check is performed.
     */
    private void scheduleTimeoutCheck(long delay) {
        // Only one timeout task is outstanding at a time. E.g. with a read timeout of 5000: A
        // queued at 0 arms a check at 5000, and B queued at 2000 arms nothing. At 5000, A expires
        // and the next check is set 2000 ms later, for B.
        assert Thread.holdsLock(this);
        // Check if the task is already scheduled.
        if (timeoutScheduled)
            return;

        if (tracer.isFinestEnabled()) {
            tracer.finest("starting timeout task, delay=" + delay);
        }
        // Schedule a check for timed out messages.
        timeoutScheduled = true;
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    checkQueueTimeouts();
                } catch (Exception e) {
                    tracer.severe("Timeout task error", e);
                }
            }
        }, delay);
    }

    /**
     * Scan through the queue looking for requests that have been lying around too long. Any that have are removed and
     * an appropriate response sent to the listeners.
     */
    private void checkQueueTimeouts() {
        if (tracer.isFinestEnabled()) {
            tracer.finest("checkQueueTimeouts()");
        }

        // We delay sending the timeouts to the listeners
        // till we have completed the scan and released the lock.
        ArrayList<QueuedRequest> timedOut = null;
        long timeNow = System.currentTimeMillis();
        // -1 means no entry remains; then no check is re-armed, and the next queued request arms
        // one.
        long timeToNextCheck = -1;

        synchronized (this) {
            // Clear the flag; the next check is scheduled below if needed.
            timeoutScheduled = false;

            // Iterate over the messages in the queue.
            Iterator iter = queue.iterator();
            // The scan stops at the first entry not yet due, treating the head as the earliest
            // deadline. Entries behind it are examined only by later checks.
            while (iter.hasNext()) {
                QueuedRequest qr = (QueuedRequest) iter.next();

                // Is it timed out yet?
                if (qr.deadline > timeNow) {
                    // No, note when we need to check again.
                    timeToNextCheck = qr.deadline;
                    break;
                } else {
                    if (tracer.isFinestEnabled()) {
                        tracer.finest("checkQueueTimeouts(): request " + qr.requestId + " has timed out");
                    }

                    // Add message to timed out list.
                    if (timedOut == null) timedOut = new ArrayList<QueuedRequest>();
                    timedOut.add(qr);

                    // Remove from the queue.
                    iter.remove();
                }
            }

            if (timeToNextCheck != -1)
                scheduleTimeoutCheck(timeToNextCheck - timeNow);
        }

        // Send any error messages we still have to generate.
        if (timedOut != null) {
            // Listeners are called after the monitor is released, and the queued count drops by
            // the number of requests removed.
            stats.incrementRequestsQueued(-timedOut.size());
            stats.incrementRequestsTimedOut(timedOut.size());

            for (QueuedRequest qr : timedOut) {
                // Send the message.
                if (tracer.isFinestEnabled())
                    tracer.finest("checkQueueTimeouts(): sending timeout response for " + qr.requestId);
                // Each expired request gets a 500 response built here instead of a server reply.
                responseSink.incomingHttpResponse(qr.requestId,
                        new HttpResponseImpl(500, "timed out waiting for server connection"));
            }
        }
    }

    String getServerName() {
        // This value is also sent as the User-Agent header when a request has none.
        return config.getRemoteHost();
    }

    /**
     * All mutable state below except nextRequestId is guarded by this object's monitor;
     * nextRequestId is guarded by lock.
     */
    private boolean reconnectScheduled = false; // Flagged if we're waiting to reconnect.
    private boolean timeoutScheduled = false; // Flagged if we're waiting to check messages parked too long.
    private final int requestLimit;
    /**
     * Advanced before each connect, so the first connection gets id 2 and 0 is never assigned.
     */
    private int nextConnectionId = 1; // Unique symbol for the new connections we create.
    private int nextRequestId = 0; // Unique symbol for the new requests we create.
    private final Object lock = new Object(); // Synchronization

    private final ConnectionContext config;
    private final ClientStats stats;
    private final SelectorThread dispatcher;
    private final HttpListener responseSink;
    private final InetSocketAddress serverAddress;
    private final Timer timer;
    /**
     * Keys are connection ids. An entry exists from the connect attempt until connectionClosed.
     */
    private final IntHashMap connections = new IntHashMap(); // <Integer, ConnectionSlot>
    /**
     * A FIFO of requests waiting for capacity. Failed fill sends go back to the head, and failed
     * direct sends go to the tail.
     */
    private final LinkedList<QueuedRequest> queue = new LinkedList<QueuedRequest>();
    private final Tracer tracer;
    private final TracerFactory tracerFactory;
    private final String name;

    /**
     * Keep track of the record of each connection we currently have open.
     */
    private class ConnectionSlot {
        final HttpClientConnection connection;

        ConnectionSlot(HttpClientConnection connection) {
            this.connection = connection;
        }

        /**
         * Both counts are read and changed only under the manager's monitor. Capacity 0 means the
         * slot takes no requests yet.
         */
        int inFlight = 0;
        int capacity = 0;
    }

    /**
     * Record of a request we haven't sent yet.
     */
    private static class QueuedRequest {
        final RequestId requestId;
        final HttpRequest request;
        /**
         * Absolute wall-clock time in ms, after which checkQueueTimeouts fails the request.
         */
        final long deadline;

        QueuedRequest(RequestId requestId, HttpRequest request, long deadline) {
            this.requestId = requestId;
            this.request = request;
            this.deadline = deadline;
        }
    }
}
