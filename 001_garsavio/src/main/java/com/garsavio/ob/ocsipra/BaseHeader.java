/*
 * Base for SIP header objects that keep a header name and leave the value to subclasses. Encoding
 * writes the name, a colon and a space, then whatever encodeBody produces; the StringBuffer
 * variants run the same path through a fresh StringEncodeBuffer and append its text. Setting a
 * value from text looks up the definition for this name in HeaderRegistry, parses the text with
 * its parser, and accepts only a single result of this same class.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.header.Header;

public abstract class BaseHeader extends AbstractSipObject implements HeaderObject, Header {
    private final String name;

    protected BaseHeader(String name) {
        this.name = name;
    }

    protected BaseHeader(BaseHeader src) {
        this.name = src.name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (other instanceof BaseHeader) {
            return this.name.equalsIgnoreCase(((BaseHeader) other).name);
        } else {
            return false;
        }
    }

    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {
        buffer.append(this.name);
        buffer.append(':');
        buffer.append(' ');
        return encodeBody(buffer);
    }

    public abstract EncodeBuffer encodeBody(EncodeBuffer buffer);

    public StringBuffer encode(StringBuffer buffer) {
        return buffer.append(encode(new StringEncodeBuffer()).toString());
    }

    @Override
    public StringBuffer encodeBody(StringBuffer buffer) {
        return buffer.append(encodeBody(new StringEncodeBuffer()).toString());
    }

    @Override
    public abstract Object clone();

    public void setValue(String value) throws ParseException {
        setValueFromString(value);
    }

    public String getValue() {
        return encodeBody(new StringEncodeBuffer()).toString();
    }

    protected void setValueFromString(String value) throws ParseException {
        HeaderObject[] parsedHeader = getHeaderDefinition().getParser().parseHeader(value);
        // Zero parsed headers and several parsed headers are both rejected, with error offset 0.
        if (parsedHeader.length != 1) {
            throw new ParseException("expected single header value but multiple values returned", 0);
        }
        setValueFromHeader(parsedHeader[0]);
    }

    protected void setValueFromHeader(HeaderObject header) throws ParseException {
        // This base check only confirms the parsed header is an instance of this object's own
        // runtime class; it copies no values.
        if (!this.getClass().isInstance(header)) {
            throw new ParseException("unrecognized header class: " + header.getClass().getName(), 0);
        }
    }

    protected HeaderDefinition getHeaderDefinition() {
        return HeaderRegistry.getInstance().lookup(name);
    }
}
