package com.garsavio.slee.resources.soap;

import javax.xml.soap.SOAPMessage;

/**
 * An event carrying a SOAP message.
 *
 */
public interface SOAPEvent {
   /**
    * Get the SOAP message of this event.
    *
    * @return the SOAP message.
    */
   public SOAPMessage getMessage();
}
