/*
 * Holds an outgoing SOAP request activity's response and controls how it ends. The response is
 * written and read under the object's lock, and an explicit end is refused if the activity ends
 * automatically or no response has arrived yet; otherwise the endpoint ends it by this activity's
 * handle.
 */
package com.garsavio.soapra;

import com.garsavio.slee.resources.soap.OutgoingSOAPRequestActivity;
import com.garsavio.slee.resources.soap.SOAPRequest;
import com.garsavio.slee.resources.soap.SOAPResponse;

class SoapRequestActivity extends AbstractSoapActivity implements OutgoingSOAPRequestActivity {

    SoapRequestActivity(SoapHttpProvider endpoint, SoapActivityHandle activityHandle, SOAPRequest httpReq,
            boolean doEndOnResponse) {
        super(endpoint, activityHandle, httpReq);
        this.autoEnd = doEndOnResponse;
    }
    
    public synchronized SOAPResponse getResponse() {
        return this.response;
    }

    public void endActivity() {
        if (autoEnd) {
            throw new IllegalStateException("activity set to end automatically, may not end explicitly");
        }
        // Reads through the synchronized getter so that a response stored by another thread via
        // setResponse is visible here.
        if (getResponse() == null) {
            throw new IllegalStateException("response not received yet, may not end activity");
        }
        getEndpoint().endSoapActivity(getHandle());
    }

    synchronized void setResponse(SOAPResponse response) {
        this.response = response;
    }

    public boolean endOnResponse() {
        return autoEnd;
    }
    
    private SOAPResponse response = null;
    private final boolean autoEnd;
}
