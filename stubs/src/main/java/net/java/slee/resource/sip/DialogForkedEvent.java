/* Stand-in for the outside SIP RA-type API (net.java.slee.resource.sip): the members this project calls or implements. */
package net.java.slee.resource.sip;

import javax.sip.ResponseEvent;
import javax.sip.SipException;

public interface DialogForkedEvent {
    DialogActivity getNewDialog() throws SipException;

    ResponseEvent getResponseEvent();
}
