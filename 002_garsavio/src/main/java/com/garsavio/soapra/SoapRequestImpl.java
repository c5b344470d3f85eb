/*
 * Holds a SOAP message and its request URL in final fields set by the constructor. The SOAPRequest
 * getters return them unchanged.
 */
package com.garsavio.soapra;

import com.garsavio.slee.resources.soap.SOAPRequest;

import java.net.URL;

import javax.xml.soap.SOAPMessage;

class SoapRequestImpl implements SOAPRequest {
    SoapRequestImpl(URL sourceURL, SOAPMessage message) {
        this.requestURL = sourceURL;
        this.message = message;
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public URL getRequestURL() {
        return requestURL;
    }

    private final URL requestURL;
    private final SOAPMessage message;
}
