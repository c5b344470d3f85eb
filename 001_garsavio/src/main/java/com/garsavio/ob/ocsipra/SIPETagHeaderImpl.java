/*
 * Stores the entity tag as the value of a generic extension header named SIP-ETag, so the ETag
 * accessors just read and write that value.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.SIPETagHeader;

/**
 * The SIP-ETag header.
 */
public class SIPETagHeaderImpl extends ExtensionHeaderImpl implements SIPETagHeader {
    public SIPETagHeaderImpl(String etag) {
        super("SIP-ETag", etag);
    }

    protected SIPETagHeaderImpl(SIPETagHeaderImpl other) {
        super(other);
    }

    @Override
    public SIPETagHeaderImpl clone() {
        return new SIPETagHeaderImpl(this);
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
