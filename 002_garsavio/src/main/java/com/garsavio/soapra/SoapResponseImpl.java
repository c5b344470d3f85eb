/*
 * Holds a status code, a reason phrase and a SOAP message, all set once in the constructor and
 * returned unchanged by the getters.
 */
package com.garsavio.soapra;

import com.garsavio.slee.resources.soap.SOAPResponse;

import javax.xml.soap.SOAPMessage;

class SoapResponseImpl implements SOAPResponse
{
  // -- Constructor -----------------------------------------------------

  SoapResponseImpl(int statusCode, String statusReason, SOAPMessage msg)
  {
    this.statusCode = statusCode;
    this.statusReason = statusReason;
    // The message reference is kept as given, so a null message or later changes to that object
    // show through getMessage.
    this.message = msg;
  }
  
  // -- SOAPResponse implementation -------------------------------------

  
  public SOAPMessage getMessage()
  {
    return message;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public String getStatusReason()
  {
    return statusReason;
  }
  
  // -- Private Variables -----------------------------------------------
  
  private final int statusCode;
  private final String statusReason;
  private final SOAPMessage message;
}
