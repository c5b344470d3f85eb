/*
 * Content-Length header holding a byte count that is never negative. The public constructor goes
 * through setContentLength, so one check covers new headers and later changes; the copy
 * constructor copies the field directly. Encoding writes the decimal number, and equals compares
 * only the counts.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.InvalidArgumentException;
import javax.sip.header.ContentLengthHeader;

/**
 * The Content-Length header: the body's length in bytes.
 */
public class ContentLengthHeaderImpl extends BaseHeader implements ContentLengthHeader {
    private int contentLength;

    public ContentLengthHeaderImpl(int contentLength) throws InvalidArgumentException {
        super("Content-Length");
        // Using the setter here makes a negative length throw InvalidArgumentException at
        // construction: -1 is rejected, 0 is accepted.
        setContentLength(contentLength);
    }

    protected ContentLengthHeaderImpl(ContentLengthHeaderImpl other) {
        super(other);
        this.contentLength = other.contentLength;
    }

    @Override
    public ContentLengthHeaderImpl clone() {
        return new ContentLengthHeaderImpl(this);
    }

    @Override
    public int getContentLength() {
        return contentLength;
    }

    @Override
    public void setContentLength(int contentLength) throws InvalidArgumentException {
        if (contentLength < 0) {
            throw new InvalidArgumentException("invalid Content-Length: " + contentLength);
        }
        this.contentLength = contentLength;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContentLengthHeaderImpl && contentLength == ((ContentLengthHeaderImpl) other).contentLength;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // Example: a length of 142 is written as "142".
        return buffer.append(Integer.toString(contentLength));
    }
}
