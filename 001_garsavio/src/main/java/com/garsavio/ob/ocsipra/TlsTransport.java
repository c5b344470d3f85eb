/*
 * Represents a TLS connection on the accepting side of the SIP stack; it holds no state of its own
 * and overrides only isIncoming, so socket handling, timeouts and size limits rest with
 * TlsConnection.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLSocket;
import javax.slee.facilities.Tracer;

import com.garsavio.soapra.BufferPool;

/**
 * A TLS connection accepted from a peer, so it reports itself as incoming. Construction passes
 * straight through to TlsConnection.
 */
public class TlsTransport extends TlsConnection implements Connection {

  /**
   * Package-private, so only code in this package creates these connections.
   */
  TlsTransport(SipStackImpl stack, Tracer tracer, BufferPool streamPool, int localHopId,
      TransportOwner owner, TlsEndpoint tlsEndPoint, SSLSocket socket,
      SslConfiguration sslSettings,
      ScheduledExecutorService scheduler, FailureLogger failureLogger, long idleTimeoutBase,
      int maxMessageSize, TransportStats transportStats)
  {
    super(stack, tracer, streamPool, localHopId, owner, tlsEndPoint, socket, sslSettings, scheduler,
        failureLogger, idleTimeoutBase, maxMessageSize, transportStats);
  }

  @Override
  public boolean isIncoming() {
    return true;
  }

}
