package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLSocket;
import javax.slee.facilities.Tracer;

/**
 * This connection runs over an SSLSocket, which carries a byte stream, so it reports itself as a
 * stream transport. Construction passes straight through to TlsConnection.
 */
public class TlsTransport extends TlsConnection implements Connection {

  TlsTransport(SipStack2 stack, Tracer tracer, BufferPool streamPool, int localHopId,
      TransportOwner owner, TlsEndpoint tlsEndPoint, SSLSocket socket,
      SslConfiguration sslSettings,
      ScheduledExecutorService scheduler, FailureLogger failureLogger, long idleTimeoutBase,
      int maxMessageSize, TransportStats transportStats)
  {
    super(stack, tracer, streamPool, localHopId, owner, tlsEndPoint, socket, sslSettings, scheduler,
        failureLogger, idleTimeoutBase, maxMessageSize, transportStats);
  }

  @Override
  public boolean isStream() {
    return true;
  }

}
