package com.garsavio.soapra;

import com.garsavio.slee.resources.http.HttpRequest;
import com.garsavio.slee.resources.http.transport.HttpMessageImpl;
import com.garsavio.slee.resources.http.transport.HttpRequestImpl;
import com.garsavio.slee.resources.http.transport.HttpResponseImpl;
import com.garsavio.slee.resources.http.transport.stats.ClientStats;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Client connection that sends outgoing HTTP requests and pairs the responses
 * with the requests still waiting on it.
 */
class HttpClientConnection extends HttpConnectionHandler {

    HttpClientConnection(ConnectionContext config, ClientStats stats, TracerFactory tracerFactory,
                         String name, SelectorThread dispatcher, OutgoingConnectionManager owner,
                         int connectionId, SocketChannel ch, Timer timer) throws IOException {
        super(config, stats, new PrefixedTracer(tracerFactory.createTracer("http.outgoing"), name + "." + connectionId), dispatcher, ch, false);
        this.owner = owner;
        this.connectionId = connectionId;
        this.timer = timer;
    }

    @Override
    protected HttpMessageImpl parseHeader(String header) {
        return HttpMessageParser.parseResponse(this, header);
    }

    /**
     * Process a new response we have received.
     *
     * @param m a newly received response to a request.
     */
    @Override
    protected void dispatchMessage(HttpMessageImpl m) {
        // Responses pair with pendingRequests in send order, so the oldest outstanding request
        // always takes the next response.
        assert !Thread.holdsLock(this);
        assert m instanceof HttpResponseImpl;

        if (tracer.isFinestEnabled()) {
            tracer.finest("processMessage()");
        }

        // Get the next output item that we are supposed to be paired with this response.
        PendingRequest pair = null;
        boolean closeConnection = false;
        List<PendingRequest> retryList = null;
        synchronized (this) {
            if (pendingRequests.isEmpty()) {
                tracer.warning("Unexpected server output with no pending requests");
                if (tracer.isFinestEnabled()) {
                    tracer.finest("processMessage(): no output item to pair up!");
                }
                // A response with nothing outstanding cannot be attributed, so the connection is
                // closed.
                closeConnection = true;
            } else {
                pair = pendingRequests.removeFirst();
                getStats().incrementRequestsActive(-1);

                // If the server is HTTP 1.0 then it isn't (certain to be) able to do Connection: keep-alive...
                if (m.getVersion().getMinor() < 1) {
                    // As in the Connection: close case, requests still pending are resubmitted.
                    tracer.fine("Remote server does not support HTTP/1.1");
                    if (tracer.isFinestEnabled()) {
                        tracer.finest("processMessage(): saw a HTTP/1.0 header, closing connection after this request");
                    }
                    closeConnection = true;
                    retryList = new ArrayList<PendingRequest>(pendingRequests);
                    getStats().incrementRequestsActive(-pendingRequests.size());
                    pendingRequests.clear();
                }

                // If the other side asks to close the connection then we need to close it after
                // this message and resend any remaining exchanges.
                else if ("close".equalsIgnoreCase(m.getHeader("Connection"))) {
                    tracer.fine("Remote server does not support persistent connections");
                    if (tracer.isFinestEnabled()) {
                        tracer.finest("processMessage(): saw a Connection: close header, closing connection after this request");
                    }
                    closeConnection = true;
                    // Requests behind this one are copied and cleared so that closeImpl does not
                    // also fail them; they are resubmitted through the manager below. The header
                    // match is case-insensitive.
                    retryList = new ArrayList<PendingRequest>(pendingRequests);
                    getStats().incrementRequestsActive(-pendingRequests.size());
                    pendingRequests.clear();
                }
            }
        }

        // We need to request the connection goes away because the other side either
        // doesn't understand it or is trying to tell us something.
        if (closeConnection)
            close();

        // Resubmission happens after close and outside the monitor. The manager chooses the
        // connection again and counts each request as a new send.
        if (retryList != null) {
            // If we have any previous exchanges we were planning to send resubmit them
            // for sending.
            for (PendingRequest request : retryList) {
                owner.sendRequest(request.requestId, request.request);
            }
        }

        // Do we have a pending message?
        if (pair == null)
            return;

        // We have a response that matches a queued request, so send it to the listeners.
        getStats().sampleResponseTime(System.nanoTime() - pair.sentAt);
        if (tracer.isFinestEnabled()) {
            tracer.finest("notifying incoming response for " + pair.requestId + ": " +
                    ((HttpResponseImpl) m).getStatusCode() + " " + ((HttpResponseImpl) m).getStatusReason());
        }
        // Called with this monitor released; incomingResponse may send queued requests on this
        // same connection through sendRequest.
        owner.incomingResponse(connectionId, pair.requestId, (HttpResponseImpl) m);
    }

