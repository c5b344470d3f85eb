/*
 * Stores the entity tag that a conditional request must match as the value of a generic extension
 * header named SIP-If-Match; getETag and setETag read and write that value.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.SIPIfMatchHeader;

/**
 * The SIP-If-Match header.
 */
public class SIPIfMatchHeaderImpl extends ExtensionHeaderImpl implements SIPIfMatchHeader {
    public SIPIfMatchHeaderImpl(String etag) {
        super("SIP-If-Match", etag);
    }

    protected SIPIfMatchHeaderImpl(SIPIfMatchHeaderImpl other) {
        super(other);
    }

    @Override
    public SIPIfMatchHeaderImpl clone() {
        return new SIPIfMatchHeaderImpl(this);
    }

    @Override
    public String getETag() {
        return getValue();
    }

    @Override
    public void setETag(String etag) {
        setValue(etag);
    }
}
