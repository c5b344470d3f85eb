package com.garsavio.soapra;

import com.garsavio.slee.resources.http.HttpRequest;
import com.garsavio.slee.resources.http.HttpResponse;
import com.garsavio.slee.resources.http.transport.HttpRequestImpl;
import com.garsavio.slee.resources.http.transport.HttpResponseImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Timer;

/**
 * The HTTP stack for incoming and outgoing connections.
 * 
 */
public class HttpStack {
    /**
     * Create an HTTP client.
     * 
     * @param tracerFactory the factory for tracers
     * @param maxRequestsPerConnection the number of requests to serve per connection. Must be greater than zero.
     * @param bytesRead the maximum size of an incoming message
     * @param bytesWritten the maximum size of an outgoing message
     * @param pendingCount the maximum number of outgoing messages that are ready to send
     * @param readTimeout the maximum amount of time (in milliseconds) to allow a message to be read
     * @param writeTimeout the maximum amount of time (in milliseconds) to allow a message to be written
     * @param outstandingCount the maximum number of active requests to handle on a connection at any one time
     * @param handler the listener to notify when events occur
     * @param listenHost the host name for the configuration
     */
    public HttpStack(TracerFactory tracerFactory, final int maxRequestsPerConnection, final long bytesRead, final long bytesWritten,
            final int pendingCount, final long readTimeout, final long writeTimeout, final int outstandingCount, HttpListener handler,
            final String listenHost) throws IOException {
        // Client-only stack: every client setting comes from the arguments. listenHost is reported
        // as the remote host.
        this(new ConnectionContext.NullClientContext() {
            @Override
            public int getMaxRequestsPerConnection() {
                return maxRequestsPerConnection;
            }

            @Override
            public long getBytesRead() {
                return bytesRead;
            }

            @Override
            public long getBytesWritten() {
                return bytesWritten;
            }

            @Override
            public int getPendingCount() {
                return pendingCount;
            }

            @Override
            public long getReadTimeout() {
                return readTimeout;
            }

            @Override
            public long getWriteTimeout() {
                return writeTimeout;
            }

            @Override
            public int getOutstandingCount() {
                return outstandingCount;
            }

            @Override
            public String getRemoteHost() {
                return listenHost;
            }
        }, tracerFactory, handler);
    }

    /**
     * Create an HTTP server.
     * 
     * @param tracerFactory the factory for tracers
     * @param listenAddress the address to listen on
     * @param openedTime open time for accepted connections, in milliseconds
     * @param idleTimeout idle timeout for accepted connections, in milliseconds
     * @param outstandingCount maximum active requests on an incoming connection
     * @param handler the listener to notify when events occur
     * @param listenHost the local host name
     */
    public HttpStack(TracerFactory tracerFactory, final InetSocketAddress listenAddress, final long openedTime, final long idleTimeout,
            final int outstandingCount, HttpListener handler, final String listenHost) throws IOException {
        // Server-only stack: listenAddress is reported as getRemoteAddress, which the main
        // constructor requires to be non-null as the listen address.
        this(new ConnectionContext.NullServerContext() {
            @Override
            public InetSocketAddress getRemoteAddress() {
                return listenAddress;
            }

            @Override
            public long getOpenedTime() {
                return openedTime;
            }

            @Override
            public long getIdleTimeout() {
                return idleTimeout;
            }

            @Override
            public int getOutstandingCount() {
                return outstandingCount;
            }

            @Override
            public String getLocalHost() {
                return listenHost;
            }
        }, tracerFactory, handler);
    }

