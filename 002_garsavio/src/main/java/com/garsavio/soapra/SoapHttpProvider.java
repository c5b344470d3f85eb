/*
 * Bridges SOAP and an HTTP stack: it turns HTTP callbacks into SOAP activities and events on the
 * resource adaptor, and turns SOAP sends into HTTP POSTs. An incoming request is tracked in
 * incomingActivities by RequestId from a successful parse until activityEnded removes it.
 * Asynchronous outgoing requests live in outgoingActivities, and synchronous ones in syncFutures
 * until incomingHttpResponse completes their Future. The HttpStack is given this object as its
 * listener at construction, so its callbacks arrive in the three HttpListener methods.
 * RequestId.isFromServer chooses which map an activity handle is looked up in.
 */
package com.garsavio.soapra;

import com.garsavio.slee.resources.http.HttpRequest;
import com.garsavio.slee.resources.http.HttpResponse;
import com.garsavio.slee.resources.soap.OutgoingSOAPRequestActivity;
import com.garsavio.slee.resources.soap.SOAPProvider;
import com.garsavio.slee.resources.soap.SOAPResponse;
import com.garsavio.slee.resources.soap.impl.SOAPResourceAdaptor;
import com.garsavio.util.Future;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.slee.facilities.Tracer;
import javax.slee.resource.ActivityHandle;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

public class SoapHttpProvider implements HttpListener, SOAPProvider
{
  /**
   * Construct a SoapHttpProvider.
   *
   * @param resourceAdaptor the soap resource adaptor
   * @param connectionContext the connection context of the HTTP/TCP stack
   * @param tracerFactory factory for the tracers
   * @param tracerName the tracer name used for the messages logged by
   *   this SoapHttpProvider
   * @param soapFactory factory for SOAP objects
   * @param messageFactory factory for SOAP Messages
   * @throws IOException if an I/O error occurs during initialisation
   */
  public SoapHttpProvider(SOAPResourceAdaptor resourceAdaptor,
    ConnectionContext connectionContext, TracerFactory tracerFactory,
    String tracerName, SOAPFactory soapFactory, MessageFactory messageFactory)
    throws IOException
  {
    this.resourceAdaptor = resourceAdaptor;
    this.tracer = tracerFactory.createTracer(tracerName + ".controller");
    this.soapFactory = soapFactory;
    this.messageFactory = messageFactory;

    // The node id is paired with each RequestId in a SoapActivityHandle, which is how handles are
    // built in both directions.
    this.nodeId = resourceAdaptor.getNodeID();
    // Passing this as the listener routes the stack's request, timeout and response callbacks into
    // the HttpListener methods below.
    this.httpExchanger = new HttpStack(connectionContext, tracerFactory, this);
  }

  public void refuseIncoming() {
    tracer.finest("refuseIncoming()");
    // Stops only the server side of the stack, whereas close stops the whole stack.
    httpExchanger.stopServer();
  }

  public void close() {
    tracer.finest("close()");
    httpExchanger.stop();
  }

  // ==== HttpListener interface ====

  @Override
  public void incomingHttpRequest(RequestId requestId, HttpRequest request) {
    if (tracer.isFinestEnabled()) {
      tracer.finest("incomingHttpRequest: id=" + requestId + ", request=" +
        request);
    }

    // Only POST can carry a SOAP request. Any other method is answered with status 405 and an
    // Allow header naming POST, and no activity is created.
    if (!request.getMethod().equals("POST")) {
      tracer.finest("Rejecting request with unsupported method " +
        request.getMethod());
      HttpResponse response = httpExchanger.createResponse(405,
        "Method Not Allowed");
      response.setHeader("Allow", "POST");
      httpExchanger.sendResponse(requestId, response);
      return;
    }

    // An empty body gets a Client.NoContent SOAP fault before any parsing; a parse failure gets a
    // Client.MalformedRequest fault instead.
    if (request.getContentLength() == 0) {
      sendSoapFault(requestId, "Client.NoContent",
          "No SOAP content in request");
      return;
    }

    SOAPMessage message;
    try {
      message = SoapMessageUtil.parseHttpMessage(messageFactory, request);
    } catch (SOAPException e) {
      tracer.warning("Failed to parse a SOAP message", e);
      sendSoapFault(requestId, "Client.MalformedRequest",
          "Unable to parse SOAP request");
      return;
    }

    SoapActivityHandle activityHandle =
        new SoapActivityHandle(nodeId, requestId);
    SoapRequestImpl soapRequest = new SoapRequestImpl(
        request.getRequestURL(), message);

    IncomingSoapRequestActivityImpl activity = new
        IncomingSoapRequestActivityImpl(this, activityHandle, soapRequest);
    // The activity is stored before the event is fired, so sendResponse, which refuses requests
    // missing from incomingActivities, can find it.
    incomingActivities.put(requestId, activity);

    try {
      resourceAdaptor.fireRequestEvent(activityHandle, soapRequest);
    } catch (Exception e) {
      if (tracer.isFinestEnabled()) {
        tracer.finest("incomingHttpRequest: unable to fire request event", e);
      }
      // If firing fails, the entry is dropped and a bare HTTP 500 is sent instead of a SOAP fault.
      incomingActivities.remove(requestId);
      sendErrorResponse(requestId, 500, "Internal Server Error");
    }
  }

