package com.garsavio.slee.resources.soap;

/**
 * A SOAP request activity.
 *
 */
public interface SOAPActivity {
   /**
    * Get the SOAP request of this activity.
    *
    * @return the request of this activity.
    */
   public SOAPRequest getRequest();
}
