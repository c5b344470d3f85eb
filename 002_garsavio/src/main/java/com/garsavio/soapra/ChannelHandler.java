package com.garsavio.soapra;

/**
 * Receives the selector thread's callbacks for one registered channel, as its key becomes ready.
 */
public interface ChannelHandler {
    void onAcceptable();

    void onConnectable();

    void onReadable();

    void onWritable();

    /**
     * Called when the selector thread shuts down, to release the channel.
     */
    void destroy();
}
