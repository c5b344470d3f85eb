/*
 * Holds one option tag, which the constructor passes with the header name to OptionTagHeaderBase;
 * clone copies through the protected copy constructor, and SupportedHeaderParser builds one from a
 * single token.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.SupportedHeader;

/**
 * The Supported header: one option tag.
 */
public class SupportedHeaderImpl extends OptionTagHeaderBase implements SupportedHeader {
    public SupportedHeaderImpl(String optionTag) throws ParseException {
        super("Supported", optionTag);
    }

    protected SupportedHeaderImpl(SupportedHeaderImpl other) {
        super(other);
    }

    @Override
    public SupportedHeaderImpl clone() {
        return new SupportedHeaderImpl(this);
    }
}
