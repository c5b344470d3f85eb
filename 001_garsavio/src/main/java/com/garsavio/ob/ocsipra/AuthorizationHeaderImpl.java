/*
 * Authorization header on DigestAuthParams: the constructor fixes the name "Authorization" and
 * sets the scheme, the credentials are DigestAuthParams parameters, and clone goes through the
 * protected copy constructor.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.AuthorizationHeader;

/**
 * The Authorization header: a scheme and its credentials.
 */
public class AuthorizationHeaderImpl extends DigestAuthParams implements AuthorizationHeader {
    public AuthorizationHeaderImpl(String scheme) {
        super("Authorization");
        setScheme(scheme);
    }

    protected AuthorizationHeaderImpl(AuthorizationHeaderImpl other) {
        super(other);
    }

    @Override
    public AuthorizationHeaderImpl clone() {
        return new AuthorizationHeaderImpl(this);
    }
}
