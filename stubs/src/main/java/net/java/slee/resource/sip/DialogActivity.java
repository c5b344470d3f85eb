/* Stand-in for the outside SIP RA-type API (net.java.slee.resource.sip): the members this project calls or implements. */
package net.java.slee.resource.sip;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.SipException;
import javax.sip.message.Request;

public interface DialogActivity extends Dialog {
    /** Sends a request built by createRequest in a new client transaction, which it returns. */
    ClientTransaction sendRequest(Request request) throws SipException;
}
