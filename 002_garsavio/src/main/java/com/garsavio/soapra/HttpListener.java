/*
 * Callbacks by which the HTTP layer reports, per RequestId, an incoming request, its timeout, or
 * an outgoing request's response.
 */
package com.garsavio.soapra;

import com.garsavio.slee.resources.http.HttpRequest;
import com.garsavio.slee.resources.http.HttpResponse;

public interface HttpListener
{
  public void incomingHttpRequest(RequestId requestId, HttpRequest request);
  public void incomingHttpRequestTimeout(RequestId requestId);
  public void incomingHttpResponse(RequestId requestId, HttpResponse response);
}