  @Override
  public void incomingHttpRequestTimeout(RequestId requestId) {
    if (tracer.isFinestEnabled()) {
      tracer.finest("incomingHttpRequestTimeout: id=" + requestId);
    }

    IncomingSoapRequestActivityImpl activity = (IncomingSoapRequestActivityImpl)
      incomingActivities.get(requestId);
    // Entries leave incomingActivities only through activityEnded or a failed event fire, so a
    // miss is treated as the response already having been sent.
    if (activity == null) {
      if (tracer.isFinestEnabled()) {
        tracer.finest("incomingHttpRequestTimeout: response for id=" +
          requestId + " has already been sent");
      }
      return;
    }

    // Send a SOAP fault to indicate timeout
    sendSoapFault(requestId, "Server.Timeout", "Service timed out");

    // End the activity
    try {
      // A failure to end the activity is only logged, since the timeout fault has already gone
      // out.
      resourceAdaptor.endActivity(activity.getHandle());
    } catch (Exception e) {
      tracer.warning("error ending activity " + activity.getHandle(), e);
    }
  }

  @Override
  public void incomingHttpResponse(RequestId requestId, HttpResponse response) {
    if (tracer.isFinestEnabled()) {
      tracer.finest("incomingHttpResponse: id=" + requestId + ", response=" +
          response);
    }

    SOAPMessage message;
    try {
      // A response with no body becomes a locally built Server.NoContent fault, so the event still
      // carries a SOAP message.
      if (response.getContentLength() == 0) {
        message = SoapMessageUtil.createFaultMessage(messageFactory,
          "Server.NoContent", "No SOAP content returned by server");
      } else {
        message = SoapMessageUtil.parseHttpMessage(messageFactory, response);
      }
    } catch (SOAPException e) {
      tracer.warning("Failed to parse a SOAP response", e);
      try {
        message = SoapMessageUtil.createFaultMessage(messageFactory,
            "Server.MalformedResponse", "Unable to parse SOAP response");
      } catch (SOAPException ex) {
        // If even the fault cannot be built, the response is passed on with a null message but
        // keeps its HTTP status code and reason.
        message = null;
      }
    }

    SoapResponseImpl soapResponse = new SoapResponseImpl(
        response.getStatusCode(), response.getStatusReason(), message);

    SoapRequestActivity activity = (SoapRequestActivity)
      outgoingActivities.get(requestId);
    // With no asynchronous activity, the id is looked up among sendSyncRequest calls: the Future
    // is removed and given the response. If neither map knows the id, the response is dropped.
    if (activity == null) {
      Future future = (Future) syncFutures.remove(requestId);
      if (future != null) {
        future.setValue(soapResponse);
      }

      return;
    }

    try {
      activity.setResponse(soapResponse);

      // setResponse runs first, so the activity already holds the response when the event fires;
      // the endOnResponse flag chosen in sendRequest travels with the event.
      resourceAdaptor.fireResponseEvent(activity.getHandle(), soapResponse,
          activity.endOnResponse());
    } catch (Exception e) {
      tracer.warning("incomingHttpResponse: unable to fire response event", e);
    }
  }

  public OutgoingSOAPRequestActivity sendRequest(URL url, SOAPMessage message)
      throws IOException
  {
    // Defaults endOnResponse to true.
    return sendRequest(url, message, true);
  }

