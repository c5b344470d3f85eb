/*
 * Holds an Accept media range whose type and subtype are kept by MediaTypeHeader under the name
 * "Accept". The q value is stored as text among the parameters, so getQValue parses it back and
 * setQValue checks its range first.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.header.AcceptHeader;

/**
 * The Accept header: a media range, "*" matching any type or subtype, with a q parameter.
 */
public class AcceptHeaderImpl extends MediaTypeHeader implements AcceptHeader {
    public AcceptHeaderImpl(String type, String subType) throws ParseException {
        super("Accept", type, subType);
    }

    protected AcceptHeaderImpl(AcceptHeaderImpl other) {
        super(other);
    }

    @Override
    public AcceptHeaderImpl clone() {
        return new AcceptHeaderImpl(this);
    }

    /**
     * @return the q parameter, or -1 when absent.
     */
    @Override
    public float getQValue() {
        String q = getParameter(Q_PARAM);
        // A q parameter that is present but not a number makes Float.parseFloat throw
        // NumberFormatException.
        return q == null ? -1 : Float.parseFloat(q);
    }

    @Override
    public void setQValue(float q) throws InvalidArgumentException {
        // Both bounds are inclusive: 0 and 1 pass, while -0.1 or 1.5 throw.
        if (q < 0 || q > 1) {
            throw new InvalidArgumentException("invalid q: " + q);
        }
        storeParameter(Q_PARAM, Float.toString(q));
    }

    @Override
    public boolean allowsAllContentTypes() {
        // The comparison goes through equals on the literal, so a null type gives false.
        return "*".equals(getContentType());
    }

    @Override
    public boolean allowsAllContentSubTypes() {
        return "*".equals(getContentSubType());
    }
}
