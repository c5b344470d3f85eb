package com.garsavio.soapra;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * The returned connection is not registered with the selector until start is called.
 */
public interface OutgoingConnectionFactory
{
	/**
	 * Create a new connection. The connection will be initiated.
	 * 
	 * @param addr
	 *            address to connect to
	 * @throws IOException
	 */
	AbstractSocketConnection create(InetSocketAddress addr) throws IOException;
}
