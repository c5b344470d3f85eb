package com.garsavio.slee.resources.soap;

/**
 * The activity of a SOAP request sent by the resource adaptor.
 *
 */
public interface OutgoingSOAPRequestActivity extends SOAPActivity {
   /**
    * Get the response, once it has arrived.
    *
    * @return the response, or null while none has arrived.
    */
   public SOAPResponse getResponse();


   /**
    * End the activity, when it was not set to end on its response.
    */
   public void endActivity();


   /**
    * Whether the activity ends when its response arrives.
    *
    * @return true if the activity ends on its response.
    */
   public boolean endOnResponse();
}
