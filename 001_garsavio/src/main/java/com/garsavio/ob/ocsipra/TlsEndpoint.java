/*
 * Endpoint for the "tls" transport, built from a host string, an address with a port, or a socket
 * address, and always reporting itself reliable and secure.
 */
package com.garsavio.ob.ocsipra;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class TlsEndpoint extends AbstractEndpoint
{
   public TlsEndpoint(String address, int port) throws UnknownHostException
   {
      super(address,port,"tls");
   }


   public TlsEndpoint(InetAddress address, int port) throws UnknownHostException
   {
      super(address,port,"tls");
   }


   public TlsEndpoint(InetSocketAddress socketAddress) throws UnknownHostException
   {
      super(socketAddress,"tls");
   }


   public boolean isReliable()
   {
      return true;
   }


   public boolean isSecure()
   {
      return true;
   }
}
