package com.garsavio.slee.resources.soap;

import java.io.IOException;
import javax.xml.soap.SOAPMessage;

/**
 * The activity of a SOAP request received by the resource adaptor.
 *
 */
public interface IncomingSOAPRequestActivity extends SOAPActivity {
   /**
    * Answer the request; the activity ends.
    *
    * @param msg the SOAP envelope to send back.
    * @throws IOException if the response cannot be sent.
    */
   public void sendResponse(SOAPMessage msg) throws IOException;
}
