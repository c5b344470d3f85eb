package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.util.concurrent.ScheduledExecutorService;

import javax.slee.facilities.Tracer;

import com.garsavio.soapra.BufferPool;

/**
 * A TLS connection this side opens to a peer: it connects and handshakes on its own thread when
 * started.
 */
class TlsStreamConnection extends TlsConnection {

    TlsStreamConnection(SipStackImpl stack, Tracer tracer, BufferPool bufferPool, int flowId, TransportOwner owner,
            TlsEndpoint remoteEndpoint, SslConfiguration settings, ScheduledExecutorService scheduler,
            FailureLogger failureLogger, long idleTimeout, int maxMessageSize, TransportStats stats) {
        super(stack, tracer, bufferPool, flowId, owner, remoteEndpoint, settings, scheduler, failureLogger, idleTimeout,
                maxMessageSize, stats);
    }

    @Override
    public boolean isIncoming() {
        return false;
    }
}
