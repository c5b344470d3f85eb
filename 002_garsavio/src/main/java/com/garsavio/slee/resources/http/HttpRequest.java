package com.garsavio.slee.resources.http;

import java.net.InetAddress;
import java.net.URL;

/**
 * HTTP request.
 *
 */
public interface HttpRequest extends HttpMessage {
   /**
    * Get the request method, such as POST.
    *
    * @return the request method.
    */
   public String getMethod();


   /**
    * Get the URL the request is addressed to.
    *
    * @return the request URL.
    */
   public URL getRequestURL();


   /**
    * Get the address of the client that sent the request.
    *
    * @return the client address, or null for a request made here.
    */
   public InetAddress getClientAddress();
}
