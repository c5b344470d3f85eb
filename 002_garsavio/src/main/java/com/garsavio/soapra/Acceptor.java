/*
 * Listens for TCP connections on one address without blocking. The constructor opens and binds a
 * server channel, then registers it with the SelectorThread for accept readiness, with this object
 * as its handler. Each accept event runs onAcceptable, which takes one connection and hands it to
 * the ConnectionFactory. Close or destroy deregisters the channel, and only the first call does
 * so.
 */
package com.garsavio.soapra;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.slee.facilities.Tracer;

/**
 * ChannelHandler that accepts connections on a given address and port
 * and passes them to a ConnectionFactory.
 *
 */
public class Acceptor implements ChannelHandler {
    // tracer: <nicname>.acceptor.<address>:<port>
    public Acceptor(TracerFactory tracerFactory, String nicname, SelectorThread reactor,
             ConnectionFactory handler, InetSocketAddress address)
        throws IOException
    {
        this(tracerFactory, nicname, reactor, handler, address, true);
    }

    public Acceptor(TracerFactory tracerFactory, String nicname, SelectorThread reactor,
             ConnectionFactory handler, InetSocketAddress address, boolean reuseAddress)
        throws IOException
    {
        // The tracer is built first so the cleanup below can log. An unresolved address
        // contributes its host name instead of a numeric address.
        this.tracer = tracerFactory.createTracer(nicname + ".acceptor." +
                (address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostName()) +
                ":" + address.getPort());
        this.reactor = reactor;
        this.handler = handler;
        this.serverChannel = ServerSocketChannel.open();
        // This flag is set only after registration succeeds. A failure while configuring, binding
        // or registering therefore closes the channel before the exception leaves the constructor.
        boolean ready = false;
        try {
            this.serverChannel.configureBlocking(false);
            this.serverChannel.socket().setReuseAddress(reuseAddress);
            PrivilegedSocketOps.bind(serverChannel, address);
            reactor.register(serverChannel, SelectionKey.OP_ACCEPT, this);
            ready = true;
        } finally {
            if (!ready) {
                try {
                    serverChannel.close();
                } catch (IOException e) {
                    tracer.fine("error closing channel after failed setup", e);
                }
            }
        }
        this.tracer.fine("ready");
    }

    public void onAcceptable() {
        try {
            SocketChannel channel = PrivilegedSocketOps.accept(serverChannel);
            // A null result is ignored, so the factory only ever receives a real channel.
            if (channel != null) {
                if (tracer.isFineEnabled()) tracer.fine("accepted connection from " + channel.socket().getRemoteSocketAddress());
                handler.accept(channel);
            }
        } catch (ClosedChannelException e) {
            tracer.fine("channel closed (stack shutdown?)", e);
        } catch (IOException e) {
            tracer.warning("error accepting connection", e);
        }
    }

    @Override
    public void onReadable() {
        // The channel is registered only for OP_ACCEPT, so other readiness callbacks are rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onWritable() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onConnectable() {
        throw new UnsupportedOperationException();
    }
    
    public void destroy() {
        close();
    }

    public void close() {
        tracer.fine("close");
        // Only the first caller flips the flag and closes the channel through the reactor. Later
        // calls, from close or destroy, return after tracing.
        if(!closed.compareAndSet(false, true)) {
            tracer.fine("close: already closed");
            return;
        }
        try {
            reactor.closeChannel(serverChannel);
        } catch (IOException e) {
            tracer.fine("error during close", e);
        }
    }
    
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final SelectorThread reactor;
    private final ServerSocketChannel serverChannel;
    private final ConnectionFactory handler;
    private final Tracer tracer;
}