    /**
     * Create an HTTP client and server.
     * 
     * @param tracerFactory the factory for tracers
     * @param listenAddress the address to listen on
     * @param openedTime open time for accepted connections, in milliseconds
     * @param idleTimeout idle timeout for accepted connections, in milliseconds
     * @param maxRequestsPerConnection the number of requests to serve per connection. Must be greater than zero.
     * @param bytesRead the maximum number of bytes to read from a connection
     * @param bytesWritten the maximum number of bytes to write to a connection
     * @param pendingCount the maximum number of outgoing messages that are ready to send
     * @param readTimeout the maximum amount of time (in milliseconds) to allow a message to be read
     * @param writeTimeout the maximum amount of time (in milliseconds) to allow a message to be written
     * @param outstandingCount maximum active requests on a connection
     * @param handler the listener to notify when events occur
     * @param remoteHost the remote host name
     * @param listenHost the local host name
     */
    public HttpStack(TracerFactory tracerFactory, final InetSocketAddress listenAddress, final long openedTime, final long idleTimeout,
            final int maxRequestsPerConnection, final long bytesRead, final long bytesWritten, final int pendingCount, final long readTimeout,
            final long writeTimeout, final int outstandingCount, HttpListener handler, final String remoteHost, final String listenHost)
            throws IOException {
        // Both roles: isNullContext and isUnbound both return true. So listenAddress must be
        // non-null and maxRequestsPerConnection at least 1, or the main constructor throws.
        this(new ConnectionContext() {
            @Override
            public InetSocketAddress getRemoteAddress() {
                return listenAddress;
            }

            @Override
            public long getOpenedTime() {
                return openedTime;
            }

            @Override
            public long getIdleTimeout() {
                return idleTimeout;
            }

            @Override
            public String getLocalHost() {
                return listenHost;
            }

            @Override
            public int getMaxRequestsPerConnection() {
                return maxRequestsPerConnection;
            }

            @Override
            public long getBytesRead() {
                return bytesRead;
            }

            @Override
            public long getBytesWritten() {
                return bytesWritten;
            }

            @Override
            public int getPendingCount() {
                return pendingCount;
            }

            @Override
            public long getReadTimeout() {
                return readTimeout;
            }

            @Override
            public long getWriteTimeout() {
                return writeTimeout;
            }

            @Override
            public int getOutstandingCount() {
                return outstandingCount;
            }

            @Override
            public String getRemoteHost() {
                return remoteHost;
            }

            @Override
            public boolean isNullContext() {
                return true;
            }

            @Override
            public boolean isUnbound() {
                return true;
            }
        }, tracerFactory, handler);
    }

