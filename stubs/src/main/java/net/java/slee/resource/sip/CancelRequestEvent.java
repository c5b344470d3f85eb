/* Stand-in for the outside SIP RA-type API (net.java.slee.resource.sip): the members this project calls or implements. */
package net.java.slee.resource.sip;

import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;

public class CancelRequestEvent extends RequestEvent {
    private final ServerTransaction cancelledInvite;

    public CancelRequestEvent(Object source, ServerTransaction serverTransaction, ServerTransaction cancelledInvite,
                              Dialog dialog, Request request) {
        super(source, serverTransaction, dialog, request);
        this.cancelledInvite = cancelledInvite;
    }

    public ServerTransaction getCancelledInviteTransaction() {
        return cancelledInvite;
    }
}
