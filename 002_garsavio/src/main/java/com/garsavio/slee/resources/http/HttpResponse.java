package com.garsavio.slee.resources.http;

/**
 * HTTP response.
 *
 */
public interface HttpResponse extends HttpMessage {
   /**
    * Get the HTTP status code.
    *
    * @return integral status code.
    */
   public int getStatusCode();


   /**
    * Get the (optional) reason phrase supplied with the status code.
    *
    * @return reason phrase supplied with the status code.
    */
   public String getStatusReason();
}
