package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Creates connections in response to an incoming request from a remote endpoint.
 */
public interface ChannelAcceptor
{
    /**
     * Create a connection in response to an incoming request from a remote endpoint.
     */
    public AcceptedConnection accept(SocketChannel socketChannel) throws IOException;
}
