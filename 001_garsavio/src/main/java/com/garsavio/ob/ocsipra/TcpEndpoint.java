/*
 * Fixes the transport name to "tcp" for three ways of giving the address (host name and port,
 * InetAddress and port, or socket address) and reports the transport as reliable but not secure.
 */
package com.garsavio.ob.ocsipra;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Endpoint for the "tcp" transport. It reports itself as reliable and not secure.
 */
public class TcpEndpoint extends AbstractEndpoint {

    public TcpEndpoint(String host, int port) throws UnknownHostException {
        super(host, port, "tcp");
    }

    public TcpEndpoint(InetAddress address, int port) throws UnknownHostException {
        super(address, port, "tcp");
    }

    public TcpEndpoint(InetSocketAddress address) throws UnknownHostException {
        super(address, "tcp");
    }

    @Override
    public boolean isReliable() {
        return true;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

}
