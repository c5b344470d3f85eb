/*
 * Gives a selectable channel its own selector, switches the channel to non-blocking mode and
 * registers it with an empty interest set. Later code can then set interest and wait on the key
 * against a deadline. The handle owns both objects: close shuts the selector first and then the
 * channel.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

class NioChannelHandle {
    protected long timeout;
    protected SelectionKey selectionKey;

    protected NioChannelHandle(SelectableChannel channel, long timeout) throws IOException {
        this.timeout = timeout;
        // Stays false until registration succeeds, so the finally block closes the new selector
        // and the given channel if any step throws.
        boolean success = false;
        Selector selector = null;
        try {
            selector = Selector.open();
            channel.configureBlocking(false);
            selectionKey = channel.register(selector, 0);
            success = true;
        } finally {
            if (!success) {
                if (selector != null) {
                    selector.close();
                }
                if (!success) {
                    channel.close();
                }
            }
        }
    }

    protected static void awaitSelect(SelectionKey selectionKey, long deadline) throws IOException {
        // Turns an absolute deadline in milliseconds into the time left; for example, a deadline
        // 500 ms ahead waits up to 500 ms. A remaining time of zero uses selectNow, because
        // select(0) would block with no limit. A past deadline selects nothing. In each case a
        // zero result raises SocketTimeoutException.
        long timeout = deadline - System.currentTimeMillis();
        int selected = 0;
        if (timeout > 0) {
            selected = selectionKey.selector().select(timeout);
        } else if (timeout == 0) {
            selected = selectionKey.selector().selectNow();
        }
        if (selected == 0) {
            throw new SocketTimeoutException();
        }
    }

    protected static void traceMessage(String prefix, byte[] requestData) {
        if (DnsOptions.hasOption("verbosemsg")) {
            System.err.println(HexDump.dump(prefix, requestData));
        }
    }


    void close() throws IOException {
        selectionKey.selector().close();
        selectionKey.channel().close();
    }

}
