package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.LazyParsingException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;

import javax.sip.address.URI;
import javax.sip.message.Request;

/**
 * A SIP request. A parsed request keeps its Request-URI as text until getRequestURI is first
 * called; a URI that then fails to parse throws {@link LazyParsingException}.
 */
public class SipRequest extends SipMessage implements Request {
    private String method;
    private URI requestURI;
    private String rawRequestURI;

    /**
     * Used by serialization.
     */
    public SipRequest() {
    }

    public SipRequest(String method, URI requestURI) {
        this.method = method;
        this.requestURI = requestURI;
    }

    /**
     * Used by the parser: the Request-URI is parsed on first use.
     */
    public SipRequest(String method, String rawRequestURI) {
        this.method = method;
        this.rawRequestURI = rawRequestURI;
    }

    protected SipRequest(SipRequest other) {
        super(other);
        this.method = other.method;
        this.requestURI = other.requestURI == null ? null : (URI) other.requestURI.clone();
        this.rawRequestURI = other.rawRequestURI;
    }

    @Override
    public SipRequest clone() {
        return new SipRequest(this);
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public void setMethod(String method) throws ParseException {
        if (method == null || method.length() == 0) {
            throw new ParseException("invalid method", 0);
        }
        this.method = method;
    }

    @Override
    public URI getRequestURI() throws LazyParsingException {
        if (requestURI == null && rawRequestURI != null) {
            try {
                requestURI = UriParser.parse(rawRequestURI);
            } catch (Exception e) {
                // the lexer can also fail unchecked, on text that ends too early
                throw new LazyParsingException("Bad Request-URI", null, e);
            }
            rawRequestURI = null;
        }
        return requestURI;
    }

    @Override
    public void setRequestURI(URI requestURI) {
        this.requestURI = requestURI;
        this.rawRequestURI = null;
    }

    /**
     * Writes the request line, then the headers and body.
     */
    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {
        buffer.append(method).append(' ');
        if (requestURI != null) {
            ((AbstractSipObject) requestURI).encode(buffer);
        } else {
            buffer.append(rawRequestURI);
        }
        buffer.append(' ').append(getSIPVersion()).append(CRLF);
        return super.encode(buffer);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SipRequest) || !super.equals(other)) {
            return false;
        }
        SipRequest that = (SipRequest) other;
        return method.equals(that.method) && uriText().equals(that.uriText());
    }

    private String uriText() {
        return requestURI != null ? requestURI.toString() : rawRequestURI;
    }

    /**
     * The Request-URI is written as text and read back unparsed.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(method);
        out.writeUTF(uriText());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        method = in.readUTF();
        rawRequestURI = in.readUTF();
    }
}
