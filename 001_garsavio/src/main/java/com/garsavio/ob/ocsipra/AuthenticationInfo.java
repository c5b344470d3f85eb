/*
 * Models the SIP Authentication-Info header on top of DigestAuthParams, keeping the response value
 * in the quoted rspauth parameter and copying itself through a protected copy constructor for
 * clone.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.AuthenticationInfoHeader;

/**
 * Implements the SIP Authentication-Info: header.
 * @see AuthenticationInfoHeader
 */
public class AuthenticationInfo extends DigestAuthParams implements AuthenticationInfoHeader {

    public AuthenticationInfo() {
        super(AuthenticationInfoHeader.NAME);
    }

    public AuthenticationInfo(String response) throws ParseException {
        super(AuthenticationInfoHeader.NAME);
        setResponse(response);
    }

    protected AuthenticationInfo(AuthenticationInfo h) {
        super(h);
    }

    @Override
    public void setResponse(String response) throws ParseException {
        // The response is stored with the quoted flag set.
        storeParameter("rspauth", response, true);
    }

    @Override
    public String getResponse() {
        return getParameter("rspauth");
    }

    @Override
    public AuthenticationInfo clone() {
        // Copies through the protected constructor, which passes the source header to
        // DigestAuthParams' copy constructor.
        return new AuthenticationInfo(this);
    }
}
