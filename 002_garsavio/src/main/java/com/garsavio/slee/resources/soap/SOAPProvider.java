package com.garsavio.slee.resources.soap;

import java.io.IOException;
import java.net.URL;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

/**
 * The interface the SOAP resource adaptor gives to SBBs.
 *
 */
public interface SOAPProvider {
   /**
    * Send a SOAP request; its response arrives as a SOAPResponse event and ends the activity.
    */
   public OutgoingSOAPRequestActivity sendRequest(URL url, SOAPMessage message) throws IOException;


   /**
    * Send a SOAP request; its response arrives as a SOAPResponse event.
    */
   public OutgoingSOAPRequestActivity sendRequest(URL url, SOAPMessage message, boolean endOnResponse)
      throws IOException;


   /**
    * Send a SOAP request and wait for its response.
    */
   public SOAPResponse sendSyncRequest(URL url, SOAPMessage message) throws IOException;


   public SOAPFactory getSOAPFactory();


   public MessageFactory getMessageFactory();
}
