/*
 * Implements the state pattern for RegistrationConnection: each subclass is one connection state,
 * and events are handled by calling back into the connection, which holds the current state and
 * changes it through setState. The base class sets the defaults: unexpected events throw
 * IllegalStateException, a disconnect schedules a reconnect, inbound SIP messages are rejected and
 * STUN responses are dropped. States hold no fields, so a single static instance of each can be
 * shared, and all per-connection data lives in the connection. The calls here drive INIT to
 * CONNECTING on start, CONNECTING to CONNECTED once established, CONNECTED to REGISTERING after a
 * send, and OPEN to UNREGISTERING after a retransmission.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;

/**
 * Enumerates the connection states of a RegistrationConnection
 * instance.
 */
abstract class ConnectionState {
    // state transition methods
    void onConnectionEstablished(RegistrationConnection conn) {
        // Default for every state that does not override it: a connection-established event here
        // counts as a programming error.
        throw new IllegalStateException("connectionEstablished not expected in "
                + this + " state");
    }

    /**
     * Default reaction is to reconnect; DOWN and TERMINATED override this with no-ops, so a
     * disconnect there schedules nothing further.
     */
    void onDisconnect(RegistrationConnection conn) {
        conn.scheduleReconnect();
    }

    void onIdle(RegistrationConnection conn) {
        // no-op
    }

    /**
     * Only REGISTERING, UNREGISTERING and OPEN (with HEARTBEAT) override this to accept inbound
     * messages.
     */
    void onInboundMessage(RegistrationConnection conn, SipMessage msg) {
        conn.rejectUnexpected(msg);
    }

    /**
     * HEARTBEAT is the only state that overrides this to pass STUN responses on to the connection.
     */
    void onResponse(RegistrationConnection conn, StunMessage msg) {
        conn.dropStun(msg);
    }

    void onStart(RegistrationConnection conn) {
        throw new IllegalStateException("start() not expected in " + this
                + " state");
    }

    /**
     * DOWN, REGISTERING and RE-CONNECTING fall back to this refusal through super for any message
     * that is not a retransmission.
     */
    void sendMessage(RegistrationConnection conn, SipMessage msg)
            throws IOException {
        throw new IllegalStateException("may not send messages in " + this
                + " state");
    }

    void onConnectTimeout(RegistrationConnection conn) {
        throw new IllegalStateException("connectTimeout not expected in " + this
                + " state");
    }

    void onRegistrationTimeout(RegistrationConnection conn) {
        throw new IllegalStateException(
                "registrationTimeout not expected in " + this + " state");
    }

    // entry and exit actions
    void onEnter(RegistrationConnection conn) {
        // no-op
    }

    void onExit(RegistrationConnection conn) {
        // no-op
    }

    /**
     * The name returned here is what the IllegalStateException messages above show.
     */
    public abstract String toString(); // to-string description of state

    // concrete states
    private static class Init extends ConnectionState {
        /**
         * State is set to CONNECTING before start(), so a connection-established event raised
         * during start() is handled by CONNECTING rather than by INIT, which throws.
         */
        void onStart(RegistrationConnection conn) {
            conn.setState(CONNECTING);
            conn.getConnection().start();
        }

        public String toString() {
            return "INIT";
        }
    }

    private static class Connecting extends ConnectionState {

        /**
         * The connect timer only runs while in this state; onConnectTimeout below turns its expiry
         * into a reconnect.
         */
        void onEnter(RegistrationConnection conn) {
            conn.startConnectTimer();
        }

        void onExit(RegistrationConnection conn) {
            conn.cancelConnectTimer();
        }

        void onConnectionEstablished(RegistrationConnection conn) {
            conn.setState(CONNECTED);
        }

        void sendMessage(RegistrationConnection conn, SipMessage msg)
                throws IOException {
            // Only a request that matchesRequest accepts is recorded as the initial register and
            // queued; CONNECTED sends it when it flushes the queue on entry. The cast to
            // SipRequest is unchecked, so a true match must mean a request.
            if (conn.matchesRequest(msg)) {
                conn.setInitialRegister((SipRequest) msg);
                conn.queueMessage(msg);
            } else {
                throw new IllegalStateException(
                        "may not send messages until registration complete");
            }
        }

