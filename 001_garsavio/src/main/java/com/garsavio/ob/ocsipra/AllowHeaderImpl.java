/*
 * Allow header whose method name is the ExtensionHeaderImpl value under the fixed name "Allow";
 * getMethod and setMethod are the JAIN SIP names for getValue and setValue.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.AllowHeader;

/**
 * The Allow header.
 */
public class AllowHeaderImpl extends ExtensionHeaderImpl implements AllowHeader {
    public AllowHeaderImpl(String method) {
        super("Allow", method);
    }

    protected AllowHeaderImpl(AllowHeaderImpl other) {
        super(other);
    }

    @Override
    public AllowHeaderImpl clone() {
        return new AllowHeaderImpl(this);
    }

    @Override
    public String getMethod() {
        return getValue();
    }

    @Override
    public void setMethod(String method) {
        setValue(method);
    }
}
