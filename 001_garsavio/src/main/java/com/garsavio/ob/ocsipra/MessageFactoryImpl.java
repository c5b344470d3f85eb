/*
 * Builds JAIN SIP requests and responses either from parts or by parsing text. The header-based
 * overloads create an empty SipRequest or SipResponse, set its start line, and pass the headers to
 * addHeaders. The overloads with content build the message that way first and then set the body
 * with its Content-Type. A response to a request comes from the SipResponse constructor that takes
 * the request. Text goes through the shared SipMessageParser, and the result's kind is checked
 * against what was asked for.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;
import java.util.List;

import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The JAIN SIP message factory of the stack: requests and responses built from headers, for a
 * request, or parsed from text.
 */
public class MessageFactoryImpl implements MessageFactory {

    @Override
    public Request createRequest(URI requestURI, String method, CallIdHeader callId, CSeqHeader cSeq, FromHeader from,
            ToHeader to, List via, MaxForwardsHeader maxForwards, ContentTypeHeader contentType, Object content)
            throws ParseException {
        // The Content-Type travels with the content into setContent; addHeaders never receives it.
        Request request = createRequest(requestURI, method, callId, cSeq, from, to, via, maxForwards);
        request.setContent(content, contentType);
        return request;
    }

    @Override
    public Request createRequest(URI requestURI, String method, CallIdHeader callId, CSeqHeader cSeq, FromHeader from,
            ToHeader to, List via, MaxForwardsHeader maxForwards, ContentTypeHeader contentType, byte[] content)
            throws ParseException {
        // The cast to Object selects the Object overload above, so byte arrays share that path;
        // without it this call would resolve to this same overload and recurse.
        return createRequest(requestURI, method, callId, cSeq, from, to, via, maxForwards, contentType, (Object) content);
    }

    @Override
    public Request createRequest(URI requestURI, String method, CallIdHeader callId, CSeqHeader cSeq, FromHeader from,
            ToHeader to, List via, MaxForwardsHeader maxForwards) throws ParseException {
        SipRequest request = new SipRequest();
        request.setMethod(method);
        request.setRequestURI(requestURI);
        return addHeaders(request, callId, cSeq, from, to, via, maxForwards);
    }

    /**
     * Parses a whole request. Null gives an empty request, whose method and headers the caller
     * sets.
     */
    @Override
    public Request createRequest(String request) throws ParseException {
        if (request == null) {
            return new SipRequest();
        }
        SipMessage message = SipMessageParser.getInstance().parseMessage(request);
        // Text that parses as a response is rejected here instead of being cast, so the caller
        // gets a ParseException rather than a ClassCastException.
        if (!(message instanceof Request)) {
            throw new ParseException("not a request", 0);
        }
        return (Request) message;
    }

    @Override
    public Response createResponse(int statusCode, CallIdHeader callId, CSeqHeader cSeq, FromHeader from, ToHeader to,
            List via, MaxForwardsHeader maxForwards, ContentTypeHeader contentType, Object content)
            throws ParseException {
        Response response = createResponse(statusCode, callId, cSeq, from, to, via, maxForwards);
        response.setContent(content, contentType);
        return response;
    }

    @Override
    public Response createResponse(int statusCode, CallIdHeader callId, CSeqHeader cSeq, FromHeader from, ToHeader to,
            List via, MaxForwardsHeader maxForwards, ContentTypeHeader contentType, byte[] content)
            throws ParseException {
        // As with requests, the Object cast keeps this call from resolving back to this same
        // overload.
        return createResponse(statusCode, callId, cSeq, from, to, via, maxForwards, contentType, (Object) content);
    }

    @Override
    public Response createResponse(int statusCode, CallIdHeader callId, CSeqHeader cSeq, FromHeader from, ToHeader to,
            List via, MaxForwardsHeader maxForwards) throws ParseException {
        SipResponse response = new SipResponse();
        response.setStatusCode(statusCode);
        // The reason phrase is derived from the status code alone.
        response.setReasonPhrase(SipResponse.getReasonPhrase(statusCode));
        return addHeaders(response, callId, cSeq, from, to, via, maxForwards);
    }

    @Override
    public Response createResponse(int statusCode, Request request, ContentTypeHeader contentType, Object content)
            throws ParseException {
        Response response = createResponse(statusCode, request);
        response.setContent(content, contentType);
        return response;
    }

    @Override
    public Response createResponse(int statusCode, Request request, ContentTypeHeader contentType, byte[] content)
            throws ParseException {
        return createResponse(statusCode, request, contentType, (Object) content);
    }

    /**
     * The response copies the request's Via, From, To, Call-ID and CSeq headers.
     */
    @Override
    public Response createResponse(int statusCode, Request request) throws ParseException {
        // The cast requires this stack's SipRequest; any other Request implementation fails with
        // ClassCastException.
        SipResponse response = new SipResponse((SipRequest) request, statusCode);
        response.setStatusCode(statusCode);
        return response;
    }

    @Override
    public Response createResponse(String response) throws ParseException {
        // Unlike createRequest(String), there is no null case here, so the text always goes to the
        // parser.
        SipMessage message = SipMessageParser.getInstance().parseMessage(response);
        if (!(message instanceof Response)) {
            throw new ParseException("not a response", 0);
        }
        return (Response) message;
    }

    /**
     * Adds the Via headers in their order, then the others; a null header is left out.
     */
    private static <M extends SipMessage> M addHeaders(M message, CallIdHeader callId, CSeqHeader cSeq,
            FromHeader from, ToHeader to, List via, MaxForwardsHeader maxForwards) {
        // Each list entry becomes its own Via header in list order; the list must not be null, or
        // this loop throws.
        for (Object header : via) {
            message.addHeader((Header) header, false);
        }
        // Each non-null header is set once and a null one is skipped, so a request built with a
        // null MaxForwardsHeader has no Max-Forwards header.
        Header[] headers = { maxForwards, to, from, callId, cSeq };
        for (Header header : headers) {
            if (header != null) {
                message.setHeader(header);
            }
        }
        return message;
    }
}