        void onConnectTimeout(RegistrationConnection conn) {
            conn.scheduleReconnect();
        }

        public String toString() {
            return "CONNECTING";
        }
    }

    private static class Connected extends ConnectionState {
        /**
         * Sends whatever was queued while CONNECTING.
         */
        void onEnter(RegistrationConnection conn) {
            conn.flushQueue();
        }

        void sendMessage(RegistrationConnection conn, SipMessage msg)
                throws IOException {
            if (conn.matchesRequest(msg)) {
                conn.setInitialRegister((SipRequest) msg);
                // The request is recorded before sending, so it is already known when the state
                // changes to REGISTERING.
                conn.recordLastRequest((SipRequest) msg);
                try {
                    conn.sendToConnection(msg);
                    // Reached only if the send succeeds; on IOException the state stays unchanged,
                    // a reconnect is scheduled and the exception goes back to the caller.
                    conn.setState(REGISTERING);
                } catch (IOException ioexc) {
                    conn.scheduleReconnect();
                    throw ioexc;
                }
            } else {
                throw new IllegalStateException(
                        "may not send messages until registration complete");
            }
        }

        public String toString() {
            return "CONNECTED";
        }
    }

    private static class Registering extends ConnectionState {
        void onEnter(RegistrationConnection conn) {
            conn.startRegistrationTimer();
        }

        /**
         * Also clears the request recorded in CONNECTED, so it is not kept once registration ends,
         * whatever the outcome.
         */
        void onExit(RegistrationConnection conn) {
            conn.cancelRegistrationTimer();
            conn.clearLastRequest();
        }

        void onInboundMessage(RegistrationConnection conn, SipMessage msg) {
            if (msg instanceof SipResponse) {
                conn.onResponse((SipResponse) msg);
            } else {
                conn.rejectUnexpected(msg);
            }
        }

        void onRegistrationTimeout(RegistrationConnection conn) {
            conn.scheduleReconnect();
        }

        void sendMessage(RegistrationConnection conn, SipMessage msg)
                throws IOException {
            // A retransmission is handled by unregistering locally instead of being sent; any
            // other message is refused by the base class.
            if (conn.isRetransmission(msg)) {
                conn.unregisterLocally((SipRequest) msg);
            } else {
                super.sendMessage(conn, msg);
            }
        }

        public String toString() {
            return "REGISTERING";
        }
    }

    private static class Open extends ConnectionState {
        void onEnter(RegistrationConnection conn) {
            conn.flushQueue();
        }

        /**
         * Idle time in OPEN triggers a STUN heartbeat; HEARTBEAT overrides this with a no-op.
         */
        void onIdle(RegistrationConnection conn) {
            conn.sendStunHeartbeat();
        }

        void onInboundMessage(RegistrationConnection conn, SipMessage msg) {
            conn.dispatchMessage(msg);
        }

        void sendMessage(RegistrationConnection conn, SipMessage msg)
                throws IOException {
            // The message is always sent first; the state changes only if the send did not throw
            // and the message is a retransmission.
            conn.sendToConnection(msg);

            if (conn.isRetransmission(msg)) {
                conn.recordLastRequest((SipRequest) msg);
                conn.setState(UNREGISTERING);
            }
        }

        public String toString() {
            return "OPEN";
        }
    }

    private static class Down extends ConnectionState {
        /**
         * Queued messages are failed first, then the connection is closed; exit cancels the
         * reconnect timer.
         */
        void onEnter(RegistrationConnection conn) {
            conn.failQueue();
            conn.closeConnection();
        }

        void onExit(RegistrationConnection conn) {
            conn.cancelReconnectTimer();
        }

        /**
         * Already down, so a further disconnect must not schedule another reconnect.
         */
        void onDisconnect(RegistrationConnection conn) {
        }

        void sendMessage(RegistrationConnection conn, SipMessage msg)
                throws IOException {
            if (conn.isRetransmission(msg)) {
                conn.unregisterLocally((SipRequest) msg);
            } else {
                super.sendMessage(conn, msg);
            }
        }

        public String toString() {
            return "DOWN";
        }
    }

