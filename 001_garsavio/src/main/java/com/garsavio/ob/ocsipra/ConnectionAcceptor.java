package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.slee.facilities.Tracer;

/**
 * A socket connection acceptor.
 *
 * This class allows non-blocking socket acceptance which can be used
 * in the SIP connection listener.
 *
 */
public class ConnectionAcceptor implements ChannelHandler
{

    //
    // Static.
    //

    /** Socket connection listen queue backlog, read from the "opencloud.acceptor.listen-backlog" system property. */
    static final int listenBacklog = Integer.getInteger("opencloud.acceptor.listen-backlog",0);

    //
    // Constructors.
    //

    /**
     * Constructs a new Connection Acceptor.
     *
     * @param tracerFactory is used to create a tracer external to the acceptor.
     * @param parentName is the parent name to use as part of the tracer name.
     * @param registry is the IO Selector Registry with which the channel used by
     *        the acceptor will be registered.
     * @param handler is a ChannelHandler to process newly connected channels.
     * @param address is the address on which to listen for new connections.
     *
     * @throws java.io.IOException if an I/O error occurs.
     */
    public ConnectionAcceptor(TracerAccessor tracerFactory, String parentName, SelectorLoop registry,
                              ChannelAcceptor handler, InetSocketAddress address)
        throws IOException
    {
        // The backlog comes from the system property read above and defaults to 0 when the
        // property is unset.
        this(tracerFactory,parentName,registry,handler,address,true,listenBacklog);
    }

    /**
     * Constructs a new Connection Acceptor.
     *
     * @param tracerFactory is used to create a tracer external to the acceptor.
     * @param parentName is the parent name to use as part of the tracer name.
     * @param registry is the IO Selector Registry with which the channel used by
     *        the acceptor will be registered.
     * @param handler is a ChannelHandler to process newly connected channels.
     * @param address is the address on which to listen for new connections.
     * @param reuseAddress if true, reuse any previous connections in closing state(SO_REUSEADDRESS)
     *
     * @throws java.io.IOException if an I/O error occurs.
     */
    public ConnectionAcceptor(TracerAccessor tracerFactory, String parentName, SelectorLoop registry,
                              ChannelAcceptor handler, InetSocketAddress address,
                              boolean reuseAddress)
        throws IOException
    {
        this(tracerFactory,parentName,registry,handler,address,reuseAddress,listenBacklog);
    }

    /**
     * Constructs a new Connection Acceptor.
     *
     * @param tracerFactory is used to create a tracer external to the acceptor.
     * @param parentName is the parent name to use as part of the tracer name.
     * @param registry is the IO Selector Registry with which the channel used by the acceptor will be registered.
     * @param handler is a ChannelHandler to process newly connected channels.
     * @param address is the address on which to listen for new connections.
     * @param reuseAddress if true, reuse any previous connections in closing state(SO_REUSEADDRESS)
     * @param backlog specifies the socket connection backlog.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public ConnectionAcceptor(TracerAccessor tracerFactory, String parentName, SelectorLoop registry,
                              ChannelAcceptor handler, InetSocketAddress address,
                              boolean reuseAddress, int backlog)
        throws IOException
    {
        this.tracer = tracerFactory.getTracer(
            parentName+".acceptor." +
            (address.getAddress()==null?address.getHostName():address.getAddress().getHostAddress()) +
            ":" +
            address.getPort());

        this.registry = registry;
        this.handler = handler;

        channel = ServerSocketChannel.open();
        try
        {
            // The channel must be non-blocking before it is registered with a selector, and so that
            // accept can return null instead of waiting.
            channel.configureBlocking(false);
            // SO_REUSEADDR only takes effect if it is set before the bind below.
            channel.socket().setReuseAddress(reuseAddress);

            PrivilegedSockets.bind(channel, address,backlog);

            // Registration comes after the bind, so accept readiness is only signalled for a listening
            // socket and is delivered to onAcceptable.
            registry.register(channel,SelectionKey.OP_ACCEPT, this);
        }
        catch (IOException e)
        {
            try
            {
                channel.close();
            }
            catch (IOException ignored)
            {
            }
            throw e;
        }

        tracer.fine("ready");
    }

    //
    // ChannelHandler interface.
    //

    /* (non-Javadoc)
     * @see com.garsavio.ob.ocsipra.ChannelHandler#onAcceptable()
     */
    public void onAcceptable()
    {
        // Drains every pending connection in one call. A null from accept means none are left.
        for(;;)
        {
            try
            {
                final SocketChannel channel = PrivilegedSockets.accept(this.channel);
                if (channel == null)
                    return;

                if (tracer.isFineEnabled())
                    tracer.fine("accepted connection from "+channel.socket().getRemoteSocketAddress());

                handler.accept(channel);
            }
            catch (ClosedChannelException e)
            {
                tracer.fine("channel closed (stack shutdown?)",e);
                return;
            }
            catch (IOException e)
            {
                tracer.warning("error accepting connection",e);
                return;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.garsavio.ob.ocsipra.ChannelHandler#onConnectable()
     * @see com.garsavio.ob.ocsipra.ChannelHandler#onReadable()
     */
    public void onConnectable()
    {
        throw new UnsupportedOperationException();
    }

    public void onReadable()
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.garsavio.ob.ocsipra.ChannelHandler#onWritable()
     */
    public void onWritable()
    {
        throw new UnsupportedOperationException();
    }

    /* Closes the listening channel once; later calls only log. */
    public void close()
    {
        tracer.fine("close");
        // compareAndSet lets exactly one caller, even among concurrent ones, go on to close the
        // channel.
        if (!closed.compareAndSet(false,true))
        {
            tracer.fine("close: already closed");
            return;
        }

        try
        {
            registry.closeChannel(channel);
        }
        catch (IOException e)
        {
            tracer.fine("error during close",e);
        }
    }

    //
    // Private state.
    //

    private final Tracer tracer;
    private final ChannelAcceptor handler;
    private final ServerSocketChannel channel;
    private final SelectorLoop registry;
    private final AtomicBoolean closed = new AtomicBoolean(false);


}
