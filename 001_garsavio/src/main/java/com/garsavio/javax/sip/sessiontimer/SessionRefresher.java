package com.garsavio.javax.sip.sessiontimer;

/**
 * Who refreshes a session (RFC 4028): the refresher parameter's value, "uac" or "uas", or none.
 */
public enum SessionRefresher {
    NONE, UAC, UAS;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