  public OutgoingSOAPRequestActivity sendRequest(URL url, SOAPMessage message,
      boolean endOnResponse)
    throws IOException
  {
    HttpRequest request =
      httpExchanger.createRequest("POST", url);

    // The RequestId is obtained first because the activity handle needs it; sendRequestOn is
    // called only after the body is copied and the activity is registered, so incomingHttpResponse
    // can find the activity.
    RequestId requestId = httpExchanger.sendRequest(request);
    if (tracer.isFinestEnabled()) {
      tracer.finest("sendRequest: allocated id=" + requestId + ", message=" +
          message);
    }

    try {
      SoapMessageUtil.copyToHttpMessage(message, request);
    } catch (SOAPException e) {
      IOException ioe = new IOException(
        "Unable to convert SOAP message to HTTP request");
      ioe.initCause(e);
      throw ioe;
    }

    SoapRequestImpl soapRequest = new SoapRequestImpl(url, message);
    SoapActivityHandle activityHandle = new SoapActivityHandle(nodeId,
            requestId);
    SoapRequestActivity activity = new SoapRequestActivity(this, activityHandle,
        soapRequest, endOnResponse);
    outgoingActivities.put(requestId, activity);

    try {
      resourceAdaptor.newActivityCreatedBySBB(activityHandle);
    } catch (Exception e) {
      // On failure the map entry is removed and sendRequestOn is never reached.
      tracer.warning("Could not create SLEE activity.", e);
      outgoingActivities.remove(requestId);
      throw new IOException("unable to create SLEE activity");
    }

    httpExchanger.sendRequestOn(requestId, request);

    return activity;
  }

  void endSoapActivity(SoapActivityHandle activityHandle) {
    resourceAdaptor.endActivity(activityHandle);
  }

  public SOAPResponse sendSyncRequest(URL url, SOAPMessage message)
      throws IOException
  {
    HttpRequest request =
      httpExchanger.createRequest("POST", url);

    try {
      SoapMessageUtil.copyToHttpMessage(message, request);
    } catch (SOAPException e) {
      IOException ioe = new IOException(
        "Unable to convert SOAP message to HTTP request");
      ioe.initCause(e);
      throw ioe;
    }

    RequestId requestId = httpExchanger.sendRequest(request);
    Future future = new Future();
    // The Future is registered before sendRequestOn, so incomingHttpResponse can already find it
    // in syncFutures when the response comes.
    syncFutures.put(requestId, future);

    httpExchanger.sendRequestOn(requestId, request);

    // Returns the SoapResponseImpl that incomingHttpResponse passes to setValue for this id.
    return (SOAPResponse) future.getValue();
  }

  public SOAPFactory getSOAPFactory() {
    return soapFactory;
  }

  public MessageFactory getMessageFactory() {
    return messageFactory;
  }

  /**
   * The activity must still be in incomingActivities and the stack must accept the response.
   * Otherwise a fault, for example for a timeout, has already answered the request. Once
   * conversion succeeds, the activity is ended whether or not the send works, unless it had already
   * ended: ending it again would throw in place of the IOException.
   */
  void sendResponse(IncomingSoapRequestActivityImpl activity,
      SOAPMessage message) throws IOException
  {
    // Successful replies use 200 OK, the same status that sendSoapFault uses for faults.
    HttpResponse response = httpExchanger.createResponse(200, "OK");

    try {
      SoapMessageUtil.copyToHttpMessage(message, response);
    } catch (SOAPException e) {
      IOException ioe = new IOException(
        "Unable to convert SOAP message to HTTP response");
      ioe.initCause(e);
      throw ioe;
    }

    SoapActivityHandle activityHandle = activity.getHandle();

    if (tracer.isFinestEnabled()) {
      tracer.finest("sending response, id=" + activityHandle.getRequestId() +
          ", response=" + response);
    }

    // Checked before the try, so this path skips the endActivity in the finally block.
    if (incomingActivities.get(activityHandle.getRequestId()) == null) {
      throw new IOException(
          "Response to this request has already been sent " +
          "(possibly due to service timeout)");
    }
    try {
      // A false result is turned into the same IOException as the missing-entry case.
      if (!httpExchanger.sendResponse(activityHandle.getRequestId(), response)) {
        throw new IOException(
            "Response to this request has already been sent " +
            "(possibly due to service timeout)");
      }
    } finally {
      resourceAdaptor.endActivity(activityHandle);
    }
  }

