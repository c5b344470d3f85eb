/*
 * An endpoint for the udp transport, made from a host name, an address and port, or a socket
 * address, each passed to AbstractEndpoint with the protocol "udp". It reports itself as neither
 * reliable nor secure.
 */
package com.garsavio.ob.ocsipra;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class UdpEndpoint extends AbstractEndpoint {

    public UdpEndpoint(String host, int port) throws UnknownHostException {
        super(host, port, "udp");
    }

    public UdpEndpoint(InetAddress address, int port) throws UnknownHostException {
        super(address, port, "udp");
    }

    public UdpEndpoint(InetSocketAddress address) throws UnknownHostException {
        super(address, "udp");
    }

    @Override
    public boolean isReliable() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

}
