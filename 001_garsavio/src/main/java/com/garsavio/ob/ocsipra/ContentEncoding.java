/*
 * Models the Content-Encoding header as a single encoding token. The header name goes to the base
 * class, clone goes through the copy constructor, equality ignores case, and encoding the body
 * writes the token exactly as stored.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.ContentEncodingHeader;
import javax.sip.header.Encoding;

public class ContentEncoding extends BaseHeader implements ContentEncodingHeader, Encoding {

    private String encoding;

    public ContentEncoding(String encoding) {
        super("Content-Encoding");
        setEncoding(encoding);
    }

    protected ContentEncoding(ContentEncoding other) {
        super(other);
        this.encoding = other.encoding;
    }

    @Override
    public ContentEncoding clone() {
        return new ContentEncoding(this);
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;
        if (other instanceof ContentEncoding) {
            ContentEncoding that = (ContentEncoding)other;
            // Only the encoding value is compared, ignoring case, so "gzip" equals "GZIP".
            return this.encoding.equalsIgnoreCase(that.encoding);
        } else {
            return false;
        }
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        return buffer.append(encoding);
    }
}
