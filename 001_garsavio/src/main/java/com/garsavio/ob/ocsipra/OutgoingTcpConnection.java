/*
 * Opens the outgoing side of a TCP transport to one peer. createConnection opens a SocketChannel,
 * makes it non-blocking and starts the connect. It then wraps the channel in a
 * ConnectingTcpConnection bound to an I/O loop taken from the transport, with the transport's
 * scheduler, failure logger and statistics. The wrapper marks itself as not incoming.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledExecutorService;

import javax.slee.facilities.Tracer;

/**
 * The outgoing TCP transport to one peer: a non-blocking connect on one of the transport's I/O
 * loops.
 */
class OutgoingTcpConnection extends SecureConnection {

    OutgoingTcpConnection(TcpTransport transport, SipMessageListener messageListener, TcpEndpoint localEndpoint,
            TcpEndpoint remoteEndpoint, long queueTimeout, long reconnectTimeout, long idleTimeout, int maxContentLength) {
        super(transport, messageListener, localEndpoint, remoteEndpoint, queueTimeout, reconnectTimeout, idleTimeout,
                maxContentLength);
    }

    @Override
    protected Connection createConnection(int id, Endpoint remoteEndpoint, TransportOwner owner, Tracer tracer,
            long timeout) throws IOException {
        TcpTransport transport = getTransport();
        SocketChannel channel = SocketChannel.open();
        try {
            // Set before the connect starts, so the connect may still be pending when the wrapper
            // is built.
            channel.configureBlocking(false);
            PrivilegedSockets.connect(channel, remoteEndpoint.getSocketAddress());
            // The timeout argument becomes the wrapper's idle timeout and maxDepth its maximum
            // message size; the transport is asked for a new I/O loop for each connection.
            return new ConnectingTcpConnection(tracer, transport.nextIoLoop(), id, owner, (TcpEndpoint) remoteEndpoint,
                    channel, transport.getScheduler(), transport.getTimer().getFailureLogger(), timeout, maxDepth,
                    transport.getTransportStats());
        } catch (IOException e) {
            // If the connect or the wrapper build fails, the channel is closed before rethrowing,
            // so no opened socket is left without an owner.
            channel.close();
            throw e;
        }
    }

    @Override
    protected TcpTransport getTransport() {
        return (TcpTransport) super.getTransport();
    }

    /**
     * A TCP connection this side opened: it waits for the connect to finish before reading.
     */
    private static final class ConnectingTcpConnection extends StreamConnection {

        ConnectingTcpConnection(Tracer tracer, SelectorLoop selectorLoop, int key, TransportOwner owner,
                TcpEndpoint endpoint, SocketChannel channel, ScheduledExecutorService scheduler,
                FailureLogger failureLogger, long idleTimeout, int maxMessageSize, TransportStats stats)
                throws IOException {
            super(tracer, selectorLoop, key, owner, endpoint, channel, scheduler, false, failureLogger, idleTimeout,
                    maxMessageSize, stats);
        }

        @Override
        public boolean isIncoming() {
            return false;
        }
    }
}
