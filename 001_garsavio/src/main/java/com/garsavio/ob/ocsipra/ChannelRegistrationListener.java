package com.garsavio.ob.ocsipra;

import java.nio.channels.SelectionKey;

/**
 * Told the outcome of registering a channel with a selector loop.
 */
public interface ChannelRegistrationListener {

    void onRegistered(SelectionKey key);

    void onFailed(Throwable cause);

    /**
     * A listener that ignores both outcomes.
     */
    ChannelRegistrationListener NO_OP = new ChannelRegistrationListener() {
        public void onRegistered(SelectionKey key) {
        }

        public void onFailed(Throwable cause) {
        }
    };
}