    /**
     * Handle errors on inbound messages.
     *
     * @param e the message containing response data.
     */
    @Override
    protected void processMessageError(HttpResponseImpl e) {
        // The error stands in for the response of the oldest pending request, which keeps the FIFO
        // pairing intact.
        assert !Thread.holdsLock(this);

        if (tracer.isFinestEnabled())
            tracer.finest("processMessageError()");

        getStats().incrementErrorsRx(1);
        PendingRequest pair = null;
        synchronized (this) {
            if (pendingRequests.isEmpty()) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("processMessageError(): no output item to pair up!");
                }
            } else {
                pair = pendingRequests.removeFirst();
            }
        }

        // If we don't have a message in the queue then we have no way of knowing which
        // request the error belongs to. So we just close the connection.
        if (pair == null) {
            // With nothing pending, the error cannot be attributed, so the connection is closed.
            close();
            return;
        }

        getStats().incrementRequestsActive(-1);

        // We've paired up the response and the request so we can reflect the
        // error to the transaction layer.
        owner.incomingResponse(connectionId, pair.requestId, e);
    }

    /**
     * Handle the end of input by closing the connection.
     */
    @Override
    protected void onInputClosed() {
        assert !Thread.holdsLock(this);

        tracer.finest("processReadEOF()");

        super.onInputClosed();

        // Let's get away from here.
        close();
    }

    /**
     * Process a read error on the connection.
     *
     * @param e an exception detailing the error
     */
    @Override
    protected void onReadError(IOException e) {
        assert !Thread.holdsLock(this);

        if (tracer.isFinestEnabled()) {
            tracer.finest("processReadError()", e);
        }

        // A read error was detected for this connection. The only thing we can do here is load up all
        // the pending exchanges and generate error responses for each of them flagging that they're dead.
        final List<PendingRequest> failed;
        // All outstanding requests fail together, and each one counts as a receive error.
        synchronized (HttpClientConnection.this) {
            failed = new ArrayList<PendingRequest>(pendingRequests);
            getStats().incrementRequestsActive(-pendingRequests.size());
            getStats().incrementErrorsRx(pendingRequests.size());
            pendingRequests.clear();
        }

        // Now send out each of the responses in turn.
        for (PendingRequest request : failed) {
            owner.incomingResponse(connectionId, request.requestId,
                    new HttpResponseImpl(500, "read error: " + e.getMessage()));
        }
    }

    /**
     * Process a write error on the connection.
     *
     * @param e an exception detailing the error
     */
    @Override
    protected void onWriteError(IOException e) {
        assert !Thread.holdsLock(this);

        // Unlike onReadError, this counter grows by 1 however many requests fail.
        getStats().incrementErrorsTx(1);

        if (tracer.isFinestEnabled()) {
            tracer.finest("processWriteError()", e);
        }

        // A write error was detected for this connection. The only thing we can do here is load up all
        // the pending exchanges and generate error responses for each of them flagging that they're dead.
        final List<PendingRequest> failed;
        synchronized (HttpClientConnection.this) {
            failed = new ArrayList<PendingRequest>(pendingRequests);
            getStats().incrementRequestsActive(-pendingRequests.size());
            pendingRequests.clear();
        }

        // Now send out each of the responses in turn.
        for (PendingRequest request : failed) {
            owner.incomingResponse(connectionId, request.requestId,
                    new HttpResponseImpl(500, "write error: " + e.getMessage()));
        }
    }

    /**
     * Process notification that the connection has been established and is now ready to use
     */
    @Override
    protected void processConnectionEstablished() {
        assert !Thread.holdsLock(this);

        if (tracer.isFinestEnabled())
            tracer.finest("processConnectionEstablished()");

        // The manager raises this slot's capacity from 0 here, so queued requests start flowing
        // only once the connection is up.
        owner.connectionEstablished(connectionId);
        getStats().incrementConnectionsOpened(1);
    }

    /**
     * Process an exception that occurred when trying to establish this connection. We track
     * this in a statistic.
     *
     * @param e the error reported when the connection failed
     */
    @Override
    protected void onConnectFailed(IOException e) {
        // Only counted here; no owner callback is made.
        getStats().incrementConnectionsRejected(1);
    }

    /**
     * Notify listeners that we have had to close.
     */
    @Override
    public void closeImpl() {
        super.closeImpl();

        // The owner is told first, so the slot is removed before the failed requests reach
        // incomingResponse, whose fillConnection then finds no slot and returns.
        assert !Thread.holdsLock(this);

        // Tell the connection manager.
        owner.connectionClosed(connectionId);

        // Notify any requests that were still waiting a response that the server closed on
        // them.
        final List<PendingRequest> failed;
        synchronized (HttpClientConnection.this) {
            // open=false lets a pending idle check return without closing again.
            open = false;
            failed = new ArrayList<PendingRequest>(pendingRequests);
            getStats().incrementRequestsActive(-pendingRequests.size());
            getStats().incrementErrorsTx(pendingRequests.size());
            pendingRequests.clear();
        }
        for (PendingRequest r : failed) {
            owner.incomingResponse(connectionId, r.requestId, new HttpResponseImpl(500, "server closed connection"));
        }
    }

    /**
     * Send an HTTP request to the target server.
     *
     * @param requestId the id to associate with any response
     * @param request   the request to send
     * @return true if the request was written, or false if the connection's output is closed.
     */
    synchronized boolean sendRequest(RequestId requestId, HttpRequest request) {
        if (tracer.isFinestEnabled()) {
            tracer.finest("sendRequest(" + requestId + ")");
        }

        // Are we open?
        if (isOutputClosed())
            return false;

        // Remove headers that the connection sets itself.
        request.removeHeader("content-length");
        // Both headers are stripped from the caller's request object, and encodeRequest recomputes
        // Content-Length.
        request.removeHeader("connection");

        // Encode the request
        ByteBuffer requestBuf = encodeRequest(request);
        ByteBuffer contentBuf = request.getContentBuffer();

        // The write and the addLast both happen under this monitor, and dispatchMessage pairs
        // under the same monitor, so a fast response cannot be paired before its entry exists.
        markActivity();
        if (contentBuf == null)
            write(requestBuf);
        else
            writeBuffers(new ByteBuffer[]{requestBuf, contentBuf});

        // Create a message to track the exchange record.
        long timeout = serverConfig.getBytesRead();

        // The value from getBytesRead() is used as the per-request response timeout, in
        // milliseconds.
        getStats().incrementRequestsActive(1);

        PendingRequest output = new PendingRequest(requestId, request, timeout, TimeUnit.MILLISECONDS);

        // Add the response to the list.
        pendingRequests.addLast(output);

        // Set a timeout
        scheduleRequestTimeout(timeout, TimeUnit.MILLISECONDS);

        // Returns false only when output is already closed; callers then requeue the request.
        return true;
    }

    /**
     * Callers hold this monitor. There is one timer task at a time, and it watches only the oldest
     * pending request; later requests are covered when it reschedules.
     */
    private void scheduleRequestTimeout(long timeout, TimeUnit unit) {
        assert Thread.holdsLock(this);

        if (requestTimeoutScheduled)
            return;

        requestTimeoutScheduled = true;
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    checkRequestTimeout();
                } catch (Exception e) {
                    tracer.severe("Request task error", e);
                }
            }
        }, unit.toMillis(timeout));
    }

    /**
     * Arms the idle check once, getBytesWritten() ms ahead; later activity does not move it.
     */
    private void abortOnWriteOverflow() {
        assert Thread.holdsLock(this);

        // Check if the task is already scheduled.
        if (idleTimeoutScheduled)
            return;

        idleTimeoutScheduled = true;
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    checkIdleTimeout();
                } catch (Exception e) {
                    tracer.severe("Idle task error", e);
                }
            }
        }, serverConfig.getBytesWritten());
    }

    /**
     * Private and called only from sendRequest, so only sends count as activity; received
     * responses do not.
     */
    private void markActivity() {
        assert Thread.holdsLock(this);
        lastActivityTime = System.currentTimeMillis();
        abortOnWriteOverflow();
    }

    private void checkRequestTimeout() {
        assert !Thread.holdsLock(this);

        PendingRequest output;
        synchronized (this) {
            requestTimeoutScheduled = false;
            if (pendingRequests.isEmpty())
                return;

            output = pendingRequests.getFirst();
            // E.g. a 3000 ms timeout sent 1000 ms ago leaves 2e9 ns, so the check is rescheduled
            // for that remainder rather than the full timeout.
            long timeout = output.remainingNanos(System.nanoTime());
            if (timeout > 0) {
                scheduleRequestTimeout(timeout, TimeUnit.NANOSECONDS);
                return;
            }
        }

        // Connection has timed out.
        getStats().incrementRequestsTimedOut(1);
        if (tracer.isFinestEnabled()) {
            tracer.finest("checkRequestTimeout(): request " + output.requestId + " timed out, closing down");
        }

        // One overdue request closes the whole connection.
        tracer.fine("Timed out waiting for a response");

        // We will close down the connection.
        close();
    }

    private void checkIdleTimeout() {
        assert !Thread.holdsLock(this);
        synchronized (this) {
            idleTimeoutScheduled = false;
            long timeNow = System.currentTimeMillis();

            // The check re-arms while anything is pending or the last send falls within the
            // window. E.g. with a 60000 ms window: a send at 0 arms a check for 60000, and a send
            // at 50000 makes that check re-arm. It then fires at 120000, so closing can lag the
            // last send by almost two windows.
            if (!pendingRequests.isEmpty() || (timeNow - lastActivityTime) < serverConfig.getBytesWritten()) {
                abortOnWriteOverflow();
                return;
            }
            if (!open)
                return;
        }

        tracer.fine("Connection is idle, closing");
        if (tracer.isFinestEnabled()) {
            tracer.finest("checkIdleTimeout(): connection is idle, closing it down");
        }
        close();
    }

    private ByteBuffer encodeRequest(HttpRequest request) {
        StringBuffer sb = ((HttpRequestImpl) request).encodeHeader();

        if (request.getHeader("user-agent") == null) {
            sb.append("User-Agent: ").append(owner.getServerName()).append("\r\n");
        }

        String te = request.getHeader("transfer-encoding");
        // Content-Length is added only when there is no transfer encoding or it is exactly
        // "identity"; for any other value, no length header is added.
        if (te == null || te.equals("identity"))
            sb.append("Content-Length: ").append(request.getContentLength()).append("\r\n");

        // A blank line ends the header block; the body goes in a separate buffer.
        sb.append("\r\n");
        return ASCII.encode(CharBuffer.wrap(sb));
    }

    @Override
    protected ClientStats getStats() {
        // The cast holds because the constructor passes a ClientStats to super.
        return (ClientStats) super.getStats();
    }

    /**
     * Object used by the connection to track output that has been written into a
     * connection but which is still waiting for a response.
     */
    private static class PendingRequest {
        final RequestId requestId;
        final HttpRequest request;
        final long sentAt;
        final long timeoutNanos;

        PendingRequest(RequestId requestId, HttpRequest request, long timeout, TimeUnit unit) {
            this.requestId = requestId;
            this.request = request;
            sentAt = System.nanoTime();
            // Converted once to ns; e.g. 2000 ms gives 2,000,000,000.
            timeoutNanos = unit.toNanos(timeout);
        }

        long remainingNanos(long now) {
            // Negative once overdue. Based on nanoTime, so wall-clock changes do not affect it.
            return timeoutNanos - (now - sentAt);
        }
    }

    private boolean requestTimeoutScheduled;
    private boolean idleTimeoutScheduled;
    private long lastActivityTime;

    private final Timer timer;
    private final OutgoingConnectionManager owner; // Manager that owns us.
    /**
     * Ordered oldest first, matching the order responses arrive; guarded by this.
     */
    private final LinkedList<PendingRequest> pendingRequests = new LinkedList<PendingRequest>(); // <PendingRequest>
    private final int connectionId; // Tag used by our owner to distinguish connections.
    private boolean open = true;
}