  public void activityEnded(SoapActivityHandle activityHandle) {
    // isFromServer separates incoming requests from outgoing ones, so one handle type indexes both
    // maps.
    if (activityHandle.getRequestId().isFromServer()) {
      incomingActivities.remove(activityHandle.getRequestId());
    } else {
      outgoingActivities.remove(activityHandle.getRequestId());
    }
  }

  /**
   * @param activityHandle the handle to look up
   * @return true iff the SoapHTTPProvider has an activity for the
   *  given ActivityHandle
   *
   */
  public boolean hasActivity(SoapActivityHandle activityHandle) {
    if(activityHandle.getRequestId().isFromServer()) {
      return incomingActivities.containsKey(activityHandle.getRequestId());
    } else {
      return outgoingActivities.containsKey(activityHandle.getRequestId());
    }
  }

  public Object getActivity(ActivityHandle handle) {
    // The cast throws ClassCastException for handles of any other type.
    SoapActivityHandle activityHandle = (SoapActivityHandle) handle;
    if(activityHandle.getRequestId().isFromServer()) {
      return incomingActivities.get(activityHandle.getRequestId());
    } else {
      return outgoingActivities.get(activityHandle.getRequestId());
    }
  }

  /**
   * Get the handle of the given activity
   * @param activity the activity to look up
   * @return the activity handle of the activity, or null if the activity
   *   is not known.
   */
  public ActivityHandle getActivityHandle(Object activity) {
    // A known activity class is not enough: the handle is returned only while the activity's id is
    // still in its map.
    if (activity instanceof IncomingSoapRequestActivityImpl) {
      SoapActivityHandle activityHandle =
        ((IncomingSoapRequestActivityImpl) activity).getHandle();
      if (incomingActivities.containsKey(activityHandle.getRequestId())) {
        return activityHandle;
      }
    } else if (activity instanceof SoapRequestActivity) {
      SoapActivityHandle activityHandle =
        ((SoapRequestActivity)activity).getHandle();
      if(outgoingActivities.containsKey(activityHandle.getRequestId())) {
        return activityHandle;
      }
    }
    return null;
  }

  // ==== helper methods ====

  void sendErrorResponse(RequestId requestId, int statusCode,
      String reason)
  {
    // Sends a bare HTTP status with no SOAP body.
    HttpResponse response = httpExchanger.createResponse(statusCode, reason);
    if (tracer.isFinestEnabled()) {
      tracer.finest("sending error response, id=" + requestId + ", response=" +
          response);
    }
    httpExchanger.sendResponse(requestId, response);
  }

  private void sendSoapFault(RequestId requestId, String faultCode,
      String faultString)
  {
    // Faults travel with HTTP 200 OK; only if the fault cannot be built or copied does the client
    // get a plain 500.
    HttpResponse response = httpExchanger.createResponse(200, "OK");
    try {
      SOAPMessage message = SoapMessageUtil.createFaultMessage(messageFactory,
          faultCode, faultString);
      SoapMessageUtil.copyToHttpMessage(message, response);
    } catch (SOAPException e) {
      tracer.finest("unable to generate a SOAP fault", e);
      sendErrorResponse(requestId, 500, "Internal Server Error");
      return;
    }

    httpExchanger.sendResponse(requestId, response);
  }

  // ===== fields =====

  private final int nodeId;
  private final SOAPResourceAdaptor resourceAdaptor;
  private final HttpStack httpExchanger;
  private final SOAPFactory soapFactory;
  private final MessageFactory messageFactory;
  /**
   * Keyed by RequestId and holding IncomingSoapRequestActivityImpl values; each call on the
   * synchronized wrapper is atomic on its own.
   */
  private final Map incomingActivities = Collections.synchronizedMap(new HashMap());
  /**
   * SoapRequestActivity entries for asynchronous sends, keyed by RequestId.
   */
  private final Map outgoingActivities = Collections.synchronizedMap(new HashMap());
  /**
   * Futures of sendSyncRequest calls awaiting a response, removed when that response arrives.
   */
  private final Map syncFutures = Collections.synchronizedMap(new HashMap());
  private final Tracer tracer;
}
