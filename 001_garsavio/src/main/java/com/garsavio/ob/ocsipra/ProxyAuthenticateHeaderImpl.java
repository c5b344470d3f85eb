/*
 * Represents the Proxy-Authenticate header as digest authentication parameters stored under that
 * header name, with the scheme given at construction.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.ProxyAuthenticateHeader;

/**
 * The SIP Proxy-Authenticate header.
 *
 */
public class ProxyAuthenticateHeaderImpl
    extends DigestAuthParams
    implements ProxyAuthenticateHeader
{
    public ProxyAuthenticateHeaderImpl(String scheme)
    {
        super("Proxy-Authenticate");
        setScheme(scheme);
    }

    protected ProxyAuthenticateHeaderImpl(ProxyAuthenticateHeaderImpl other)
    {
        super(other);
    }

    /**
     * Copies through the copy constructor and returns the concrete type, so callers need no cast.
     */
    public ProxyAuthenticateHeaderImpl clone()
    {
        return new ProxyAuthenticateHeaderImpl(this);
    }
}
