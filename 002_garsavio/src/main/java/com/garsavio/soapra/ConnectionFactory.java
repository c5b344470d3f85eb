package com.garsavio.soapra;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Implementations build one connection object for each channel that a listening socket has
 * accepted.
 */
public interface ConnectionFactory {
    /**
     *  Create an AbstractSocketConnection aligned with the accept()ed SocketChannel.
     */
    public AbstractSocketConnection accept(SocketChannel acceptedChannel) throws IOException;
}
