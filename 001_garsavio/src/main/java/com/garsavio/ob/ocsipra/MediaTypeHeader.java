/*
 * Holds the type and subtype of a SIP media-type header, on top of the parameter handling in
 * ParameterizedHeaderBase. Subclasses supply the header name. The constructor stores type and
 * subtype through the public setters, and the copy constructor copies both. Equality compares them
 * case-insensitively and then defers to the base class. Encoding writes "type/subtype" before the
 * base class adds its own output.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.MediaType;

abstract class MediaTypeHeader
        extends ParameterizedHeaderBase
        implements MediaType {

    private String type;
    private String subType;

    protected MediaTypeHeader(String headerName, String type, String subtype) throws ParseException {
        super(headerName);
        setContentType(type);
        setContentSubType(subtype);
    }

    protected MediaTypeHeader(MediaTypeHeader original) {
        super(original);
        this.type = original.type;
        this.subType = original.subType;
    }

    public void setContentType(String contentType) throws ParseException {
        type = contentType;
    }

    public String getContentType() {
        return type;
    }

    public void setContentSubType(String contentSubType) throws ParseException {
        subType = contentSubType;
    }

    public String getContentSubType() {
        return subType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Both type and subtype must match ignoring case, so "Application/SDP" equals
        // "application/sdp", and the parameters must also pass the base class comparison.
        if (obj instanceof MediaTypeHeader) {
            MediaTypeHeader other = (MediaTypeHeader) obj;
            return type.equalsIgnoreCase(other.type) &&
                    subType.equalsIgnoreCase(other.subType) &&
                    super.equals(other);
        }
        return false;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer writer) {
        // The media type is written before delegating, so for type "application" and subtype "sdp"
        // the body starts with application/sdp and the base class output follows it.
        writer.append(type).append('/').append(subType);
        return super.encodeBody(writer);
    }
}
