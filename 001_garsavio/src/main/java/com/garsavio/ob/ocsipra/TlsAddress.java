package com.garsavio.ob.ocsipra;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Endpoint with transport "tls". It always reports itself reliable and secure, whatever address it
 * holds.
 */
public class TlsAddress extends ProviderEndpoint
{
   public TlsAddress(String address, int port) throws UnknownHostException
   {
      super(address,port,"tls");
   }


   public TlsAddress(InetAddress address, int port) throws UnknownHostException
   {
      super(address,port,"tls");
   }


   public TlsAddress(InetSocketAddress socketAddress) throws UnknownHostException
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
