/*
 * Holds a single Unsupported option tag. Name and tag handling live in the base class, and clone
 * copies through the protected copy constructor.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.UnsupportedHeader;

/**
 * The Unsupported header: one option tag.
 */
public class UnsupportedHeaderImpl extends OptionTagHeaderBase implements UnsupportedHeader {
    public UnsupportedHeaderImpl(String optionTag) throws ParseException {
        super("Unsupported", optionTag);
    }

    protected UnsupportedHeaderImpl(UnsupportedHeaderImpl other) {
        super(other);
    }

    @Override
    public UnsupportedHeaderImpl clone() {
        return new UnsupportedHeaderImpl(this);
    }
}
