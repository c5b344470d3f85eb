/*
 * Content-Disposition header: the disposition type is a field of its own, while handling and any
 * other parameters are kept by ParameterizedHeaderBase. Encoding writes the type and then lets the
 * base class append the parameters. Equality needs both the base class's equality and the same
 * type ignoring case. setDispositionType stores its argument as given.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.ContentDispositionHeader;

/**
 * The Content-Disposition header: a disposition type, then parameters such as handling.
 */
public class ContentDispositionHeaderImpl extends ParameterizedHeaderBase implements ContentDispositionHeader {
    private String dispositionType;

    public ContentDispositionHeaderImpl(String dispositionType) throws ParseException {
        super("Content-Disposition");
        setDispositionType(dispositionType);
    }

    protected ContentDispositionHeaderImpl(ContentDispositionHeaderImpl other) {
        super(other);
        // The type is an immutable String, so sharing the reference gives an independent copy of
        // it.
        this.dispositionType = other.dispositionType;
    }

    @Override
    public ContentDispositionHeaderImpl clone() {
        return new ContentDispositionHeaderImpl(this);
    }

    @Override
    public String getDispositionType() {
        return dispositionType;
    }

    @Override
    public void setDispositionType(String dispositionType) throws ParseException {
        this.dispositionType = dispositionType;
    }

    @Override
    public String getHandling() {
        return getParameter(HANDLING_PARAM);
    }

    @Override
    public void setHandling(String handling) throws ParseException {
        storeParameter(HANDLING_PARAM, handling);
    }

    @Override
    public boolean equals(Object other) {
        // The type comparison ignores case, so "Session" and "session" are equal when the base
        // class also finds the parameters equal.
        return other instanceof ContentDispositionHeaderImpl && super.equals(other)
                && dispositionType.equalsIgnoreCase(((ContentDispositionHeaderImpl) other).dispositionType);
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // The type goes first so that the parameters written by the base class follow it.
        buffer.append(dispositionType);
        return super.encodeBody(buffer);
    }
}