    private static class DownInitial extends Down {
        void sendMessage(RegistrationConnection conn, SipMessage msg)
                throws IOException {
            // The matching initial request is recorded and failed at once with 503 instead of
            // being queued; other messages get DOWN's handling.
            if (conn.matchesRequest(msg)) {
                conn.setInitialRegister((SipRequest) msg);
                conn.failMessage(msg, 503);
            } else {
                super.sendMessage(conn, msg);
            }
        }

        public String toString() {
            return "DOWN_INITIAL";
        }
    }

    private static class ReConnecting extends ConnectionState {
        void onEnter(RegistrationConnection conn) {
            conn.startConnectTimer();
        }

        void onExit(RegistrationConnection conn) {
            conn.cancelConnectTimer();
        }

        /**
         * On establishment this state sends the registration itself instead of moving to
         * CONNECTED.
         */
        void onConnectionEstablished(RegistrationConnection conn) {
            conn.sendRegistration();
        }

        void onConnectTimeout(RegistrationConnection conn) {
            conn.scheduleReconnect();
        }

        void sendMessage(RegistrationConnection conn, SipMessage msg)
                throws IOException {
            if (conn.isRetransmission(msg)) {
                conn.unregisterLocally((SipRequest) msg);
            } else {
                super.sendMessage(conn, msg);
            }
        }

        public String toString() {
            return "RE-CONNECTING";
        }
    }

    private static class Unregistering extends ConnectionState {
        void onEnter(RegistrationConnection conn) {
            conn.startRegistrationTimer();
        }

        void onExit(RegistrationConnection conn) {
            conn.cancelRegistrationTimer();
        }

        void onInboundMessage(RegistrationConnection conn, SipMessage msg) {
            if (msg instanceof SipResponse) {
                conn.onResponse((SipResponse) msg);
            } else {
                conn.rejectUnexpected(msg);
            }
        }

        void onRegistrationTimeout(RegistrationConnection conn) {
            // A timeout while unregistering calls unregister rather than scheduling a reconnect.
            conn.unregister();
        }

        public String toString() {
            return "UNREGISTERING";
        }
    }

    /**
     * Extends OPEN, so inbound messages are still dispatched, but entry starts the heartbeat timer
     * instead of flushing the queue, and exit clears the STUN transaction id.
     */
    private static class Heartbeat extends Open {
        void onEnter(RegistrationConnection conn) {
            conn.startHeartbeatTimer();
        }

        void onExit(RegistrationConnection conn) {
            conn.cancelHeartbeatTimer();
            conn.clearStunTransactionId();
        }

        void onIdle(RegistrationConnection conn) {
            // no-op
        }

        void sendMessage(RegistrationConnection conn, SipMessage msg)
                throws IOException {
            // Outbound messages wait in the queue while the heartbeat runs; OPEN flushes them on
            // entry.
            conn.queueMessage(msg);
        }

        void onResponse(RegistrationConnection conn, StunMessage msg) {
            conn.onStunResponse(msg);
        }

        public String toString() {
            return "HEARTBEAT";
        }
    }

    private static class Terminated extends ConnectionState {
        /**
         * Closes the connection before failing the queue, the reverse of DOWN's order.
         */
        void onEnter(RegistrationConnection conn) {
            conn.closeConnection();
            conn.failQueue();
        }

        void onExit(RegistrationConnection conn) {
            // Terminal state; this check only fires when assertions are enabled.
            assert false : "cannot leave " + this + " state";
        }

        void onDisconnect(RegistrationConnection conn) {
            // no-op
        }

        public String toString() {
            return "TERMINATED";
        }
    }

    /**
     * Shared singletons, one per state, used by every connection.
     */
    static final ConnectionState INIT = new Init();
    static final ConnectionState CONNECTING = new Connecting();
    static final ConnectionState CONNECTED = new Connected();
    static final ConnectionState REGISTERING = new Registering();
    static final ConnectionState OPEN = new Open();
    static final ConnectionState DOWN = new Down();
    static final ConnectionState DOWN_INITIAL = new DownInitial();
    static final ConnectionState HEARTBEAT = new Heartbeat();
    static final ConnectionState RE_CONNECTING = new ReConnecting();
    static final ConnectionState UNREGISTERING = new Unregistering();
    static final ConnectionState TERMINATED = new Terminated();
}
