/*
 * Manages TLS transport. It runs one accept thread per listening endpoint and holds outgoing
 * connections keyed by peer endpoint. It picks a transport for a local and peer pair, checking a
 * cache first and then the listening points, and prefers an accepted connection from that peer
 * over a new outgoing one. The monitor of this object guards the listener map, and the outgoing
 * connection map is guarded by its own monitor. start must run before connections use the shared
 * SSL configuration, and before setCRL or getCRL are called.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.cert.X509CRL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.slee.facilities.Tracer;

import com.garsavio.soapra.BufferPool;
import com.garsavio.soapra.PooledBufferPool;

public class TlsTransportLayer implements SipStackServices, ConnectionManager {


    /**
     * Settings are read from stack properties; when a property is absent, the DEFAULT_ constant
     * below is used instead.
     */
    public TlsTransportLayer(SipStackImpl sipStack, SipTransportManager provider) throws IOException {

        this.sipStack = sipStack;
        this.tracer = sipStack.getTracer("transport.ssl");
        this.provider = provider;

        this.maxConnections = sipStack.getIntProperty("opencloud.sip.ssl.maxConnections", DEFAULT_MAX_CONNECTIONS);
        this.maxDepth = sipStack.getIntProperty("opencloud.sip.ssl.maxDepth", DEFAULT_MAX_DEPTH);
        this.queueTimeout = sipStack.getIntProperty("opencloud.sip.ssl.queueTimeout", DEFAULT_QUEUE_TIMEOUT);
        this.reconnectTimeout = sipStack.getIntProperty("opencloud.sip.ssl.reconnectTimeout", DEFAULT_RECONNECT_TIMEOUT);
        this.idleTimeout = sipStack.getIntProperty("opencloud.sip.ssl.idleTimeout", DEFAULT_IDLE_TIMEOUT);
        this.maxContentLength = sipStack.getIntProperty("opencloud.sip.ssl.maxContentLength", DEFAULT_MAX_CONTENT_LENGTH);


        // The configuration's createSslContext returns whatever context start last installed, so
        // the context can be replaced without rebuilding the configuration. It is null until start
        // has run.
        this.sslParameters = new SslConfiguration(sipStack.getProperty("opencloud.sip.ssl.keystore", "sip-ra-ssl.keystore"),
                sipStack.getProperty("opencloud.sip.ssl.keystoretype", "jks"),
                sipStack.getProperty("opencloud.sip.ssl.keystorepassword", ""),
                sipStack.getProperty("opencloud.sip.ssl.truststore", "sip-ra-ssl.truststore"),
                sipStack.getProperty("opencloud.sip.ssl.truststoretype", "jks"),
                sipStack.getProperty("opencloud.sip.ssl.truststorepassword", ""),
                sipStack.getProperty("opencloud.sip.ssl.crlurl", ""),
                sipStack.getIntProperty("opencloud.sip.ssl.crlrefreshtimeout", 86400),
                sipStack.getIntProperty("opencloud.sip.ssl.crlloadfailureretrytimeout", 300),
                sipStack.getIntProperty("opencloud.sip.ssl.crlnocrlloadfailureretrytimeout", 300),
                sipStack.getProperty("opencloud.sip.ssl.clientauthentication", "NEED"),
                sipStack.getProperty("opencloud.sip.ssl.ciphersuites", null)) {

            // The field is read on every call, so listeners and connections built earlier pick up
            // a context installed later by start.
            @Override
            public SslContext createSslContext() {
                return sslContext;
            }

        };

    }

    /**
     * Builds a new context from the same configuration; setCRL and getCRL act on whichever context
     * is current.
     */
    public synchronized void start() {
        // Each call replaces the context, so a CRL set on the previous context does not carry
        // over.
        sslContext = new SslContext(this, sslParameters);
    }

    public void stop() {

        // Each outgoing connection is shut down and removed through the iterator while the map's
        // own lock is held.
        synchronized (streamsByEndpoint) {
            final Iterator iter = streamsByEndpoint.values().iterator();
            while (iter.hasNext()) {
                ((SslConnection) iter.next()).shutdown();
                iter.remove();
            }
        }

        // A copy of the keys is iterated because deleteListeningPoint removes entries from the
        // same map.
        for (Endpoint endpoint : new HashSet<Endpoint>(listenersByEndpoint.keySet())) {
            deleteListeningPoint(endpoint);
        }

    }

    @Override
    public SipTransport getSipTransport(Endpoint localEndpoint, Endpoint peer) throws IOException {

        // A local endpoint that is not a TlsEndpoint skips the search and ends in the IOException
        // below.
        if (localEndpoint instanceof TlsEndpoint) {

            final boolean finest = tracer.isFinestEnabled();

            SipTransport transport = transportCache.lookup(localEndpoint, peer);

            if (transport != null) {
                if (finest) {
                    tracer.finest("getSipTransport (cached): local=" + localEndpoint + ", remote=" + peer + ", selected=" + transport.getEndpoint());
                }
                return transport;
            } else {

                final Endpoint[] listenPoints;
                synchronized (this) {
                    // The listener keys are copied under the lock, so the search and any
                    // connection creation run without holding it.
                    listenPoints = listenersByEndpoint.keySet().toArray(new Endpoint[0]);
                }
                for (Endpoint listenPoint : listenPoints) {
                    TlsEndpoint endpoint = (TlsEndpoint) listenPoint;

                    if (SipTransportManager.isRouteable(endpoint, peer)) {

                        // An exact match uses the requested local endpoint; the two cases below
                        // use the matching listener's endpoint instead.
                        if (endpoint.equals(localEndpoint)) {
                            if (finest) {
                                tracer.finest("getSipTransport: local=" + localEndpoint + ", remote=" + peer + ", selected=" + endpoint);
                            }
                            transport = getOrCreateTransport(localEndpoint, peer);
                            break;
                        } else {
                            // special case for loopback addresses

                            InetAddress endpointAddr = endpoint.getSocketAddress().getAddress();
                            // A loopback local address can be served by a listener bound to
                            // loopback or to the wildcard address.
                            if (localEndpoint.getSocketAddress().getAddress().isLoopbackAddress() && (endpointAddr.isLoopbackAddress() || endpointAddr.isAnyLocalAddress())) {
                                if (finest) {
                                    tracer.finest("getSipTransport: local=" + localEndpoint + ", remote=" + peer + ", selected=" + endpoint);
                                }
                                transport = getOrCreateTransport(endpoint, peer);
                                break;
                            } else if (endpointAddr.isAnyLocalAddress() && (NetworkInterface.getByInetAddress(localEndpoint.getSocketAddress().getAddress()) != null)) {
                                if (finest) {
                                    tracer.finest("getSipTransport: local=" + localEndpoint + ", remote=" + peer + ", selected=" + endpoint);
                                }
                                transport = getOrCreateTransport(endpoint, peer);
                                break;
                            }
                        }
                    }
                    // Reached for every listener that did not break out of the loop, including
                    // routable ones whose address did not match.
                    if (finest) {
                        tracer.finest("getSipTransport: local=" + localEndpoint + ", remote=" + peer + ", skipped=" + endpoint);
                    }
                }

                if (transport != null) {
                    // Stored under the requested local endpoint, not the listener's endpoint, so
                    // the next identical request takes the cached path.
                    transportCache.store(localEndpoint, peer, transport);
                    return transport;
                }

            }
        }
        // Reached when the local endpoint is not TLS, or when no listening point was routable and
        // matching.
        throw new IOException("no valid SSL transport for local=" + localEndpoint + ", remote=" + peer);
    }

    @Override
    public synchronized void addListeningPoint(Endpoint endpoint) throws IOException {
        if (endpoint instanceof TlsEndpoint) {


            // The listener shares this layer's SSL configuration, and with it the context current
            // at the time of each handshake.
            SslAcceptThread listener = new SslAcceptThread(this, provider, (TlsEndpoint) endpoint, idleTimeout, maxContentLength, sslParameters);
            // The listener is put in the map before its thread starts.
            listenersByEndpoint.put(endpoint, listener);
            listener.start();
            tracer.fine("addListeningPoint: " + endpoint);
        } else {
            throw new IOException("protocol not supported: " + endpoint);
        }
    }

    @Override
    public synchronized void deleteListeningPoint(Endpoint endpoint) {
        tracer.fine("deleteListeningPoint: " + endpoint);
        SslAcceptThread listener = listenersByEndpoint.remove(endpoint);
        if (listener != null) {
            listener.stopAccepting();

            // The whole cache is cleared, because any cached entry may point at the listener being
            // removed.
            transportCache.clear();

            // The provider is told to close the point only when a listener was actually
            // registered.
            provider.closeListeningPoint(endpoint);
        }
    }

    /**
     * @param endpoint Endpoint to examine.
     * @return true if there is a listening point with both a matching port and a matching address
     * or the LP is bound to ALL interfaces.
     */
    @Override
    public boolean isLocalEndpoint(Endpoint endpoint) {
        final Endpoint[] listenPoints;
        synchronized (this) {
            listenPoints = listenersByEndpoint.keySet().toArray(new Endpoint[0]);
        }
        for (Endpoint listenPoint : listenPoints) {
            // A listening point is considered only if its port matches.
            if (listenPoint.getPort() == endpoint.getPort()) {
                try {
                    if (listenPoint.equals(endpoint) ||
                            (listenPoint.getSocketAddress().getAddress().isAnyLocalAddress() &&
                                    NetworkInterface.getByInetAddress(endpoint.getSocketAddress().getAddress()) != null)) {
                        if (tracer.isFinestEnabled()) {
                            tracer.finest("isLocalEndpoint: endpoint " + endpoint + " matched listening point " + listenPoint);
                        }
                        return true;
                    }
                } catch (SocketException e) {
                    if (tracer.isFinestEnabled()) {
                        tracer.finest("isLocalEndpoint: failed to find local interface for " + endpoint, e);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public synchronized Iterator listeningPointIterator() {
        // Returns an iterator over the live key set, not a copy.
        return listenersByEndpoint.keySet().iterator();
    }

    // SipStatsManager

    @Override
    public TransportStats getTransportStats() {
        return sipStack.getStatsManager().getTransportStats(provider.getTransportStats(), "TLS");
    }

    public BufferPool getBufferPool() {
        return certificateCache;
    }

    public void setCRL(X509CRL crl) {
        // Acts on the context installed by the most recent start.
        this.sslContext.setCrl(crl);
    }

    public X509CRL getCRL() {
        return sslContext.getCrl();
    }

    // SipStackServices

    @Override
    public ScheduledExecutorService getScheduler() {
        return sipStack.getScheduler();
    }

    /**
     * Returns the accepting listener if it already holds a connection from the peer,
     * otherwise the cached or a new outgoing connection to the peer.
     */
    SipTransport getOrCreateTransport(Endpoint localEndpoint, Endpoint peer) {

        SslAcceptThread accepter;
        synchronized (this) {
            accepter = listenersByEndpoint.get(localEndpoint);
        }
        if (accepter != null) {
            // A connection the peer already opened to this listener is preferred over opening a
            // new one.
            if (accepter.hasConnection(peer)) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("re-using incoming connection from " + peer);
                }
                return accepter;
            }
        }

        // Outgoing connections are keyed by peer alone, so every local endpoint shares one
        // connection per peer.
        synchronized (streamsByEndpoint) {
            SslConnection transport = streamsByEndpoint.get(peer);
            if (transport == null) {
                // the listening port is used as the local address for outgoing connections.
                transport = new SslConnection(this, provider, (TlsEndpoint) localEndpoint, (TlsEndpoint) peer,
                        queueTimeout, reconnectTimeout, idleTimeout, maxContentLength, sslParameters);
                // The new connection is stored while the lock is held, so two racing callers for
                // the same peer get the same connection.
                streamsByEndpoint.put(peer, transport);
            }
            return transport;
        }
    }

    /**
     * Hands the connection to the provider.
     */
    void connectionRemoved(Connection conn) {
        provider.removeIncomingFlow(conn, true);
    }

    // TimerService

    @Override
    public SipStackImpl getTimer() {
        return sipStack;
    }

    /**
     * Outgoing connections keyed by peer endpoint, guarded by the map's own monitor.
     */
    private final Map<Endpoint, SslConnection> streamsByEndpoint = new HashMap<Endpoint, SslConnection>();
    /**
     * Accept threads keyed by listening endpoint, guarded by this object's monitor.
     */
    private final Map<Endpoint, SslAcceptThread> listenersByEndpoint = new HashMap<Endpoint, SslAcceptThread>();
    /**
     * Cache of earlier transport choices per local and peer pair; it is cleared whenever a
     * listening point is removed.
     */
    private final ConnectionCache transportCache = new ConnectionCache();
    private final SipStackImpl sipStack;
    private final SipTransportManager provider;
    private final int maxConnections;
    private final int maxDepth;
    private final long queueTimeout;
    private final long reconnectTimeout;
    private final long idleTimeout;
    private final int maxContentLength;
    private final SslConfiguration sslParameters;

    /**
     * Null until start runs, and replaced on every later start.
     */
    private SslContext sslContext;

    private final Tracer tracer;

    private final static int UNUSED_INT_2 = 2;

    /**
     * Fallbacks used when the matching stack property is absent.
     */
    private static final int DEFAULT_MAX_CONNECTIONS = 5;
    private static final int DEFAULT_MAX_DEPTH = 5;
    private static final int DEFAULT_QUEUE_TIMEOUT = 32000;
    private static final int DEFAULT_RECONNECT_TIMEOUT = 5000;
    private static final int DEFAULT_IDLE_TIMEOUT = 180000;
    private static final int DEFAULT_MAX_CONTENT_LENGTH = 131072;

    private final BufferPool certificateCache = new PooledBufferPool();

}
