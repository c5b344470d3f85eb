package com.garsavio.soapra;

import com.garsavio.slee.resources.http.HttpRequest;
import com.garsavio.slee.resources.http.HttpResponse;
import com.garsavio.slee.resources.http.transport.stats.ServerStats;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Timer;

import javax.slee.facilities.Tracer;

/**
 * Manager for incoming HTTP connection. This class is responsible for
 * accepting incoming connections and passing incoming and outgoing data
 * between the resource adaptor and the incoming connection(s).
 */
class IncomingConnectionManager implements ConnectionFactory {

    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------

    /**
     * Construct an incoming connection manager and its acceptor. Incoming
     * requests are handed off to the supplied listener.
     *
     * @param config runtime configuration parameters
     * @param context tracer factory
     * @param requestHandler passed to the acceptor and to each connection
     * @param responseHandler the handler for incoming requests and request timeouts
     * @param timer the timer threadpool
     * @throws IOException if the acceptor could not be created
     */
    IncomingConnectionManager(ConnectionContext config, TracerFactory context,
                              SelectorThread requestHandler, HttpListener responseHandler, Timer timer)
            throws IOException {

        this.config = config;
        this.stats = config.getServerStats();
        this.requestHandler = requestHandler;
        this.responseHandler = responseHandler;
        this.timer = timer;

        // The address from config.getRemoteAddress() is the one the acceptor is given and the one
        // getLocalAddress() reports.
        localAddress = config.getRemoteAddress();
        selector =
                new Acceptor(context, "http.incomingmanager", requestHandler, this, localAddress);

        this.context = context;
        tracer = context.createTracer("http.incomingmanager");
    }

    //-----------------------------------------------------------------------
    // Methods from ConnectionFactory
    //-----------------------------------------------------------------------

    public AbstractSocketConnection accept(SocketChannel channel)
            throws IOException {
        // The id is chosen and the connection stored under one lock, so two accepts cannot get the
        // same id. removeConnection and sendResponse lock the same map.
        synchronized (connections) {

            // pick number for new connection
            ++connectionCounter;
            // With the counter starting at 1, the first id is 2. After int overflow the counter
            // runs through negative values; 0 is skipped, and ids still in the map are stepped
            // over.
            while (connectionCounter == 0 || connections.get(connectionCounter) != null) {
                // number in use, keep looking
                ++connectionCounter;
            }
            ServerConnection connection = new ServerConnection(config, stats, context, requestHandler,
                    channel, this, connectionCounter, timer);
            if (tracer.isFinestEnabled()) {
                tracer.finest("new connection: " + connection);
            }
            // The connection is registered before start, so it can already be found by id once it
            // runs.
            connections.put(connectionCounter, connection);
            connection.start();
            return connection;
        }
    }

    public void stop() {
        // Only the acceptor is closed; connections already in the map are not touched here.
        selector.close();
    }

    //-----------------------------------------------------------------------
    // Methods for use by ServerConnections
    //-----------------------------------------------------------------------

    /**
     * Remove a (closed) connection from the map.
     *
     * @param connectionId the connection ID to remove
     */
    void removeConnection(int connectionId) {
        synchronized (connections) {
            connections.remove(connectionId);
        }
    }

    /**
     * Handle an incoming request.
     *
     * @param id the id of the request
     * @param request the request
     */
    void incomingRequest(RequestId id, HttpRequest request) {
        if (tracer.isFinestEnabled()) {
            tracer.finest("incomingRequest( " + id + ")");
        }
        // Counted before the listener is called, so the count includes requests whose handling
        // throws.
        stats.incrementRequestsReceived(1L);
        responseHandler.incomingHttpRequest(id, request);
    }

    /**
     * Handle an incoming request timeout.
     *
     * @param id the id of the request
     */
    void requestTimeout(RequestId id) {
        if (tracer.isFinestEnabled()) {
            tracer.finest("requestTimeout( " + id + ")");
        }
        stats.incrementRequestsTimedOut(1L);
        responseHandler.incomingHttpRequestTimeout(id);
    }

    /**
     * Send a response to an incoming request on the connection it arrived on.
     *
     * @param id the id of the request
     * @param response the response to send
     * @return false if the connection is no longer present, otherwise the
     *         result of sending the response on the connection
     */
    boolean sendResponse(RequestId id, HttpResponse response) {
        if (tracer.isFinestEnabled()) {
            tracer.finest("sendResponse( " + id + ")");
        }
        // Only ids of requests received on this server's connections can be answered here.
        if (!id.isFromServer())
            throw new IllegalArgumentException("trying to reply to an outgoing request");

        ServerConnection connection;
        synchronized (connections) {
            // Only the lookup happens under the lock. The send runs outside it, so a slow send
            // does not hold up accept or removal, and the connection can be removed in between.
            connection = (ServerConnection) connections.get(id.getConnectionId());
        }

        if (connection == null) {
            // connection is no longer registered
            if (tracer.isFinestEnabled()) {
                tracer.finest("sendResponse( " + id + "), not sending as no connection");
            }
            return false;
        }

        // Counted once a connection is found, whatever sendResponse returns.
        stats.incrementResponsesSent(1L);

        return connection.sendResponse(id, response);
    }
    //-----------------------------------------------------------------------
    // Getters
    //-----------------------------------------------------------------------

    InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    String getServerName() {
        return config.getLocalHost();
    }

    ServerStats getStats() {
        return stats;
    }

    //-----------------------------------------------------------------------
    // Private members
    //-----------------------------------------------------------------------

    // counter for connection IDs
    private int connectionCounter = 1;

    // System configuration
    private final ConnectionContext config;

    // Stats for the whole server
    private final ServerStats stats;

    // The acceptor
    private final Acceptor selector;

    // passed to the acceptor and to each connection
    private final SelectorThread requestHandler;

    // receives incoming requests and request timeouts
    private final HttpListener responseHandler;

    /**
     * Handed to every ServerConnection created in accept.
     */
    private final Timer timer;

    // Address of the local endpoint of the connection
    private final InetSocketAddress localAddress;

    // Map connection number to connection
    private final IntHashMap connections = new IntHashMap();

    // tracing facility
    private final TracerFactory context;
    private final Tracer tracer;

}
