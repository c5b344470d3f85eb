package com.garsavio.ob.ocsipra;

/**
 * Handler attached to a channel's selection key. The selector loop calls it on its I/O thread for
 * each ready operation, and calls close() on every handler when the loop stops.
 */
public interface ChannelHandler {

    void onAcceptable();

    void onConnectable();

    void onReadable();

    void onWritable();

    void close();
}
