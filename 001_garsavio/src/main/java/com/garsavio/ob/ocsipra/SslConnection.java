/*
 * Wraps a TLS stream inside a SecureConnection. The constructor stores the SSL configuration it is
 * given. createConnection uses that configuration, together with the transport's timer, buffer
 * pool, scheduler and statistics, to build a TlsStreamConnection. getPeerCertificates reads the
 * certificates from that stream, and getTransport narrows the base transport to TlsTransportLayer.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.io.IOException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.slee.facilities.Tracer;

/**
 * A secure connection whose underlying stream uses TLS, built with the SSL configuration given at
 * construction.
 */
public class SslConnection extends SecureConnection {
    /**
     * Set once by the constructor and passed to each TlsStreamConnection that createConnection
     * builds.
     */
    private final SslConfiguration sslConfiguration;

    SslConnection( TlsTransportLayer transport, SipMessageListener messageSink, TlsEndpoint localEndpoint, TlsEndpoint remoteEndpoint,
                   long idleTimeout , long reconnectTimeout, long queueTimeout, int maxDepth, SslConfiguration sslConfiguration) {
        // The idle, reconnect and queue timeouts and the depth limit go unchanged to
        // SecureConnection.
        super( transport, messageSink, localEndpoint, remoteEndpoint, idleTimeout, reconnectTimeout, queueTimeout, maxDepth );
        this.sslConfiguration=sslConfiguration;
    }

    @Override
    protected Connection createConnection( int readBufferSize, Endpoint remoteEndpoint, TransportOwner connectionMonitor, Tracer tracer, long connectTimeout ) throws IOException {
        TlsTransportLayer transport = getTransport();
        // The connect timeout and maxDepth are passed straight through, and the failure logger
        // comes from the transport's timer.
        return new TlsStreamConnection( transport.getTimer(), tracer, transport.getBufferPool(), readBufferSize, connectionMonitor, (TlsEndpoint) remoteEndpoint, sslConfiguration, transport.getScheduler(), transport.getTimer().getFailureLogger(), connectTimeout, maxDepth, transport.getTransportStats() );
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    public Certificate[] getPeerCertificates() throws IOException, SSLPeerUnverifiedException {
        // Relies on createConnection having produced a TlsStreamConnection.
        return ( (TlsStreamConnection)getConnection() ).getPeerCertificates();
    }

    @Override
    protected TlsTransportLayer getTransport() {
        // The constructor only accepts a TlsTransportLayer, so this narrowing cast holds.
        return (TlsTransportLayer)super.getTransport();
    }
}
