/*
 * Runs SIP over TCP for one stack. It keeps listening points keyed by TcpEndpoint, outgoing
 * connections keyed by remote endpoint, a cache of chosen transports, and selector loops that do
 * the socket work. The constructor reads timeouts, a size limit and the I/O thread count from
 * stack properties; start launches the loop threads, and stop closes listeners, then connections,
 * then loops. getSipTransport picks a listening point for a local/remote pair, and getConnection
 * either reuses an incoming connection on that listener or creates one outgoing connection per
 * remote. Listener changes are synchronized on the instance and clear the cache, while the
 * connection map has its own lock.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import javax.slee.facilities.Tracer;

public class TcpTransport implements SipStackServices, ConnectionManager {

    public TcpTransport(SipStackImpl stack, SipTransportManager endpointManager) throws IOException {
        this.stack = stack;
        this.tracer = stack.getTracer("transport.tcp");
        this.endpointManager = endpointManager;
        // Each setting comes from a stack property, with the DEFAULT_ constants as fallback
        // values.
        queueTimeout = stack.getIntProperty("opencloud.sip.tcp.queueTimeout", DEFAULT_QUEUE_TIMEOUT);
        reconnectTimeout = stack.getIntProperty("opencloud.sip.tcp.reconnectTimeout", DEFAULT_RECONNECT_TIMEOUT);
        idleTimeout = stack.getIntProperty("opencloud.sip.tcp.idleTimeout", DEFAULT_IDLE_TIMEOUT);
        maxContentLength = stack.getIntProperty("opencloud.sip.tcp.maxContentLength", DEFAULT_MAX_CONTENT_LENGTH);
        int ioThreads = stack.getIntProperty("opencloud.sip.tcp.ioThreads", 1);
        // Values below 1 are raised to 1, so ioLoops is never empty and nextIoLoop always has a
        // loop to return.
        if (ioThreads < 1) {
            ioThreads = 1;
        }
        ioLoops = new SelectorLoop[ioThreads];
        loopUsage = new int[ioThreads];
        for (int i = 0; i < ioLoops.length; i++) {
            ioLoops[i] = new SelectorLoop(stack.getTracer("transport.tcp.ioloop"));
        }
        // Accepting new connections runs on its own loop, separate from connection I/O.
        acceptLoop = new SelectorLoop(stack.getTracer("transport.tcp.ioloop.accept"));
    }

    public void start() {
        // Thread names carry the stack name and loop index, and the stack handles uncaught
        // exceptions from each loop thread.
        acceptLoop.startThread(null, stack.getStackName() + "/TCP/Accept").setUncaughtExceptionHandler(stack);
        for (int i = 0; i < ioLoops.length; i++) {
            ioLoops[i].startThread(null, stack.getStackName() + "/TCP/IO/" + i).setUncaughtExceptionHandler(stack);
        }
    }

    public void stop() {
        // Iterates over a copy because deleteListeningPoint removes entries from listeningPoints.
        for (Endpoint endpoint : new HashSet<Endpoint>(listeningPoints.keySet())) {
            deleteListeningPoint(endpoint);
        }
        // Outgoing connections are shut down and removed under the connections lock, the same lock
        // getConnection takes.
        synchronized (connections) {
            for (Iterator<OutgoingTcpConnection> it = connections.values().iterator(); it.hasNext();) {
                OutgoingTcpConnection conn = it.next();
                conn.shutdown();
                it.remove();
            }
        }
        // The loops stop last, after listeners and connections are closed.
        acceptLoop.shutdown();
        for (int i = 0; i < ioLoops.length; i++) {
            ioLoops[i].shutdown();
        }
    }

    @Override
    public SipTransport getSipTransport(Endpoint localEndpoint, Endpoint remoteEndpoint) throws IOException {

        // Only TcpEndpoint locals are served. A cache hit returns at once. A miss scans the
        // listening points that are routeable to the remote, taking the first match in map
        // iteration order. Failed lookups are not cached and end in an IOException.
        if (localEndpoint instanceof TcpEndpoint) {
            boolean trace = tracer.isFinestEnabled();
            SipTransport c = transportCache.lookup(localEndpoint, remoteEndpoint);
            if (c != null) {
                if (trace) {
                    tracer.finest("getSipTransport (cached): local=" + localEndpoint + ", remote=" + remoteEndpoint + ", selected=" + c.getEndpoint());
                }
                return c;
            }

            for (TcpEndpoint se : listeningPoints.keySet()) {
                if (SipTransportManager.isRouteable(se, remoteEndpoint)) {
                    // An exact match uses the listener of the requested local endpoint itself.
                    if (se.equals(localEndpoint)) {
                        if (trace) {
                            tracer.finest("getSipTransport: local=" + localEndpoint + ", remote=" + remoteEndpoint + ", selected=" + se);
                        }
                        c = getConnection(localEndpoint, remoteEndpoint);
                        break;
                    }

                    InetAddress inetaddress = se.getSocketAddress().getAddress();
                    // A loopback local address may be served by a listener bound to loopback or to
                    // the wildcard address; the chosen listener se then keys the connection
                    // instead of localEndpoint.
                    if (localEndpoint.getSocketAddress().getAddress().isLoopbackAddress() && (inetaddress.isLoopbackAddress() || inetaddress.isAnyLocalAddress())) {
                        if (trace) {
                            tracer.finest("getSipTransport: local=" + localEndpoint + ", remote=" + remoteEndpoint + ", selected=" + se);
                        }
                        c = getConnection(se, remoteEndpoint);
                        break;
                    }

                    // A wildcard listener also serves a local address that belongs to one of this
                    // host's interfaces. getByInetAddress may throw SocketException, which leaves
                    // this method as an IOException.
                    if (inetaddress.isAnyLocalAddress() && NetworkInterface.getByInetAddress(localEndpoint.getSocketAddress().getAddress()) != null) {
                        if (trace) {
                            tracer.finest("getSipTransport: local=" + localEndpoint + ", remote=" + remoteEndpoint + ", selected=" + se);
                        }
                        c = getConnection(se, remoteEndpoint);
                        break;
                    }
                }
                // Logged for each listener that is not selected, whether or not it was routeable.
                if (trace) {
                    tracer.finest("getSipTransport: local=" + localEndpoint + ", remote=" + remoteEndpoint + ", skipped=" + se);
                }
            }
            if (c != null) {
                // Cached under the requested local endpoint even when a different listener was
                // chosen, so the next lookup for this pair skips the scan.
                transportCache.store(localEndpoint, remoteEndpoint, c);
                return c;
            }
        }

        throw new IOException("no valid TCP transport for local=" + localEndpoint + ", remote=" + remoteEndpoint);
    }

    @Override
    public synchronized void addListeningPoint(Endpoint endpoint) throws IOException {
        // Only TCP endpoints are accepted; each listener is built with the shared idle timeout and
        // content limit.
        if (endpoint instanceof TcpEndpoint) {
            TcpIncomingConnectionManager listeningPoint = new TcpIncomingConnectionManager(this, endpointManager, (TcpEndpoint) endpoint,
                    idleTimeout, maxContentLength);
            listeningPoints.put((TcpEndpoint) endpoint, listeningPoint);
            tracer.fine("addListeningPoint: " + endpoint);
        } else {
            throw new IOException("protocol not supported: " + endpoint);
        }
    }

    @Override
    public synchronized void deleteListeningPoint(Endpoint endpoint) {
        tracer.fine("deleteListeningPoint: " + endpoint);
        TcpIncomingConnectionManager listeningPoint = listeningPoints.remove(endpoint);
        // Unknown endpoints are ignored. For a known one, the whole transport cache is cleared,
        // since any cached entry might have been chosen through this listener, and the endpoint
        // manager is told the listening point closed.
        if (listeningPoint != null) {
            listeningPoint.close();
            transportCache.clear();
            endpointManager.closeListeningPoint(endpoint);
        }
    }

    @Override
    public boolean isLocalEndpoint(Endpoint endpoint) {
        // Reads the concurrent map without the instance lock. A match needs the same port and
        // either an equal listener, or a wildcard listener whose host has an interface with the
        // endpoint's address.
        for (TcpEndpoint listenEndpoint : listeningPoints.keySet()) {
            if (listenEndpoint.getPort() == endpoint.getPort()) {
                try {
                    if (listenEndpoint.equals(endpoint) ||
                            (listenEndpoint.getSocketAddress().getAddress().isAnyLocalAddress() &&
                                    NetworkInterface.getByInetAddress(endpoint.getSocketAddress().getAddress()) != null)) {
                        if (tracer.isFinestEnabled()) {
                            tracer.finest("isLocalEndpoint: endpoint " + endpoint + " matched listening point " + listenEndpoint);
                        }
                        return true;
                    }
                } catch (SocketException se) {
                    // A lookup failure only skips that listener; the search goes on.
                    if (tracer.isFinestEnabled()) {
                        tracer.finest("isLocalEndpoint: failed to find local interface for " + endpoint, se);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public synchronized Iterator listeningPointIterator() {
        // The iterator walks the live key set of the concurrent map, so it does not throw on
        // concurrent changes and may or may not show later updates.
        return listeningPoints.keySet().iterator();
    }

    @Override
    public TransportStats getTransportStats() {
        return stack.getStatsManager().getTransportStats(endpointManager.getTransportStats(), "TCP");
    }

    synchronized SelectorLoop nextIoLoop() {
        // Round-robin over the I/O loops: with three loops, successive calls return 0, 1, 2, 0.
        // loopUsage counts how often each loop was handed out. The method is synchronized because
        // nextLoop is shared.
        int next = nextLoop++;
        if (nextLoop == ioLoops.length) {
            nextLoop = 0;
        }
        loopUsage[next]++;
        return ioLoops[next];
    }

    SelectorLoop getAcceptLoop() {
        return acceptLoop;
    }

    @Override
    public ScheduledExecutorService getScheduler() {
        return stack.getScheduler();
    }

    SipTransport getConnection(Endpoint localEndpoint, Endpoint remoteEndpoint) {
        OutgoingTcpConnection connection;
        // An existing incoming connection from the remote on the local listener is preferred, and
        // the listener itself then serves as the transport.
        TcpIncomingConnectionManager lp = listeningPoints.get(localEndpoint);
        if (lp != null && lp.hasConnection(remoteEndpoint)) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("re-using incoming connection from " + remoteEndpoint);
            }
            return lp;
        } else {
            // One outgoing connection per remote endpoint, created lazily under the lock so that
            // concurrent callers share it. The key ignores the local endpoint, so a later call
            // with another local endpoint gets the existing connection. Both endpoints must be
            // TcpEndpoint for the casts.
            synchronized (connections) {
                connection = connections.get(remoteEndpoint);
                if (connection == null) {
                    connection = new OutgoingTcpConnection(this, endpointManager, (TcpEndpoint) localEndpoint,
                                                        (TcpEndpoint) remoteEndpoint, queueTimeout, reconnectTimeout,
                                                        idleTimeout, maxContentLength);
                    connections.put(remoteEndpoint, connection);
                }
            }
        }
        return connection;
    }

    @Override
    public SipStackImpl getTimer() {
        return stack;
    }

    void deliver(Connection n) {
        // Removes the connection's incoming flow from the endpoint manager, passing true.
        endpointManager.removeIncomingFlow(n, true);
    }

    private final SipStackImpl stack;
    private final SipTransportManager endpointManager;
    /**
     * Guarded by synchronizing on the map itself, as stop and getConnection do.
     */
    private final Map<Endpoint, OutgoingTcpConnection> connections = new HashMap<Endpoint, OutgoingTcpConnection>();
    /**
     * A concurrent map, so lookups and iteration can run without the instance lock held by
     * addListeningPoint and deleteListeningPoint.
     */
    private final Map<TcpEndpoint, TcpIncomingConnectionManager> listeningPoints = new ConcurrentHashMap<TcpEndpoint, TcpIncomingConnectionManager>();
    private final ConnectionCache transportCache = new ConnectionCache();
    private final SelectorLoop[] ioLoops;
    /**
     * Per-loop assignment counts kept by nextIoLoop.
     */
    private final int[] loopUsage;
    private final SelectorLoop acceptLoop;
    /**
     * Read as int properties and held as long.
     */
    private final long queueTimeout;
    private final long reconnectTimeout;
    private final long idleTimeout;
    private final int maxContentLength;
    private int nextLoop = 0;
    private final Tracer tracer;
    private static final int DEFAULT_QUEUE_TIMEOUT = 32000;
    private static final int DEFAULT_RECONNECT_TIMEOUT = 5000;
    private static final int DEFAULT_IDLE_TIMEOUT = 180000;
    private static final int DEFAULT_MAX_CONTENT_LENGTH = 131072;
}
