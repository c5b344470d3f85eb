package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

/**
 * Each instance of this class represents an individual connection. It uses an Open Binding SIP specific state machine
 * to drive interactions on a connection. This class needs to be concurrency safe as it can handle connections across
 * different threads. Access to the connection state is synchronized to be atomic and it uses an internal task queue
 * (taskQueue) to ensure calls back to RA entities are queued up and executed by one thread at a time after the locked
 * section has ended.
 *
 */
public class RegistrationConnection implements Connection, TransportOwner {
    /** index of connection within client */
    private final int index;

    private final Tracer tracer;

    private final PersistentConnection settings;

    private final SipTransport connectionFactory;

    private final SipMessageListener dispatcher;

    private final ScheduledExecutorService scheduler;
    private final Endpoint endpoint;

    /**
     * Construct an Open Binding connection in the initial state and open its transport connection.
     *
     */
    RegistrationConnection(int index,
                           Tracer tracer,
                           PersistentConnection settings,
                           SipTransport connectionFactory,
                           SipMessageListener dispatcher,
                           ScheduledExecutorService scheduler,
                           Endpoint endpoint) throws IOException {
        this.index = index;
        this.tracer = tracer;
        this.settings = settings;
        this.connectionFactory = connectionFactory;
        this.dispatcher = dispatcher;
        this.scheduler = scheduler;
        this.endpoint = endpoint;
        // setState asserts the lock, so the initial INIT transition needs it even in the
        // constructor. The state is set before the transport opens, so any early transport
        // callback finds a state.
        synchronized (this) {
            setState(ConnectionState.INIT);
        }
        openConnection();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Method called by the transport (after it has connected) to indicate the connection is open. Push a request to the
     * state machine to handle this.
     */
    @Override
    public void connectionEstablished(Connection connection) {
        // Every entry point follows this pattern: the state machine runs under the lock, and
        // drainTasks in finally runs the queued callbacks even if the state handler throws.
        try {
            synchronized (this) {
                if (isTraceEnabled()) {
                    trace("connectionEstablished");
                }

                getState().onConnectionEstablished(this);
            }
        } finally {
            drainTasks();
        }
    }

    /**
     * Method called by the transport to indicate the connection is closed. We push a request to the state machine to
     * handle this.
     */
    @Override
    public void connectionClosed(Connection connection) {
        try {
            synchronized (this) {
                if (isTraceEnabled()) {
                    trace("connectionClosed");
                }

                getState().onDisconnect(this);
            }
        } finally {
            drainTasks();
        }
    }

    /**
     * Method called by the transport to indicate the connection is idle. We push a request to the state machine to
     * handle this.
     */
    @Override
    public void connectionIdle(Connection connection) {
        try {
            synchronized (this) {
                if (isTraceEnabled()) {
                    trace("connectionIdle");
                }

                getState().onIdle(this);
            }
        } finally {
            drainTasks();
        }
    }

    /**
     * Method called by the transport when a request is received on the connection. We push a request to the state
     * machine with the message.
     */
    @Override
    public void messageReceived(Connection connection, SipMessage message) {
        try {
            synchronized (this) {
                if (isTraceEnabled()) {
                    trace("incomingMessage:\n" + message);
                }

                getState().onInboundMessage(this, message);
            }
        } finally {
            drainTasks();
        }
    }

    /**
     * Method called by the transport when a STUN message is received on the connection. We push a request to the state
     * machine with the message.
     */
    @Override
    public void stunMessageReceived(Connection connection, StunMessage stunMessage) {
        try {
            synchronized (this) {
                if (isTraceEnabled()) {
                    trace("incomingMessage (STUN):\n" + stunMessage);
                }

                getState().onResponse(this, stunMessage);
            }
        } finally {
            drainTasks();
        }
    }

    /**
     * Start the registration connection. We push a request to the state machine to handle this.
     */
    @Override
    public void start() {
        try {
            synchronized (this) {
                if (isTraceEnabled()) {
                    trace("start");
                }

                getState().onStart(this);
            }
        } finally {
            drainTasks();
        }
    }

    /**
     * Method called by the transport to send a message out via this connection. We push a request to the state
     * machine with the message.
     */
    @Override
    public void sendMessage(SipMessage message) throws IOException {
        try {
            synchronized (this) {
                if (isTraceEnabled()) {
                    trace("sendMessage:\n" + message);
                }

                // An IOException from the state propagates to the caller, but queued tasks are
                // still drained.
                getState().sendMessage(this, message);
            }
        } finally {
            drainTasks();
        }
    }

    /**
     * Open Binding transport does not currently support sending STUN messages.
     */
    @Override
    public void sendStun(StunMessage stunMessage) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Close the connection by unregistering it.
     */
    @Override
    public void close() {
        try {
            synchronized (this) {
                if (isTraceEnabled()) {
                    trace("close");
                }

                unregister();
            }
        } finally {
            drainTasks();
        }
    }

    /**
     * This connection never carries an incoming RFC 5626 flow.
     */
    @Override
    public boolean isFlowBased() {
        return false;
    }

    /**
     * Returns true, as the stream connections under it do.
     */
    @Override
    public boolean isIncoming() {
        return true;
    }

    /**
     * Returns whether the underlying connection is established.
     */
    @Override
    public synchronized boolean isOpen() {
        // This is synchronized because getState asserts the lock. HEARTBEAT counts as connected,
        // so a keep-alive probe does not report the link down.
        return ConnectionState.OPEN == getState() || ConnectionState.HEARTBEAT == getState();
    }

    /**
     * Returns whether the underlying connection has been closed or not.
     */
    @Override
    public synchronized boolean isClosed() {
        return ConnectionState.TERMINATED == getState();
    }

    /**
     * Indicates if the connection is currently connecting (or being established).
     */
    public synchronized boolean isConnecting() {
        ConnectionState state = getState();
        return  ConnectionState.CONNECTING == state
                || ConnectionState.CONNECTED == state
                || ConnectionState.REGISTERING == state;
    }

    /**
     * Not supported by this connection.
     */
    @Override
    public void setFlowBased(boolean blocking) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by this connection.
     */
    @Override
    public String getFlowId() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by this connection.
     */
    @Override
    public void setFlowId(String label) {
        throw new UnsupportedOperationException();
    }

    public void setPriority(int priority) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Delegates to the transport connection, if any.
     */
    @Override
    public synchronized void suspendReads(Future future) {
        if (connection != null) {
            connection.suspendReads(future);
        }
    }

    /**
     * Delegates to the transport connection, if any.
     */
    @Override
    public synchronized void resumeReads() {
        if (connection != null) {
            connection.resumeReads();
        }
    }

    /**
     * Open the connection to the transport correctly using the appropriate set of attributes.
     *
     */
    synchronized void openConnection() throws IOException {
        connection = connectionFactory.createConnection(
            endpoint,
            this,
            tracer,
            settings.getSendRetries());
    }

    /**
     * Stop and closes the connection to the transport.
     */
    synchronized void closeConnection() {
        if (connection == null) {
            return;
        }
        connection.close();
        connection = null;
    }

    /**
     * Get the transport connection.
     */
    Connection getConnection() {
        return connection;
    }

    //-----------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------
    /**
     * Schedule the Open Binding connection to reconnect with a delay.
     */
    void scheduleReconnect() {
        assert Thread.holdsLock(this);

        // Update connected statistic
        if (isConnecting() || isOpen()) {
            settings.connectionDown(this, false);
        }

        // DOWN_INITIAL marks a connection that has no initial REGISTER to replay yet.
        setState(hasInitialRegister() ? ConnectionState.DOWN : ConnectionState.DOWN_INITIAL);

        // Schedule an outage detection timer
        long reconnectDelaySeconds = computeBackoff(settings.getReconnectDelay(), settings.getMaxReconnectTime(), failureCount++);
        trace("connection down, reconnect in " + reconnectDelaySeconds + "s");
        // This does nothing if a reconnect timer is still pending.
        startReconnectTimer(reconnectDelaySeconds * 1000L);

        // The next matching STUN Bind Response sets a fresh mapped address instead of being
        // compared with the one from before the outage.
        mappedAddress = null;
    }

    /**
     * The result lies in the range [base/2, base), where base is the minimum doubled once per
     * failure and capped at the maximum. Example: minimum 2, maximum 60, failures 3 gives base =
     * min(60, 2*8) = 16, so the result is 8 to 15. With failures 5 the base is capped at 60,
     * giving 30 to 59.
     */
    private static long computeBackoff(long minimumMillis, long maximumMillis, int failures) {
        // Capping at 30 keeps the int shift positive, since 1<<31 is negative.
        final int failureBits = Math.min(failures, 30);

        long base = Math.min(maximumMillis, minimumMillis * (1<<failureBits));
        long backoff = (long) (base * (Math.random() + 1.0)) / 2L;

        return backoff;
    }

    /**
     * Called when a response indicating a successful registration is received. Updates statistics and starts the
     * keep alive timer.
     */
    void onRegistered() {
        assert Thread.holdsLock(this);
        trace("connection up");
        // This resets the backoff, so the next outage starts again from the minimum reconnect
        // delay.
        failureCount = 0;
        setState(ConnectionState.OPEN);
        settings.connectionUp(this);
    }

    /**
     * Stops timers and unregister from the connection manager and close the attached transport.
     */
    void unregister() {
        // connectionDown is reported only if the connection was counted as up. connectionRemoved
        // is always called, and TERMINATED is set last.
        if (isOpen() || ConnectionState.UNREGISTERING == getState()) {
            settings.connectionDown(this, true);
        }

        settings.connectionRemoved(this);

        setState(ConnectionState.TERMINATED);
    }

    //-----------------------------------------------------
    // Transport interactions
    //-----------------------------------------------------

    /**
     * Send a registration attempt. If it is not sent, schedule a reconnect.
     */
    void sendRegistration() {
        try {
            SipRequest request = createRegisterRequest();
            // The state moves to REGISTERING, and the transaction key is recorded, only after the
            // send succeeds.
            connection.sendMessage(request);
            setState(ConnectionState.REGISTERING);
            recordLastRequest(request);
        } catch (IOException e) {
            traceWithCause("failed to send registration request", e);
            scheduleReconnect();
        }
    }

    /**
     * Generate a STUN heartbeat. If the STUN message is not sent, schedule a reconnect.
     */
    void sendStunHeartbeat() {
        assert Thread.holdsLock(this);
        StunBindRequest request = new StunBindRequest();
        try {
            connection.sendStun(request);
            // The transaction id is recorded only after a successful send. HEARTBEAT still counts
            // as connected in isOpen.
            stunTransactionId = request.getTransactionId();
            setState(ConnectionState.HEARTBEAT);
        } catch (IOException e) {
            trace("failed to send STUN heartbeat request");
            scheduleReconnect();
        }
    }


    //-----------------------------------------------------
    // Timer handling
    //-----------------------------------------------------
    /**
     * Start the heartbeat timer for the connection.
     */
    void startHeartbeatTimer() {
        assert Thread.holdsLock(this);
        if (heartbeatTimer != null) {
            return;
        }

        // This does nothing while a heartbeat timer is pending. The timeout handler clears the
        // field before acting, so it can be restarted from there.
        heartbeatTimer = scheduler.schedule(new LockedTask(new Runnable() {
            public void run() {
                onHeartbeatTimeout();
            }
        }), settings.getKeepAliveInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Cancel the heartbeat timer.
     */
    void cancelHeartbeatTimer() {
        assert Thread.holdsLock(this);
        if (heartbeatTimer == null) {
            return;
        }

        // cancel(false) does not interrupt a running task. A timeout already executing waits for
        // the lock and still runs.
        heartbeatTimer.cancel(false);
        heartbeatTimer = null;
    }

    /**
     * Called when the heartbeat timer times out. Schedules a reconnect.
     */
    void onHeartbeatTimeout() {
        assert Thread.holdsLock(this);
        heartbeatTimer = null;
        trace("heartbeatTimeout");
        scheduleReconnect();
    }

    /**
     * Start the connection timer, the limit on how long it can take the connection to connect.
     */
    void startConnectTimer() {
        assert Thread.holdsLock(this);
        if (connectTimer != null) {
            return;
        }

        connectTimer = scheduler.schedule(new LockedTask(new Runnable() {
            public void run() {
                onConnectTimeout();
            }
        }), settings.getQueueLimit(), TimeUnit.MILLISECONDS);
    }

    /**
     * Cancel the connection timer.
     */
    void cancelConnectTimer() {
        assert Thread.holdsLock(this);
        if (connectTimer == null) {
            return;
        }

        connectTimer.cancel(false);
        connectTimer = null;
    }

    /**
     * Called when the connection timer times out. We push a request on the state machine to handle this.
     */
    void onConnectTimeout() {
        assert Thread.holdsLock(this);
        // The field is cleared first, so a state handler called below can start a new connect
        // timer.
        connectTimer = null;
        trace("connectTimeout");
        getState().onConnectTimeout(this);
    }

    /**
     * Start the registration timer for the connection. This starts the clock for the login retry.
     */
    void startRegistrationTimer() {
        assert Thread.holdsLock(this);
        if (registrationTimer != null) {
            return;
        }

        registrationTimer = scheduler.schedule(new LockedTask(new Runnable() {
            public void run() {
                onRegistrationTimeout();
            }
        }), settings.getIdleTimeout(), TimeUnit.MILLISECONDS);
    }

    /**
     * Cancel the registration timer.
     */
    void cancelRegistrationTimer() {
        assert Thread.holdsLock(this);
        if (registrationTimer == null) {
            return;
        }

        registrationTimer.cancel(false);
        registrationTimer = null;
    }

    /**
     * Called when the registration timer times out. We push a request on the state machine to handle this.
     */
    void onRegistrationTimeout() {
        assert Thread.holdsLock(this);
        // The field is cleared first, so the state handler can start a new registration timer.
        registrationTimer = null;
        trace("registrationTimeout");
        getState().onRegistrationTimeout(this);
    }

    /**
     * Start the reconnect timer for the connection. This starts the clock for a connection reconnect.
     */
    void startReconnectTimer(long delay) {
        assert Thread.holdsLock(this);
        if (reconnectTimer != null) {
            return;
        }

        reconnectTimer = scheduler.schedule(new LockedTask(new Runnable() {
            public void run() {
                onReconnectTimeout();
            }
        }), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancel the reconnect timer.
     */
    void cancelReconnectTimer() {
        assert Thread.holdsLock(this);
        if (reconnectTimer == null) {
            return;
        }

        reconnectTimer.cancel(false);
        reconnectTimer = null;
    }

    /**
     * Called when the reconnect timer times out. We open the transport and start it connecting.
     */
    void onReconnectTimeout() {
        assert Thread.holdsLock(this);
        ConnectionState state = getState();
        // A reconnect firing after the state has moved on, for example to TERMINATED, is ignored.
        // cancel(false) cannot stop a task that has already started.
        if (ConnectionState.DOWN != state && ConnectionState.DOWN_INITIAL != state) {
            return;
        }

        trace("reconnectDelayTimeout");

        // The state is set before opening, so transport callbacks made during openConnection or
        // start see RE_CONNECTING.
        setState(ConnectionState.RE_CONNECTING);

        // Open connection
        //
        try {
            openConnection();
            connection.start();
        } catch (IOException e) {
            traceWithCause("failed to open connection", e);
            scheduleReconnect();
        }
    }

    //-----------------------------------------------------
    // State manipulation
    //-----------------------------------------------------

    /**
     * Get the current state of the connection.
     */
    ConnectionState getState() {
        assert Thread.holdsLock(this);
        return state;
    }

    /**
     * Set the current state of the connection. This will call the onExit for the old state and onEntry for the new
     * state.
     */
    void setState(ConnectionState state) {
        // The lock must be held. getState, and so every trace call through getLogPrefix, carries
        // the same requirement.
        assert Thread.holdsLock(this);
        assert state != null;
        // Setting the current state again is a no-op, so onExit and onEnter run only on a real
        // change.
        if (this.state == state) {
            return;
        }

        // Invoke state.onExit() and state.onEnter() methods
        if (this.state != null) {
            // The old state's onExit runs first. The field is then assigned before onEnter, so
            // getState inside onEnter returns the new state.
            this.state.onExit(this);
        }

        // Debug
        if (tracer.isFinestEnabled()) {
            tracer.finest("setState: " + (this.state == null ? state.toString() : this.state + " -> " + state));
        }

        this.state = state;
        this.state.onEnter(this);
    }

    // State machine conditions
    //-----------------------------------------------------

    /**
     * Checks whether the message is a persistent-connection request carrying this connection's index.
     */
    boolean matchesRequest(SipMessage message) {
        return message instanceof Request
               && PersistentConnectionCheck.isPersistent((Request) message)
               && getIndex() == PersistentConnectionCheck.getConnectionIndex((Request) message);
    }

    boolean isRetransmission(SipMessage message) {
        if (!(message instanceof SipRequest) || initialRegister == null) {
            return false;
        }
        SipRequest request = (SipRequest) message;

        if (!request.getMethod().equals(Request.REGISTER)) {
            return false;
        }

        if (!request.getRequestURI().equals(initialRegister.getRequestURI())) {
            return false;
        }

        // The first next() assumes at least one Via header. A request with none throws
        // NoSuchElementException.
        Iterator viasIt = request.getHeaders(ViaHeader.NAME);
        viasIt.next();
        // Only a request with exactly one Via header qualifies.
        if (viasIt.hasNext()) {
            return false;
        }

        ContactHeader contactHeader = request.getContact();
        if (contactHeader == null) {
            return false;
        }
        ExpiresHeader expiresHeader = request.getExpires();
        // The request counts as a de-registration if either the Expires header or the Contact
        // expires parameter is 0.
        boolean deregister = (expiresHeader != null && expiresHeader.getExpires() == 0)
                          || (contactHeader.getExpires() == 0);

        if (!deregister) {
            return false;
        }

        // A wildcard Contact qualifies, as does a Contact URI equal to the initial REGISTER's
        // Contact URI.
        return contactHeader.getAddress().isWildcard()
                || contactHeader.getAddress().getURI().equals(initialRegister.getContact().getAddress().getURI());
    }

    /**
     * Records the transaction key of the last request sent over the connection.
     */
    void recordLastRequest(SipRequest request) {
        ViaHeader via = request.getVia();
        lastRequestKey = new RFC3261TransactionId(via.getBranch(), via.getHost(), via.getPort(), request.getMethod());
    }

    void setInitialRegister(SipRequest initialRegister) {
        assert Request.REGISTER.equals(initialRegister.getMethod());
        this.initialRegister = initialRegister;
    }

    boolean hasInitialRegister() {
        return initialRegister != null;
    }

    SipRequest createRegisterRequest() throws IOException {
        if (!hasInitialRegister()) {
            // This is thrown as an IOException so that sendRegistration handles a missing initial
            // REGISTER like a send failure and schedules a reconnect.
            throw new IOException("No initial REGISTER request available");
        }

        // Each attempt is a new transaction: the clone gets a fresh Call-ID and Via branch.
        // matchesLastRequest keys on the branch, so without a new branch, responses to an earlier
        // attempt would also match.
        SipRequest ret = initialRegister.clone();
        ret.setHeader(SipStackImpl.getNewCallId());
        ViaHeader via = (ViaHeader) ret.getVia();
        try {
            via.setBranch(SipStackImpl.getNewBranch());
        } catch (ParseException e) {
            // OK, should never happen.
        }
        return ret;
    }

    /**
     * Called when a response is received that might match the last request. I.e. the Via branch/host/port matches the
     * last request Via branch/host/port.
     */
    void onResponse(SipResponse response) {
        // If it matches the last request -> do login handling
        //
        if (matchesLastRequest(response)) {
            int statusCode = response.getStatusCode();

            // Un-register?
            //
            if (getState() == ConnectionState.UNREGISTERING) {
                if (statusCode >= 200 && statusCode < 300) {
                    trace("un-registration successful, status=" + statusCode);

                } else {
                    trace("un-registration failed, status=" + statusCode);
                }

                unregister();
            } else if (statusCode >= 200 && statusCode < 300) {
                trace("registration successful, status=" + statusCode);
                onRegistered();
            } else {
                trace("registration failed, status=" + statusCode);
                scheduleReconnect();
            }

            // The message needs to be forwarded to the endpoint anyway.
            dispatchMessage(response);
        } else {
            // Otherwise treat it as unexpected.
            rejectUnexpected(response);
        }
    }

    /**
     * Fails an outgoing message: generates an error response with the given status code and pushes it to the
     * endpoint.
     */
    void failMessage(SipMessage message, int reason) {
        if (isTraceEnabled()) {
            trace("failMessage: reason=" + reason + ", message=" + message);
        }

        // Responses and ACKs cannot be answered, so they are dropped silently. Any other message
        // is assumed to be a SipRequest.
        if (message instanceof Response || "ACK".equals(((SipRequest) message).getMethod())) {
            return;
        }

        SipRequest request = (SipRequest) message;

        // Create error reply
        try {
            SipResponse response = new SipResponse(request, reason);
            dispatchMessage(response);
        } catch (Exception e) {
            traceWithCause("failed to generate error response", e);
        }
    }

    /**
     * Unregister the connection without contacting the registry.
     */
    void unregisterLocally(final SipRequest request) {
        trace("un-register while connection down, handle locally and terminate connection");

        // Create response manually
        final SipResponse response = new SipResponse(request, 200/*OK*/);
        // The 200 response is queued before unregister runs, and it reaches the dispatcher
        // only after the lock is released.
        taskQueue.add(new Runnable() {
            public void run() {
                dispatcher.incomingSipResponse(response, settings, endpoint, RegistrationConnection.this);
            }
        });

        // Unregister connection as well
        unregister();
    }

    /**
     * Called when a STUN message is received. A Bind Response is matched against the last heartbeat request by its
     * transaction id.
     */
    void onStunResponse(StunMessage message) {
        if (message instanceof StunBindResponse) {
            boolean tracing = isTraceEnabled();
            StunBindResponse bindResponse = (StunBindResponse) message;
            // A Bind Response with an unmatched transaction id is only traced and leaves the state
            // unchanged.
            if (bindResponse.getTransactionId().equals(stunTransactionId)) {
                // If we have recorded a mapped address, check that the new address matches
                InetSocketAddress address = bindResponse.getMappedAddress();
                if (tracing) {
                    trace("STUN Bind Response matched request, id=" + message.getTransactionId() + ", mapped address=" + address);
                }

                // The first matching response sets the baseline address. scheduleReconnect clears
                // it on each outage.
                if (mappedAddress == null) {
                    if (tracing) {
                        trace("set initial STUN mapped address=" + address);
                    }
                    mappedAddress = address;
                } else if (!mappedAddress.equals(((StunBindResponse) message).getMappedAddress())) {
                    if (tracing) {
                        trace("STUN mapped address has changed, new=" + address + ", old=" + mappedAddress + ", drop connection");
                    }

                    // Connection becomes invalid -> indicate connection failure
                    scheduleReconnect();
                    // scheduleReconnect has already set a DOWN state, so the return keeps the OPEN
                    // transition below from overwriting it.
                    return;
                }

                setState(ConnectionState.OPEN);
            } else if (tracing) {
                trace("STUN Bind Response did not match request, id=" + message.getTransactionId());
            }
        } else {
            dropStun(message);
        }
    }

    /**
     * Check if the given response matches the previous request. Matches are made on the branch parameter of the Via
     * header, as well as the host and port.
     */
    boolean matchesLastRequest(SipResponse response) {
        // Check response/request matches based on host/port and Via branch
        ViaHeader via = (ViaHeader) response.getVia();
        String branch = via.getBranch();
        // Only branches carrying the RFC 3261 magic cookie "z9hG4bK" can be matched by transaction
        // id. Any other branch never matches.
        if (branch == null || !branch.startsWith("z9hG4bK")) {
            return false;
        }

        // A response has no method line, so the method comes from the CSeq header to match the key
        // recorded from the request.
        RFC3261TransactionId key = new RFC3261TransactionId(branch, via.getHost(), via.getPort(), response.getCSeq().getMethod());
        return key.equals(lastRequestKey);
    }

    /**
     * Clears the reference to the last request.
     */
    void clearLastRequest() {
        lastRequestKey = null;
    }

    void clearStunTransactionId() {
        stunTransactionId = null;
    }

    // PDU functions
    //-----------------------------------------------------

    /**
     * Queue an outgoing message in order to be processed when the current transport has successfully connected. It
     * adds the message to the list of pending messages.
     */
    void queueMessage(SipMessage message) {
        assert Thread.holdsLock(this);
        if (isTraceEnabled()) {
            trace("queueMessage: message=" + message);
        }

        pendingMessages.add(new QueuedMessage(message));
    }

    /**
     * Iterate through the set of pending messages and send them.
     */
    void flushQueue() {
        assert Thread.holdsLock(this);
        // Each message is removed right after it is handled, so none is sent or failed twice. A
        // send failure becomes a 503 response rather than an exception, so the rest of the queue
        // is still processed.
        for (Iterator<QueuedMessage> itMsg = pendingMessages.iterator(); itMsg.hasNext();) {
            itMsg.next().send();
            itMsg.remove();
        }
    }

    /**
     * Iterate through the set of pending messages and fail them.
     */
    void failQueue() {
        assert Thread.holdsLock(this);
        // Every pending message is answered with a 503 and removed, leaving the queue empty.
        for (Iterator<QueuedMessage> itMsg = pendingMessages.iterator(); itMsg.hasNext();) {
            itMsg.next().fail();
            itMsg.remove();
        }
    }

    /**
     * Passes an outgoing message to the current state for sending.
     */
    private void forwardMessage(SipMessage message) throws IOException {
        assert Thread.holdsLock(this);
        getState().sendMessage(this, message);
    }

    /**
     * Queues delivery of a SIP message to the dispatcher, run once the lock is released.
     */
    void dispatchMessage(final SipMessage message) {
        // The dispatcher is called from drainTasks with no lock held. Both requests and responses
        // go through this queue.
        taskQueue.add(new Runnable() {
            public void run() {
                if (message instanceof SipRequest) {
                    dispatcher.incomingSipRequest((SipRequest)message, settings, endpoint, RegistrationConnection.this);
                } else {
                    dispatcher.incomingSipResponse((SipResponse)message, settings, endpoint, RegistrationConnection.this);
                }
            }
        });
    }

    /**
     * Unexpected SIP requests on the connection are rejected with 403 (except ACK); unexpected responses are dropped.
     */
    void rejectUnexpected(SipMessage message) {
        boolean tracing = isTraceEnabled();
        if (message instanceof SipRequest) {
            SipRequest request = (SipRequest) message;
            if (tracing) {
                trace("received unexpected " + request.getMethod() + " request, reject");
            }

            // ACK gets no response. Every other unexpected request is answered with 403 directly
            // on the transport, bypassing the state machine.
            if ("ACK".equals(request.getMethod())) {
                return;
            }

            try {
                sendToConnection(new SipResponse(request, 403/*Forbidden*/));
            } catch (Exception e) {
                if (tracing) {
                    traceWithCause("failed to send error response", e);
                }
            }
        } else {
            SipResponse response = (SipResponse) message;
            if (tracing) {
                trace("received unexpected " + response.getStatusCode() + "/" + response.getCSeq().getMethod() + " response, drop");
            }
        }
    }

    /**
     * Unexpected STUN messages on the connection are simply dropped.
     */
    void dropStun(StunMessage message) {
        if (isTraceEnabled()) {
            trace("received unexpected STUN message, drop: " + message);
        }
    }

    /**
     * Forward messages directly to the connection.
     */
    void sendToConnection(SipMessage message) throws IOException {
        assert Thread.holdsLock(this);
        // After closeConnection the field is null. Sending then fails with an IOException instead
        // of a NullPointerException.
        if (connection == null) {
            throw new IOException("connection not available");
        }

        connection.sendMessage(message);
    }

    //-----------------------------------------------------
    // Logging
    //-----------------------------------------------------
    boolean isTraceEnabled() {
        return tracer.isFinestEnabled();
    }

    void trace(String message) {
        tracer.finest(getLogPrefix() + message);
    }

    void traceWithCause(String message, Throwable e) {
        tracer.finest(getLogPrefix() + message, e);
    }

    void warn(String message) {
        tracer.warning(getLogPrefix() + message);
    }

    void warnWithCause(String message, Throwable e) {
        tracer.warning(getLogPrefix() + message, e);
    }

    private String getLogPrefix() {
        // getState asserts the lock, so all trace and warn helpers must be called while holding
        // it.
        return "[" + getState() + "] ";
    }

    private class LockedTask implements Runnable
    {
        private final Runnable task;

        LockedTask(Runnable task)
        {
            this.task = task;
        }

        public void run() {
            // Timer tasks run on a scheduler thread that does not hold this lock. The task runs
            // under the lock, and queued callbacks are then drained outside it.
            assert !Thread.holdsLock(RegistrationConnection.this);
            try {
                synchronized (RegistrationConnection.this) {
                    task.run();
                }
            } finally {
                drainTasks();
            }
        }
    }
    //=====================================================
    /**
     * Utility class to collect all information about an outgoing message that needs to be stored in order to send it
     * later.
     */
    private class QueuedMessage {
        // Members
        //-----------------------------------------------------
        private final SipMessage message;

        // Constructors
        //-----------------------------------------------------
        QueuedMessage(SipMessage message) {
            this.message = message;
        }

        // Functions
        //-----------------------------------------------------
        /**
         * Forward the message to the transport immediately.
         */
        void send() {
            assert Thread.holdsLock(RegistrationConnection.this);
            try {
                forwardMessage(message);
            } catch (IOException e) {
                if (isTraceEnabled()) {
                    traceWithCause("failed to send message", e);
                }

                // Immediately generate 503 Service Unavailable response
                failMessage(message, 503);
            }
        }

        void fail() {
            assert Thread.holdsLock(RegistrationConnection.this);

            // Immediately generate 503 Service Unavailable response
            failMessage(message, 503);
        }
    }

    // Members
    //-----------------------------------------------------
    private final LinkedList<QueuedMessage> pendingMessages = new LinkedList<QueuedMessage>();

    private final ConcurrentLinkedQueue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();

    private ConnectionState state;

    private Connection connection;

    // Timers
    private ScheduledFuture connectTimer = null;
    private ScheduledFuture registrationTimer = null;
    private ScheduledFuture heartbeatTimer = null;
    private ScheduledFuture reconnectTimer = null;

    // Connection specific
    //
    private RFC3261TransactionId lastRequestKey = null;
    private StunTransactionId stunTransactionId = null;
    private InetSocketAddress mappedAddress = null;
    private int failureCount = 0;
    
    private SipRequest initialRegister;

    static final Random random = new Random();

    /**
     * Tasks run only once no thread holds this lock. A call made inside a synchronized section
     * returns at once, and the outermost caller drains the queue after its lock is released. The
     * dispatcher is therefore never called with this connection locked.
     */
    private void drainTasks() {
        if (Thread.holdsLock(this)) {
            return;
        }
        // The queue is concurrent because tasks can be added under the lock while another thread,
        // already outside the lock, is draining. Tasks run in the order they were added, and tasks
        // queued during the drain run in the same loop.
        for (Runnable runnable = taskQueue.poll(); runnable != null; runnable = taskQueue.poll())
        {
            runnable.run();
        }
    }
}
