package com.garsavio.ob.ocsipra;

import java.nio.channels.SelectionKey;

/**
 * Registration listener used when the channel's connect has already
 * finished: signals onConnected() and then registers interest in OP_READ.
 */
class ConnectCompletionListener extends AcceptedConnection.ConnectKeyListener {
    final AcceptedConnection connection;

    ConnectCompletionListener(AcceptedConnection connection) {
        connection.super();
        this.connection = connection;
    }

    @Override
    public void onRegistered(SelectionKey selectionKey) {
        // The key is stored first, because onConnected() may change interest through it.
        super.onRegistered(selectionKey);
        connection.onConnected();
        // updateInterest() asserts that the connection's monitor is held.
        synchronized (connection) {
            connection.addInterest(SelectionKey.OP_READ);
        }
    }
}
