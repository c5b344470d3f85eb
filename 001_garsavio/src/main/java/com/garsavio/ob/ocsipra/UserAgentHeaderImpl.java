/*
 * User-Agent header type built on SipEventSource: the no-arg constructor passes the header name,
 * and clone goes through the protected copy constructor, returning this subclass type.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.UserAgentHeader;

/**
 * User-Agent header implementation.
 */
public class UserAgentHeaderImpl extends SipEventSource implements UserAgentHeader {

    /**
     * Creates a new User-Agent Header.
     */
    public UserAgentHeaderImpl() {
        super("User-Agent");
    }

    protected UserAgentHeaderImpl(UserAgentHeaderImpl templateHeader) {
        super(templateHeader);
    }

    @Override
    public UserAgentHeaderImpl clone() {
        return new UserAgentHeaderImpl(this);
    }

}
