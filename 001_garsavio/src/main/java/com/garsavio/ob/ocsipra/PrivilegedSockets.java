/*
 * Wraps socket binding, accepting, connecting, opening and host-name lookup in
 * AccessController.doPrivileged, so each operation runs with the permissions of this class's
 * protection domain rather than those of every caller on the stack. Every method follows one
 * pattern: the call runs inside a PrivilegedExceptionAction, and the checked exception that
 * doPrivileged wraps in PrivilegedActionException is unwrapped and rethrown with its own type. The
 * connect and open helpers also turn the unchecked address and state exceptions of SocketChannel
 * into IOException, so callers of those two need to handle only IOException.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Holds only static helpers and keeps no state.
 */
public class PrivilegedSockets
{
    public static void bind(final ServerSocketChannel channel, final InetSocketAddress address) throws IOException
    {
        // A backlog of 0 is passed on to ServerSocket.bind, which treats any value of zero or less
        // as the implementation's default queue length.
        bind(channel, address, 0);
    }

    public static void bind(final ServerSocketChannel channel, final InetSocketAddress address, final int backlog) throws IOException
    {
        try
        {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
            {
                public Object run() throws IOException
                {
                    channel.socket().bind(address, backlog);
                    return null;
                }
            });
        }
        catch(PrivilegedActionException error)
        {
            // run declares IOException as its only checked exception, so the wrapped cause is
            // always an IOException; unchecked exceptions from bind are not wrapped and leave
            // doPrivileged unchanged.
            throw (IOException)error.getCause();
        }
    }

    public static void bind(final DatagramChannel channel, final InetSocketAddress address) throws IOException
    {
        try
        {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
            {
                public Object run() throws IOException
                {
                    // Binding a datagram socket takes no backlog, since a datagram socket has no
                    // queue of pending connections.
                    channel.socket().bind(address);
                    return null;
                }
            });
        }
        catch(PrivilegedActionException error)
        {
            throw (IOException)error.getCause();
        }
    }

    public static SocketChannel accept(final ServerSocketChannel channel) throws IOException
    {
        try
        {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<SocketChannel>()
            {
                public SocketChannel run() throws IOException
                {
                    // On a non-blocking channel accept returns null when no connection is waiting,
                    // and that null reaches the caller as is.
                    return channel.accept();
                }
            });
        }
        catch(PrivilegedActionException error)
        {
            throw (IOException)error.getCause();
        }
    }

    public static boolean connect(final SocketChannel channel, final InetSocketAddress address) throws IOException
    {
        try
        {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>()
            {
                public Boolean run() throws IOException
                {
                    try
                    {
                        // The result is boxed because the action must return an object; true means
                        // the connection is made, false means a non-blocking connect is still
                        // pending and has to be completed with finishConnect.
                        return channel.connect(address) ? Boolean.TRUE : Boolean.FALSE;
                    }
                    catch(UnresolvedAddressException error)
                    {
                        // UnresolvedAddressException is unchecked and would otherwise pass
                        // straight through doPrivileged; wrapping it puts the address in the
                        // message and keeps the original as cause.
                        throw (IOException)new IOException("Address resolution failed for " + address).initCause(error);
                    }
                    catch(UnsupportedAddressTypeException error)
                    {
                        throw (IOException)new IOException("Unsupported address type for " + address).initCause(error);
                    }
                    catch(IllegalStateException error)
                    {
                        // SocketChannel reports an already-connected or connection-pending channel
                        // with IllegalStateException subclasses, so this catch turns those into
                        // IOException as well.
                        throw (IOException)new IOException(error.getMessage()).initCause(error);
                    }
                }
            }).booleanValue();
        }
        catch(PrivilegedActionException error)
        {
            throw (IOException)error.getCause();
        }
    }

    public static SocketChannel open(final InetSocketAddress address) throws IOException
    {
        try
        {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<SocketChannel>()
            {
                public SocketChannel run() throws IOException
                {
                    try
                    {
                        // SocketChannel.open(address) opens the channel and connects it in
                        // blocking mode before returning.
                        return SocketChannel.open(address);
                    }
                    catch(UnresolvedAddressException error)
                    {
                        throw (IOException)new IOException("Address resolution failed for " + address).initCause(error);
                    }
                    catch(UnsupportedAddressTypeException error)
                    {
                        throw (IOException)new IOException("Unsupported address type for " + address).initCause(error);
                    }
                    catch(IllegalStateException error)
                    {
                        throw (IOException)new IOException(error.getMessage()).initCause(error);
                    }
                }
            });
        }
        catch(PrivilegedActionException error)
        {
            throw (IOException)error.getCause();
        }
    }

    /**
     * Returns a vanilla InetAddress object as exported by InetAddress.getByName(),
     * but does so in a privileged way.
     */
    public static InetAddress getByName(final String host) throws UnknownHostException
    {
        try
        {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<InetAddress>()
            {
                public InetAddress run() throws UnknownHostException
                {
                    return InetAddress.getByName(host);
                }
            });
        }
        catch(PrivilegedActionException error)
        {
            // UnknownHostException is the only checked exception run declares, so the cast always
            // holds.
            throw (UnknownHostException)error.getCause();
        }
    }

    /**
     * Returns an array of vanilla InetAddress objects as exported by InetAddress.getAllByName(),
     * but does so in a privileged way.
     */
    public static InetAddress[] getAllByName(final String host) throws UnknownHostException
    {
        try
        {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<InetAddress[]>()
            {
                public InetAddress[] run() throws UnknownHostException
                {
                    // getAllByName returns at least one address or throws.
                    return InetAddress.getAllByName(host);
                }
            });
        }
        catch(PrivilegedActionException error)
        {
            throw (UnknownHostException)error.getCause();
        }
    }
}
