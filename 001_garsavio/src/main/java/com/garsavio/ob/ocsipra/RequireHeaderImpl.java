/*
 * A Require header holding one option tag, which the constructor passes with the header name to
 * OptionTagHeaderBase; clone builds a copy through the copy constructor.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.RequireHeader;

/**
 * The Require header: one option tag.
 */
public class RequireHeaderImpl extends OptionTagHeaderBase implements RequireHeader {
    public RequireHeaderImpl(String optionTag) throws ParseException {
        super("Require", optionTag);
    }

    protected RequireHeaderImpl(RequireHeaderImpl other) {
        super(other);
    }

    @Override
    public RequireHeaderImpl clone() {
        return new RequireHeaderImpl(this);
    }
}
