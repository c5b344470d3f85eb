/*
 * Proxy-Authorization header built on DigestAuthParams: the constructor sets the header name and
 * the scheme, and clone copies through the copy constructor.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.ProxyAuthorizationHeader;

public class ProxyAuthorizationHeaderImpl extends DigestAuthParams implements ProxyAuthorizationHeader
{

	public ProxyAuthorizationHeaderImpl(String scheme)
	{
		super("Proxy-Authorization");
		setScheme(scheme);
	}

	protected ProxyAuthorizationHeaderImpl(ProxyAuthorizationHeaderImpl original)
	{
		super(original);
	}

	@Override
	public ProxyAuthorizationHeaderImpl clone()
	{
		return new ProxyAuthorizationHeaderImpl(this);
	}
}
