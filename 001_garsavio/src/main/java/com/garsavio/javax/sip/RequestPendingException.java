package com.garsavio.javax.sip;

import javax.sip.SipException;

/**
 * Thrown when a request cannot be sent on a dialog because an earlier one is still pending on it.
 */
public class RequestPendingException extends SipException {

    public RequestPendingException(String message) {
        super(message);
    }
}
