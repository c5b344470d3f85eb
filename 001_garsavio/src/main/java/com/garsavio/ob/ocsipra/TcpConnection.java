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
	TcpConnection(Tracer tracer, SelectorLoop selectorLoop, int key, ConnectionEvents listener, TcpEndpoint endpoint,
				  SocketChannel channel, ScheduledExecutorService scheduler, ParseErrorReporter parseErrorLog, long idleTimeout,
				  int maxMessageSize, TransportStats stats)
		throws IOException
	{
		// The base class is always told that this connection was locally initiated.
		super(tracer, selectorLoop, key, listener, endpoint, channel, scheduler, true, parseErrorLog, idleTimeout, maxMessageSize, stats);
	}


	@Override
	public boolean isReliable()
	{
		// TCP retransmits and delivers in order, so this connection always reports itself as
		// reliable.
		return true;
	}
}
