package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledExecutorService;

import javax.slee.facilities.Tracer;

/**
 * This class implements a reliable connection based on TCP/IP sockets.
 **/
class TcpConnection extends StreamConnection
{
	TcpConnection(Tracer tracer, SelectorLoop selectorLoop, int key, TransportOwner listener, TcpEndpoint endpoint,
				  SocketChannel channel, ScheduledExecutorService scheduler, FailureLogger parseErrorLog, long idleTimeout,
				  int maxMessageSize, TransportStats stats)
		throws IOException
	{
		// The base class is always told that this connection was locally initiated.
		super(tracer, selectorLoop, key, listener, endpoint, channel, scheduler, true, parseErrorLog, idleTimeout, maxMessageSize, stats);
	}


	@Override
	public boolean isIncoming()
	{
		// This connection was accepted from the peer; outgoing ones are made by
		// OutgoingTcpConnection.
		return true;
	}
}
