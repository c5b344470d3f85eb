/*
 * Keeps UDP listeners in a map keyed by local endpoint, all driven by one SelectorLoop, and picks
 * which listener carries traffic from a local endpoint to a remote one. addListeningPoint builds
 * and opens a UdpListener. deleteListeningPoint closes it, empties the selection cache and tells
 * the SipTransportManager to close the listening point. getSipTransport first tries the cached
 * choice for the local endpoint and otherwise scans the listeners, caching the first acceptable
 * one. start launches the loop's thread, and stop deletes every listener before shutting the loop
 * down.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.slee.facilities.Tracer;

/**
 * Specific UDP transport.
 * <P>
 * Manages the UDP listening points and selects the listening point used to
 * send from a given local endpoint to a given remote endpoint.
 */
public class UdpTransport implements ConnectionManager {

    private final SelectorLoop ioLoop;
    private final SipStackImpl stack;
    private final SipTransportManager registry;
    /**
     * Holds the chosen transport per local endpoint, stored with a null remote, and is emptied
     * whenever any listener is deleted.
     */
    private final ConnectionCache cache = new ConnectionCache();
    /**
     * Keys are UdpEndpoint instances, because addListeningPoint casts before inserting, so the
     * unchecked casts in the lookups hold.
     */
    private final Map<Endpoint, UdpListener> listeners = new ConcurrentHashMap<Endpoint, UdpListener>();
    private final Tracer tracer;

    public UdpTransport(SipStackImpl stack, SipTransportManager registry) throws IOException {
        this.ioLoop = new SelectorLoop(stack.getTracer("transport.udp.ioloop"));
        this.stack = stack;
        this.registry = registry;
        this.tracer = stack.getTracer("transport.udp");
    }

    public void start() {
        // Uncaught exceptions on the I/O thread are handed to the stack, which acts as the
        // handler.
        final Thread ioThread = ioLoop.startThread(null, stack.getStackName() + "/UDP/IO");
        ioThread.setUncaughtExceptionHandler(stack);
    }

    public void stop() {
        // Iterates over a copy, because deleteListeningPoint removes from the listeners map.
        for (Endpoint endpoint : new HashSet<Endpoint>(listeners.keySet())) {
            deleteListeningPoint(endpoint);
        }

        ioLoop.shutdown();
    }

    @Override
    public SipTransport getSipTransport(Endpoint localAddress, Endpoint remoteAddress)
        throws IOException {
        // Any other endpoint type skips the search and reaches the IOException at the end.
        if ((localAddress instanceof UdpEndpoint)) {
            boolean trace = tracer.isFinerEnabled();
            SipTransport selectedTransport = null;
            // The cache is keyed by the local endpoint alone, with a null remote. The listener
            // chosen for a local endpoint is reused for every remote endpoint it can route to,
            // until deleteListeningPoint clears the cache; any other remote redoes the search.
            SipTransport cachedTransport = cache.lookup(localAddress, null);

            if (cachedTransport != null && SipTransportManager.isRouteable(cachedTransport.getEndpoint(), remoteAddress)) {
                if (trace) {
                    tracer.finer("getSipTransport (cached): local=" + localAddress + ", remote=" + remoteAddress +
                            ", selected=" + cachedTransport.getEndpoint());
                }
                return cachedTransport;
            }

            // Candidates are tried in map order, so when several match, which one is picked is
            // not fixed. For a routeable candidate, three cases apply: an exact match, a loopback
            // local with a loopback or wildcard listener, or a wildcard listener when the local
            // address belongs to a local interface.
            for (Iterator<Map.Entry<Endpoint, UdpListener>> i = listeners.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = i.next();
                UdpEndpoint candidate = (UdpEndpoint) entry.getKey();

                if (SipTransportManager.isRouteable(candidate, remoteAddress)) {
                    if (candidate.equals(localAddress)) {
                        if (trace) tracer.finer("getSipTransport: local=" + localAddress +
                                ", remote=" + remoteAddress + ", selected=" + candidate);
                        selectedTransport = (SipTransport) entry.getValue();
                        break;
                    } else {
                        InetAddress candAddr = candidate.getSocketAddress().getAddress();
                        if ((localAddress.getSocketAddress().getAddress().isLoopbackAddress()) &&
                                (candAddr.isLoopbackAddress() || candAddr.isAnyLocalAddress())) {
                            if (trace) tracer.finer("getSipTransport: local=" + localAddress +
                                    ", remote=" + remoteAddress + ", selected=" + candidate);
                            selectedTransport = (SipTransport) entry.getValue();
                            break;
                        } else if (candAddr.isAnyLocalAddress()
                                && NetworkInterface.getByInetAddress(localAddress.getSocketAddress().getAddress()) != null) {
                            if (trace) tracer.finer("getSipTransport: local=" + localAddress +
                                    ", remote=" + remoteAddress + ", selected=" + candidate);
                            selectedTransport = (SipTransport) entry.getValue();
                            break;
                        }
                    }
                }

                // Reached only for candidates that were not selected, since a selection breaks out
                // first.
                if (trace) tracer.finer("getSipTransport: local=" + localAddress +
                        ", remote=" + remoteAddress + ", skipped=" + candidate);
            }

            // When no listener fits, nothing is cached and the IOException below is thrown.
            if (selectedTransport != null) {
                cache.store(localAddress, null, selectedTransport);
                return selectedTransport;
            }
        }

        // Fallthrough
        throw new IOException("no valid UDP transport for local=" + localAddress + ", remote=" + remoteAddress);
    }

