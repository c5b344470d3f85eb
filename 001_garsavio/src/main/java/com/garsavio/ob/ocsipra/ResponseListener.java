/*
 * Callback for response and timeout events; NOOP ignores both and can be passed where no listener
 * is needed.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;

/**
 * Receives response and timeout events.
 */
public interface ResponseListener {
    public void onResponse(ResponseEvent responseEvent);
    public void onTimeout(TimeoutEvent timeoutEvent);

    public static final ResponseListener NOOP = new ResponseListener() {
        @Override
        public void onResponse(ResponseEvent responseEvent) {}
        @Override
        public void onTimeout(TimeoutEvent timeoutEvent) {}
    };

}
