/*
 * WWW-Authenticate header built on DigestAuthParams; the constructor sets the scheme, and clone
 * copies through the copy constructor, which adds no state.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.WWWAuthenticateHeader;

public class WWWAuthenticateHeaderImpl extends DigestAuthParams
    implements WWWAuthenticateHeader
{
    public WWWAuthenticateHeaderImpl(String schemeName) {
        super("WWW-Authenticate");
        setScheme(schemeName);
    }

    protected WWWAuthenticateHeaderImpl(WWWAuthenticateHeaderImpl that) {
        super(that);
    }

    public WWWAuthenticateHeaderImpl clone() {
        return new WWWAuthenticateHeaderImpl(this);
    }
}
