package com.garsavio.slee.resources.http.transport;

import com.garsavio.soapra.HttpVersion;

/**
 * HTTP Response
 *
 */

public class HttpResponseImpl extends HttpMessageImpl
      implements com.garsavio.slee.resources.http.HttpResponse
{
   public HttpResponseImpl(int status, String reason) {
      this(status, reason, false);
   }


   /**
    * hasParseErrors sets the fatal flag that hasFatalErrors reports.
    */
   public HttpResponseImpl(int status, String reason, boolean hasParseErrors) {
      super();
      this.status = status;
      this.reason = reason;
      this.setFatalErrors(hasParseErrors);
   }


   /**
    * This constructor leaves the fatal flag false and uses the given header map without copying
    * it.
    */
   public HttpResponseImpl(int statusCode, String reason,
                       HttpVersion version, HeaderMap headers) {
      super(version, headers);
      this.status = statusCode;
      this.reason = reason;
   }


   /**
    * Get the HTTP status code for this response.
    *
    * @return the HTTP status code.
    */
   public int getStatusCode() {
      return this.status;
   }


   void setStatus(int status) {
      this.status = status;
   }


   /**
    * Get the reason phrase for this response.
    *
    * @return the optional reason phrase.
    */
   public String getStatusReason() {
      return this.reason;
   }


   void setReason(String reason) {
      this.reason = reason;
   }


   //-- Java Interfaces -------------------------------------------

   public String toString() {
      return "HttpResponse[" + this.status + " " + this.reason + "]";
   }

   //-- Protected Methods -------------------------------------------

   /**
    * Encode the status line of the HTTP response.
    */
   protected StringBuffer encodeFirstLine(StringBuffer buf) {
      // Status line: version, status code and reason, separated by single spaces and ending with
      // CRLF.
      buf.append(getVersion()).append(' ');
      buf.append(this.status).append(' ');
      buf.append(this.reason).append("\r\n");
      return buf;
   }

   //-- Instance Fields ----------------------------------------------

   private int status;
   private String reason;
}