    @Override
    public void addListeningPoint(Endpoint endpoint) throws IOException {
        // Receive and send buffer sizes come from stack properties, each defaulting to 128 * 1024
        // = 131072 bytes.
        UdpListener listener = new UdpListener(stack, this, ioLoop, registry, (UdpEndpoint) endpoint,
                stack.getIntProperty("opencloud.sip.udp.rxbufsize", 128 * 1024),
                stack.getIntProperty("opencloud.sip.udp.txbufsize", 128 * 1024));

        // The listener is put in the map before open, so if open throws, the finally block's
        // deleteListeningPoint finds it, closes it, clears the cache and informs the registry, and
        // the exception still propagates.
        listeners.put(endpoint, listener);

        boolean success = false;
        try {
            listener.open();
            success = true;

            tracer.fine("addListeningPoint: " + endpoint);
        } finally {
            if (!success) {
                deleteListeningPoint(endpoint);
            }
        }
    }

    @Override
    public void deleteListeningPoint(Endpoint endpoint) {
        // Removing first makes a repeated delete of the same endpoint a no-op, since remove then
        // returns null.
        UdpListener listener = listeners.remove(endpoint);

        if (listener != null) {
            listener.close();
            // The whole cache is emptied because entries for other local endpoints may point at
            // this listener, for example a wildcard listener chosen for them.
            cache.clear();
            registry.closeListeningPoint(endpoint);
        }
    }

    @Override
    public boolean isLocalEndpoint(Endpoint endpoint) {
        boolean isLocalEndpoint = false;

        for (Endpoint listeningPoint : listeners.keySet()) {
            UdpEndpoint candidate = (UdpEndpoint) listeningPoint;
            // Only listeners on the same port count; the address must then match exactly, or the
            // listener must be bound to the wildcard address while the endpoint's address belongs
            // to a local interface.
            if (candidate.getPort() == endpoint.getPort()) {
                try {
                    if (candidate.equals(endpoint)
                            || (candidate.getSocketAddress().getAddress().isAnyLocalAddress()
                                    && NetworkInterface.getByInetAddress(endpoint.getSocketAddress().getAddress()) != null)) {
                        isLocalEndpoint = true;

                        if (tracer.isFinestEnabled()) {
                            tracer.finest("isLocalEndpoint: endpoint " + endpoint + " matched listening point " + candidate);
                        }
                        break;
                    }
                } catch (SocketException se) {
                    if (tracer.isFinestEnabled()) {
                        tracer.finest("isLocalEndpoint: failed to find local interface for " + endpoint, se);
                    }
                }
            }
        }

        return isLocalEndpoint;
    }

    @Override
    public Iterator listeningPointIterator() {
        // Iterates the live key set of a ConcurrentHashMap, which is weakly consistent, so adding
        // or removing listening points meanwhile does not throw.
        return listeners.keySet().iterator();
    }

    ExecutorService getWorker() {
        return stack.getWorker();
    }

    @Override
    public TransportStats getTransportStats() {
        return stack.getStatsManager().getTransportStats(registry.getTransportStats(), "UDP");
    }
}
