/*
 * Call-ID header keeping the call id as its ExtensionHeaderImpl value; getCallId and setCallId are
 * the JAIN SIP names for getValue and setValue, and CallIdParser passes it the whole "word@word"
 * string.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.CallIdHeader;

/**
 * The Call-ID header.
 */
public class CallIdHeaderImpl extends ExtensionHeaderImpl implements CallIdHeader {
    public CallIdHeaderImpl(String callId) {
        super("Call-ID", callId);
    }

    protected CallIdHeaderImpl(CallIdHeaderImpl other) {
        super(other);
    }

    @Override
    public CallIdHeaderImpl clone() {
        return new CallIdHeaderImpl(this);
    }

    @Override
    public String getCallId() {
        return getValue();
    }

    @Override
    public void setCallId(String callId) {
        setValue(callId);
    }
}
