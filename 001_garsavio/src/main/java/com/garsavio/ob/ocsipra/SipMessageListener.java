/*
 * Callback for incoming SIP requests and responses, each delivered with its transport, endpoint
 * and connection, returning a boolean.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

public interface SipMessageListener {
    boolean incomingSipRequest(SipRequest msg, SipTransport connection2, Endpoint appObj, Connection conn);

    boolean incomingSipResponse(SipResponse msg, SipTransport connection2, Endpoint appObj, Connection conn);

}
