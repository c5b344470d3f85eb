/*
 * Accepts TLS connections on one local endpoint in a dedicated thread and wraps each accepted
 * socket in a TlsTransport keyed by its remote endpoint. It acts as owner for those connections,
 * receiving their close, message and STUN callbacks. The constructor builds the SSL context from a
 * required keystore and an optional truststore, opens the listening socket, and applies the
 * client-authentication mode and cipher suites; start then runs the accept loop. Requests and
 * responses go out over a matching incoming connection when one exists, and otherwise through an
 * outgoing transport the transport layer creates from the same local endpoint. stopAccepting
 * closes the listening socket, which ends the loop, and closes every registered connection.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.slee.facilities.Tracer;

public class SslAcceptThread extends Thread implements SipTransport, TransportOwner {

    private static final int BACKLOG = 50;
    private final SSLServerSocket serverSocket;
    private final TlsEndpoint localEndpoint;
    private final TlsTransportLayer transportManager;
    private final SipMessageListener messageHandler;
    private final long idleTimeout;
    private final int maxMessageSize;
    private final SslConfiguration keyStoreConfig;
    private final ReloadingTrustManager trustManager;
    private final TransportStats transportStats;

    // source of ids for incoming connections
    private AtomicInteger connectionCounter = new AtomicInteger(0);

    /**
     * Holds one entry per remote endpoint, so a second connection from the same endpoint replaces
     * the first. connectionClosed removes an entry only while it still maps to the closing
     * connection, so closing the older connection leaves the newer entry in place.
     */
    private final Map<Endpoint, TlsTransport> connections =
            new ConcurrentHashMap<Endpoint, TlsTransport>();

    private final Tracer transportTracer;
    private final Tracer connectionTracer;

    private volatile boolean running;

    /**
     * Throws IOException when no keystore file is named, when the keystore cannot be opened or
     * loaded, or when socket creation fails. Security exceptions from JSSE are wrapped in an
     * IOException with the original as cause. The thread name joins the stack name,
     * "/SSL/Accept/", the IP address, a colon and the port. Uncaught exceptions go to the
     * transport layer's timer.
     */
    SslAcceptThread(TlsTransportLayer transportManager, SipMessageListener messageHandler, TlsEndpoint localEndpoint,
            long idleTimeout, int maxMessageSize, SslConfiguration config) throws IOException {
        super(transportManager.getTimer().getStackName() + "/SSL/Accept/" + localEndpoint.getIPAddress() + ":"
                + localEndpoint.getPort());

        setUncaughtExceptionHandler(transportManager.getTimer());

        transportTracer = transportManager.getTimer().getTracer("transport.ssl.incoming");
        connectionTracer = TracerFactory.createTracer(transportTracer, localEndpoint);

        keyStoreConfig = config;
        this.maxMessageSize = maxMessageSize;
        transportStats = transportManager.getTransportStats();

        try {
            KeyManager[] kms = null;
            ReloadingTrustManager[] tms = null;

            if (config.getKeystoreFile() != null && config.getKeystoreFile().length() > 0) {
                KeyStore ks = KeyStore.getInstance(config.getKeystoreType());

                final String keystoreFile = config.getKeystoreFile();
                FileInputStream is;
                try {
                    is = AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>() {
                        public FileInputStream run() throws IOException {
                            return new FileInputStream(keystoreFile);
                        }
                    });
                } catch (PrivilegedActionException e) {
                    throw (IOException) e.getCause();
                }
                // The stream is closed whether or not loading succeeds.
                try {
                    ks.load(is, config.getKeystorePassword().toCharArray());
                } finally {
                    is.close();
                }

                KeyManagerFactory km = KeyManagerFactory.getInstance("sunx509");
                // The keystore password also serves as the password for the private keys.
                km.init(ks, config.getKeystorePassword().toCharArray());

                kms = km.getKeyManagers();
            } else {
                throw new IOException(
                        "A valid keystore containing at least one key entry must be specified for a listening TLS endpoint.");
            }

            String truststoreFile = config.getTruststoreFile();
            // With no truststore, tms stays null and SSLContext.init falls back to the default
            // trust managers. With a truststore, the same ReloadingTrustManager is also kept in a
            // field so handleNewConnection can reload it.
            if (truststoreFile != null && truststoreFile.length() > 0) {
                trustManager = new ReloadingTrustManager(config);
                tms = new ReloadingTrustManager[] { trustManager };
            } else {
                trustManager = null;
            }

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kms, tms, null);

            SSLServerSocketFactory factory = context.getServerSocketFactory();

            // Binds to the endpoint's port and address, with a queue of up to 50 pending
            // connections.
            serverSocket =
                    (SSLServerSocket) factory.createServerSocket(localEndpoint.getPort(), BACKLOG,
                            localEndpoint.getSocketAddress().getAddress());

            // there are three possible values for this option. 0 - disabled, 1 - (needClientAuth) - required, and 2 -
            // (wantClientAuth) - optional.
            switch (config.getClientAuthMode()) {
                case 0: {
                    serverSocket.setNeedClientAuth(false);
                    serverSocket.setWantClientAuth(false);
                    break;
                }
                case 1:
                    serverSocket.setNeedClientAuth(true);
                    break;
                case 2:
                    serverSocket.setWantClientAuth(true);
                    break;
                // Any other mode value leaves the socket's default client-authentication settings
                // untouched.
                default:
                    break;
            }

            List<String> cipherSuites = config.getCipherSuites();
            // An empty list keeps the provider's default cipher suites.
            if (!cipherSuites.isEmpty()) {
                serverSocket.setEnabledCipherSuites(cipherSuites.toArray(new String[cipherSuites.size()]));
            }

        } catch (GeneralSecurityException e) {
            IOException iox = new IOException("Error initializing SSL Context");
            iox.initCause(e);
            throw iox;
        }

        this.transportManager = transportManager;
        this.messageHandler = messageHandler;
        this.localEndpoint = localEndpoint;
        this.idleTimeout = idleTimeout;

        // Set last, so running becomes true only for a fully constructed acceptor.
        running = true;
    }

    /**
     * Blocks in accept until a connection arrives, and enables keep-alive on each accepted socket.
     * An accept failure while the socket is still open is logged and the loop retries. Once
     * stopAccepting has closed the socket, the next failure ends the thread.
     */
    public void run() {
        SSLSocket connectionReceiver = null;

        while (running) {
            connectionTracer.fine("Waiting to accept connection");
            try {
                try {
                    connectionReceiver = AccessController.doPrivileged(new PrivilegedExceptionAction<SSLSocket>() {
                        public SSLSocket run() throws IOException {
                            return (SSLSocket) serverSocket.accept();
                        }
                    });
                } catch (PrivilegedActionException e) {
                    throw (IOException) e.getCause();
                }
                connectionReceiver.setKeepAlive(true);
            } catch (IOException iox) {
                // terminate thread if serverSocket is closed
                if (serverSocket.isClosed()) {
                    return;
                }

                connectionTracer.warning("IOException caught in SSLSocket.accept()", iox);
                continue;
            }

            connectionTracer.fine("connection accepted on SSL socket");

            handleNewConnection(connectionReceiver);
        }
    }

    /**
     * Clearing running first stops the loop and makes sendResponse reject further sends. Closing
     * the socket makes a blocked accept fail, which ends the thread. Each registered connection is
     * then closed.
     */
    void stopAccepting() {
        // this will cause the thread to exit
        running = false;

        try {
            serverSocket.close();
        } catch (IOException io) {
            connectionTracer.warning("IOException caught in acceptSocket.close()", io);
        }

        for (TlsTransport connection : connections.values()) {
            connection.close();
        }
    }

    /**
     * Outgoing connections come from the transport layer instead, as sendRequest and sendResponse
     * do when no incoming connection matches.
     */
    public Connection createConnection(Endpoint endpoint, TransportOwner outgoingConnectionEventListener,
            Tracer transportTracer, long idleTimeout) throws IOException {
        throw new UnsupportedOperationException("may not create outgoing connection from incoming connection manager");
    }

    /**
     * Prefers an incoming connection from the target endpoint. Otherwise the transport layer
     * supplies a transport bound to this acceptor's local endpoint, so the request still leaves
     * from the listening address and port.
     */
    public void sendRequest(SipRequest message, Endpoint endpoint) throws IOException {
        Connection connection = connections.get(endpoint);

        if (connection == null) {
            if (connectionTracer.isFinestEnabled())
                connectionTracer.finest("no incoming connection from " + endpoint + ", try using outgoing connection");

            // make a LOCAL outgoing connection (i.e. from our local addr:port)
            transportManager.getOrCreateTransport(localEndpoint, endpoint).sendRequest(message, endpoint);
            return;
        }

        connection.sendMessage(message);
    }

    /**
     * Throws IOException once stopped. Uses the supplied connection, or else the one registered
     * for the endpoint, but only if it is a TlsTransport; a null or other connection falls through
     * to the outgoing transport. If sending fails, that connection is closed and then passed on to
     * the outgoing transport's sendResponse. Returns whichever connection carried the response.
     */
    public Connection sendResponse(SipResponse message, Endpoint endpoint, Connection connection) throws IOException {
        if (!running)
            throw new IOException("transport not active");

        try {
            if (connection == null) {
                connection = connections.get(endpoint);
            }

            if (connection instanceof TlsTransport) {
                connection.sendMessage(message);

                if (connectionTracer.isFinestEnabled()) {
                    connectionTracer.finest("sendResponse: sending response to endpoint: " + endpoint + ":\n" + message);
                }

                return connection;
            }
        } catch (IOException e) {
            if (connectionTracer.isFinestEnabled()) {
                connectionTracer.finest("sendResponse on " + connection + " failed, try outgoing connection", e);
            }

            connection.close();
        }

        // make a LOCAL outgoing connection (i.e. from our local addr:port)
        return transportManager.getOrCreateTransport(localEndpoint, endpoint).sendResponse(message, endpoint, connection);
    }

    public boolean isReliable() {
        return true;
    }

    public boolean isSecure() {
        return true;
    }

    public Endpoint getEndpoint() {
        return localEndpoint;
    }

    /**
     * On IOException the accepted socket is closed, and nothing is registered or counted.
     */
    private void handleNewConnection(SSLSocket connectionSocket) {
        connectionTracer.finest("newIncomingConnection()");

        try {
            TlsEndpoint remoteEndpoint =
                    new TlsEndpoint((InetSocketAddress) connectionSocket.getRemoteSocketAddress());

            if (trustManager != null) {
                // When a truststore is configured, the trust manager is reloaded before each new
                // connection is built.
                trustManager.reload();
            }

            int connectionId = connectionCounter.getAndIncrement();

            Tracer connectionTracer = TracerFactory.createTracer(transportTracer, localEndpoint, remoteEndpoint);

            final TlsTransport connection = new TlsTransport(transportManager.getTimer(), connectionTracer,
                    transportManager.getBufferPool(), connectionId, this, remoteEndpoint, connectionSocket,
                    keyStoreConfig, transportManager.getScheduler(), transportManager.getTimer()
                            .getFailureLogger(), idleTimeout, maxMessageSize, transportStats);

            // The connection is registered before start, so a close reported by the started
            // connection finds its entry to remove.
            this.connections.put(remoteEndpoint, connection);

            connection.start();

            // The incoming-connection count rises by one here and falls by one in
            // connectionClosed.
            transportStats.incrementConnectionsIn(1);
        } catch (IOException e) {
            connectionTracer.warning("exception processing incoming connection", e);
            try {
                connectionSocket.close();
            } catch (IOException closeError) {
                connectionTracer.warning("IOException caught closing incoming connection socket", closeError);
            }
        }
    }

    public void connectionEstablished(Connection connection) {
    }

    public void connectionClosed(Connection connection) {
        // The cast holds for the connections this acceptor owns, since each is created as a
        // TlsTransport in handleNewConnection.
        TlsTransport tlsConnection = (TlsTransport) connection;

        if (connectionTracer.isFineEnabled())
            connectionTracer.fine("connectionClosed(" + tlsConnection.getKey() + ")");

        connections.remove(tlsConnection.getEndpoint(), tlsConnection);

        transportManager.connectionRemoved(connection);

        transportStats.incrementConnectionsIn(-1);
    }

    public void connectionIdle(Connection connection) {
    }

    public void messageReceived(Connection connection, SipMessage message) {
        // The listener receives this acceptor as the transport and the connection's endpoint as
        // the peer, along with the connection itself for replies.
        TlsTransport tlsConnection = (TlsTransport) connection;

        // Any message that is not a SipRequest is treated as a response and cast accordingly.
        if (message instanceof SipRequest)
            messageHandler.incomingSipRequest((SipRequest) message, this, tlsConnection.getEndpoint(),
                    tlsConnection);
        else
            messageHandler.incomingSipResponse((SipResponse) message, this, tlsConnection.getEndpoint(), tlsConnection);
    }

    public void stunMessageReceived(Connection connection, StunMessage stunMessage) {
        // A bind request is answered on the same connection with a bind response. The response
        // carries the request's transaction id and the socket address of the connection's
        // endpoint. Send failures are traced only at finest level, and any other STUN message is
        // dropped.
        if (stunMessage instanceof StunBindRequest) {
            StunBindResponse response =
                    new StunBindResponse(stunMessage.getTransactionId(), connection.getEndpoint()
                            .getSocketAddress());
            try {
                connection.sendStun(response);
            } catch (IOException e) {
                if (connectionTracer.isFinestEnabled()) {
                    connectionTracer.finest("failed to send STUN bind response", e);
                }
            }
        } else {
            if (connectionTracer.isFinestEnabled()) {
                connectionTracer.finest("unexpected STUN message, dropping: " + stunMessage);
            }
        }
    }

    boolean hasConnection(Endpoint endpoint) {
        // True only while a connection accepted here is registered for that endpoint.
        return connections.containsKey(endpoint);
    }
}
