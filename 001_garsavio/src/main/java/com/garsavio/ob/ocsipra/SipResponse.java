/*
 * Represents a SIP response as a status code and reason phrase on top of the headers and body held
 * by SipMessage. A response made for a request clones the request's matching headers into itself.
 * Its reason phrase can come from a static table keyed by status code, built once when the class
 * loads. encode writes the status line before the inherited headers and body, and writeExternal
 * and readExternal carry the code and phrase after the inherited state.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A SIP response. Built for a request, it copies the request's Via, From, To, Call-ID and CSeq
 * headers (RFC 3261 8.2.6.2).
 */
public class SipResponse extends SipMessage implements Response {
    private int statusCode;
    private String reasonPhrase;

    /**
     * Used by serialization.
     */
    public SipResponse() {
    }

    /**
     * Neither value is checked here; codes outside 100 to 699 are refused only by setStatusCode.
     */
    public SipResponse(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * A response to the request, with the standard reason phrase of the status code.
     */
    public SipResponse(SipRequest request, int statusCode) {
        // For 404 the phrase is "Not Found"; for a code missing from the table, such as 299, it is
        // empty.
        this(request, statusCode, getReasonPhrase(statusCode));
    }

    public SipResponse(SipRequest request, int statusCode, String reasonPhrase) {
        this(statusCode, reasonPhrase);
        // Each header is cloned, so editing the response's Via or To (for example, adding a To
        // tag) leaves the request unchanged. A header the request lacks is skipped.
        for (String name : COPIED_HEADERS) {
            AbstractHeader header = request.getHeaderEntry(name);
            if (header != null) {
                setHeaderEntry(header.clone());
            }
        }
    }

    protected SipResponse(SipResponse other) {
        super(other);
        this.statusCode = other.statusCode;
        this.reasonPhrase = other.reasonPhrase;
    }

    @Override
    public SipResponse clone() {
        return new SipResponse(this);
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setStatusCode(int statusCode) throws ParseException {
        // The allowed range is 100 to 699 inclusive; 99 and 700 throw.
        if (statusCode < 100 || statusCode > 699) {
            throw new ParseException("invalid status code: " + statusCode, 0);
        }
        this.statusCode = statusCode;
    }

    @Override
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    @Override
    public void setReasonPhrase(String reasonPhrase) throws ParseException {
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Gives the To header a random tag if it has none, as a UAS does for a response it creates.
     */
    public void initToTag() throws ParseException {
        ToHeader to = getTo();
        // A To header that already has a tag keeps it, and a response with no To header is left
        // alone.
        if (to != null && to.getTag() == null) {
            to.setTag(SipStackImpl.getNewTag());
        }
    }

    /**
     * @return true for a 2xx response to an INVITE.
     */
    public boolean isInviteOKResponse() {
        CSeqHeader cseq = getCSeq();
        // Integer division keeps only the class: 200 and 299 both give 2, while 180 gives 1.
        return statusCode / 100 == 2 && cseq != null && Request.INVITE.equals(cseq.getMethod());
    }

    /**
     * Writes the status line, then the headers and body.
     */
    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {
        buffer.append(getSIPVersion()).append(' ').append(Integer.toString(statusCode)).append(' ');
        // With a null phrase, the line still ends with the space after the code.
        if (reasonPhrase != null) {
            buffer.append(reasonPhrase);
        }
        buffer.append(CRLF);
        return super.encode(buffer);
    }

    @Override
    public boolean equals(Object other) {
        // Besides the inherited state, only the status code is compared; the reason phrase is not.
        return other instanceof SipResponse && super.equals(other) && statusCode == ((SipResponse) other).statusCode;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(statusCode);
        // writeUTF cannot take null, so a missing phrase is written as an empty string and reads
        // back as empty, not null.
        out.writeUTF(reasonPhrase == null ? "" : reasonPhrase);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        statusCode = in.readInt();
        reasonPhrase = in.readUTF();
    }

    /**
     * @return the reason phrase RFC 3261 (or the RFC defining the code) gives, or "" for an
     *         unknown code.
     */
    public static String getReasonPhrase(int statusCode) {
        String reason = REASON_PHRASES.get(statusCode);
        return reason != null ? reason : "";
    }

    /**
     * The headers a response copies from its request, in this order.
     */
    private static final String[] COPIED_HEADERS = {
        ViaHeader.NAME, FromHeader.NAME, ToHeader.NAME, CallIdHeader.NAME, CSeqHeader.NAME
    };

    private static final Map<Integer, String> REASON_PHRASES = new HashMap<Integer, String>();

    static {
        String[] phrases = {
            "100 Trying", "180 Ringing", "181 Call Is Being Forwarded", "182 Queued", "183 Session Progress",
            "200 OK", "202 Accepted", "300 Multiple Choices", "301 Moved Permanently",
            "302 Moved Temporarily", "305 Use Proxy", "380 Alternative Service", "400 Bad Request",
            "401 Unauthorized", "402 Payment Required", "403 Forbidden", "404 Not Found",
            "405 Method Not Allowed", "406 Not Acceptable", "407 Proxy Authentication Required",
            "408 Request Timeout", "410 Gone", "412 Conditional Request Failed",
            "413 Request Entity Too Large", "414 Request-URI Too Long", "415 Unsupported Media Type",
            "416 Unsupported URI Scheme", "420 Bad Extension", "421 Extension Required",
            "422 Session Interval Too Small", "423 Interval Too Brief", "480 Temporarily Unavailable",
            "481 Call/Transaction Does Not Exist", "482 Loop Detected", "483 Too Many Hops",
            "484 Address Incomplete", "485 Ambiguous", "486 Busy Here", "487 Request Terminated",
            "488 Not Acceptable Here", "489 Bad Event", "491 Request Pending", "493 Undecipherable",
            "500 Server Internal Error", "501 Not Implemented", "502 Bad Gateway",
            "503 Service Unavailable", "504 Server Time-out", "505 Version Not Supported",
            "513 Message Too Large", "600 Busy Everywhere", "603 Decline",
            "604 Does Not Exist Anywhere", "606 Not Acceptable"
        };
        for (String phrase : phrases) {
            // Each entry is a three-digit code, one space, then the phrase: "404 Not Found" maps
            // 404 to "Not Found".
            REASON_PHRASES.put(Integer.valueOf(phrase.substring(0, 3)), phrase.substring(4));
        }
    }
}
