/*
 * Call-Info header on UriBody: the base class holds the URI, and the purpose is just the
 * PURPOSE_PARAM parameter, read with getParameter and written with storeParameter. CallInfoParser
 * creates one for each URI it reads.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.address.URI;
import javax.sip.header.CallInfoHeader;

/**
 * The Call-Info header: "&lt;uri&gt;" and parameters such as purpose.
 */
public class CallInfoHeaderImpl extends UriBody implements CallInfoHeader {
    public CallInfoHeaderImpl(URI info) {
        super("Call-Info", info);
    }

    protected CallInfoHeaderImpl(CallInfoHeaderImpl other) {
        super(other);
    }

    @Override
    public CallInfoHeaderImpl clone() {
        return new CallInfoHeaderImpl(this);
    }

    @Override
    public String getPurpose() {
        return getParameter(PURPOSE_PARAM);
    }

    @Override
    public void setPurpose(String purpose) throws ParseException {
        storeParameter(PURPOSE_PARAM, purpose);
    }
}