    /**
     * Creates an HTTP client, server or both.
     * 
     * @param config the configuration to apply
     * @param tracerFactory the factory for tracers
     * @param listener the listener to notify when events occur
     */
    public HttpStack(ConnectionContext config, TracerFactory tracerFactory, HttpListener listener)
            throws IOException {
        // isNullContext selects the server role and isUnbound the client role. At least one must
        // hold.
        if (!config.isNullContext() && !config.isUnbound()) {
            throw new IllegalArgumentException("config must be server, client or both");
        }

        // The server role listens on the address given by getRemoteAddress.
        if (config.isNullContext() && config.getRemoteAddress() == null) {
            throw new IllegalArgumentException("server config must specify a listen address");
        }

        // The client role needs maxRequestsPerConnection of at least 1.
        if (config.isUnbound() && config.getMaxRequestsPerConnection() <= 0) {
            throw new IllegalArgumentException("client config must allow at least one outgoing connection");
        }

        // Create the reactor
        this.config = config;
        this.tracerFactory = tracerFactory;
        // One selector thread serves the server and every client manager.
        this.ioLoop = new SelectorThread(tracerFactory.createTracer("http.ioloop"));
        this.listener = listener;
        // A daemon timer, so it never keeps the JVM alive. It is shared by all connection
        // managers.
        this.timer = new Timer(true);

        // Create the server if required
        if (config.isNullContext()) {
            // The server is created before the selector thread is started below.
            try {
                this.server = new IncomingConnectionManager(config, tracerFactory, ioLoop, listener, timer);
            } catch (IOException e) {
                // The I/O thread has not started, so stop() would throw; the selector is closed here.
                timer.cancel();
                try {
                    ioLoop.getSelector().close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        } else {
            this.server = null;
        }

        // Create clientsByAuthority if required
        if (config.isUnbound()) {
            // A null map marks a stack without the client role; the send methods check for it.
            // Managers are added per authority on first use.
            this.clientsByAuthority = new HashMap<String, OutgoingConnectionManager>();
        } else {
            this.clientsByAuthority = null;
        }

        // Start the reactor
        this.ioLoop.startInGroup(null, "HTTP-IO");
    }

    /**
     * Stops the client or server
     */
    public void stop() {
        // Stops the shared selector thread, which halts both incoming and outgoing connections.
        ioLoop.stop();
        timer.cancel();
    }

    /**
     * Stops the server. This stops only the incoming connections from being served.
     */
    public void stopServer() {
        // A client-only stack has no server, so there is nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Creates a new request.
     * 
     * @param method the HTTP request method
     * @param url the request URL
     * @return the created request, to be populated before it is sent
     */
    public HttpRequest createRequest(String method, URL url) {
        return new HttpRequestImpl(method, url);
    }

    /**
     * Creates a response with the given status and reason.
     */
    public HttpResponse createResponse(int status, String reason) {
        return new HttpResponseImpl(status, reason);
    }

    /**
     * Obtains a request id from the client connection manager for the request's authority.
     * 
     * @param request the HTTP request
     * @return the request id to use with {@link #sendRequestOn}
     */
    public RequestId sendRequest(HttpRequest request) throws IOException {
        // First of two steps: this reserves an id from the manager for the request URL's
        // authority, and sendRequestOn then sends with it. Both look up the manager by authority,
        // so the URL must not change between the calls.
        if (clientsByAuthority == null)
            throw new UnsupportedOperationException("Can't send outgoing requests via this manager");
        return getClientFor(request).createRequestId();
    }

    /**
     * Sends a request using the given request id.
     * 
     * @param requestId the request id of the request
     * @param request the request to be sent
     */
    public void sendRequestOn(RequestId requestId, HttpRequest request) throws IOException {
        if (clientsByAuthority == null)
            throw new UnsupportedOperationException("Can't send outgoing requests via this manager");
        // The same authority lookup as sendRequest, so the id goes back to the manager that issued
        // it.
        getClientFor(request).sendRequest(requestId, request);
    }

    /**
     * Sends a response for a matching request id.
     * 
     * @param requestId the request id of the request being answered
     * @param response the response to be sent
     */
    public boolean sendResponse(RequestId requestId, HttpResponse response) {
        if (server == null)
            throw new UnsupportedOperationException("Can't send responses via this manager (it does not receive requests)");
        // Returns whatever the server's sendResponse reports for this id.
        return server.sendResponse(requestId, response);
    }

    public InetSocketAddress getListenAddress() {
        // Null when the stack has no server role.
        return (server == null ? null : server.getLocalAddress());
    }

    /**
     * One manager per URL authority string, created under the map's lock so concurrent first
     * requests share it. "host" and "host:80" are different keys, so they get separate managers.
     */
    private OutgoingConnectionManager getClientFor(HttpRequest request) throws UnknownHostException {
        URL url = request.getRequestURL();
        String authority = url.getAuthority();
        synchronized (clientsByAuthority) {
            OutgoingConnectionManager ocm = clientsByAuthority.get(authority);
            if (ocm == null) {
                int port = url.getPort();
                InetSocketAddress remoteAddress = new InetSocketAddress(PrivilegedSocketOps.getByName(url.getHost()), (port == -1 ? 80 : port));
                // Connection ids run 0, 1, 2 and on, in order of each authority's first use. They
                // are incremented under the map's lock.
                ocm = new OutgoingConnectionManager(config, tracerFactory, authority, ioLoop, listener, remoteAddress, timer, nextConnectionId++);
                clientsByAuthority.put(authority, ocm);
            }
            return ocm;
        }
    }

    /**
     * Only read and changed while holding the clientsByAuthority lock.
     */
    private int nextConnectionId = 0;
    private final HashMap<String, OutgoingConnectionManager> clientsByAuthority;
    private final SelectorThread ioLoop;
    private final HttpListener listener;
    private final Timer timer;
    private final IncomingConnectionManager server;
    private final ConnectionContext config;
    private final TracerFactory tracerFactory;
}
