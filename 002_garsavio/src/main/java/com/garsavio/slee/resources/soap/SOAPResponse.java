package com.garsavio.slee.resources.soap;

/**
 * A SOAP response, fired on an outgoing SOAP request activity.
 *
 */
public interface SOAPResponse extends SOAPEvent {
   /**
    * Get the HTTP status code of the response.
    *
    * @return integral status code.
    */
   public int getStatusCode();


   /**
    * Get the reason phrase supplied with the status code.
    *
    * @return reason phrase supplied with the status code.
    */
   public String getStatusReason();
}
