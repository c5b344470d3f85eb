package com.garsavio.slee.resources.soap;

import java.net.URL;

/**
 * A SOAP request, fired on an incoming SOAP request activity.
 *
 */
public interface SOAPRequest extends SOAPEvent {
   /**
    * Get the URL the request was sent to.
    *
    * @return the request URL.
    */
   public URL getRequestURL();
}
