package com.garsavio.slee.resources.http.transport;

import com.garsavio.soapra.HttpVersion;

import java.net.InetAddress;
import java.net.URL;

/**
 * HTTP Request
 *
 */

public class HttpRequestImpl extends HttpMessageImpl
      implements com.garsavio.slee.resources.http.HttpRequest
{

   /**
    * Construct a request object with the given HTTP method and request URL.
    * Note that the Host header is set automatically to equal the host
    * component of the request URL.
    *
    * @throws NullPointerException if <code>requestURL</code> is null.
    */
   public HttpRequestImpl(String method, URL requestURL) {
      super();

      // The Host value is the URL host, plus ":port" only when the URL names a port. Host h with
      // port 8080 gives "h:8080"; with no port, just "h". A null URL fails here with
      // NullPointerException.
      StringBuffer hostValue = new StringBuffer(requestURL.getHost());
      int port = requestURL.getPort();
      if (port != -1) {
         hostValue.append(':').append(port);
      }
      setHeader("Host", hostValue.toString());

      this.method = method;
      this.requestURL = requestURL;
   }


   /**
    * No Host header is added here; the given header map is used as it is, not copied. This is the
    * only constructor that records a client address.
    */
   public HttpRequestImpl(String method, URL requestURL,
                      HttpVersion version, HeaderMap headers,
                      InetAddress clientAddress) {
      super(version, headers);
      this.method = method;
      this.requestURL = requestURL;
      this.clientAddress = clientAddress;
   }


   /**
    * Get the HTTP method.
    *
    * @return the HTTP request method.
    */
   public String getMethod() {
      return this.method;
   }


   void setMethod(String method) {
      this.method = method;
   }


   /**
    * Get the request URL.
    *
    * @return the request URL.
    */
   public URL getRequestURL() {
      return this.requestURL;
   }


   /**
    * Only http URLs are accepted here; the constructors do not check the protocol.
    */
   void setRequestURL(URL url) {
      if (url == null) {
         throw new IllegalArgumentException("url");
      }
      else if (!url.getProtocol().equalsIgnoreCase("http")) {
         throw new IllegalArgumentException("unsupported protocol: " +
                                            url.getProtocol());
      }
      this.requestURL = url;
   }


   /**
    * Get the address from which the request was sent.  This is only applies to
    * requests received from HTTP clients.
    *
    * @return the client address.
    */
   public InetAddress getClientAddress() {
      return this.clientAddress;
   }


   protected StringBuffer encodeFirstLine(StringBuffer buf) {
      buf.append(this.method).append(' ');
      // getFile includes any query string. An empty path is sent as "/", giving a line such as
      // "GET /a?b=1 " followed by the version and CRLF.
      String path = this.requestURL.getFile();
      buf.append(path.length() == 0 ? "/" : path).append(' ');
      buf.append(getVersion()).append("\r\n");
      return buf;
   }


   //-- Java Interfaces -------------------------------------------

   /**
    * Serialize this object for displaying as a string.
    */
   public String toString() {
      return "HttpRequest[" + this.method + " " +
             this.requestURL.toExternalForm() + "]";
   }

   //-- Instance fields --------------------------------------------

   private String method;
   private URL requestURL;
   private InetAddress clientAddress;

}
