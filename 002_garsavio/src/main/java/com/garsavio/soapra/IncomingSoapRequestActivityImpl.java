/*
 * Activity for one received SOAP request. sendResponse passes this activity and the reply message
 * to the endpoint inherited from AbstractSoapActivity.
 */
package com.garsavio.soapra;

import com.garsavio.slee.resources.soap.IncomingSOAPRequestActivity;
import com.garsavio.slee.resources.soap.SOAPRequest;

import java.io.IOException;

import javax.xml.soap.SOAPMessage;

public class IncomingSoapRequestActivityImpl extends AbstractSoapActivity implements IncomingSOAPRequestActivity {
    IncomingSoapRequestActivityImpl(SoapHttpProvider ra, SoapActivityHandle handle, SOAPRequest request) {
        super(ra, handle, request);
    }

    public void sendResponse(SOAPMessage msg) throws IOException {
        getEndpoint().sendResponse(this, msg);
    }
}
