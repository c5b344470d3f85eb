/*
 * A Reply-To header holding one address, passed with the header name to PartyIdHeaderBase; clone
 * returns a copy through the copy constructor.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.address.Address;
import javax.sip.header.ReplyToHeader;

/**
 * The Reply-To header.
 */
public class ReplyToHeaderImpl extends PartyIdHeaderBase implements ReplyToHeader {
    public ReplyToHeaderImpl(Address address) {
        super("Reply-To", address);
    }

    protected ReplyToHeaderImpl(ReplyToHeaderImpl other) {
        super(other);
    }

    @Override
    public ReplyToHeaderImpl clone() {
        return new ReplyToHeaderImpl(this);
    }
}
