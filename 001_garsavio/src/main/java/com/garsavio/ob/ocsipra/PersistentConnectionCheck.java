package com.garsavio.ob.ocsipra;

import javax.sip.header.ContactHeader;
import javax.sip.message.Request;

/**
 * Tells the REGISTER requests that set up an RFC 5626 flow: their Contact carries "reg-id" and
 * "+sip.instance" (RFC 5626 section 4.2). The reg-id tells the flows to one peer apart.
 */
final class PersistentConnectionCheck {

    private PersistentConnectionCheck() {
    }

    static boolean isPersistent(Request request) {
        ContactHeader contact = getContact(request);
        return contact != null && contact.getParameter("reg-id") != null
                && contact.getParameter("+sip.instance") != null;
    }

    /**
     * @return the reg-id of the request's Contact, or -1 if it has none or it is not a number
     */
    static int getConnectionIndex(Request request) {
        ContactHeader contact = getContact(request);
        String regId = contact == null ? null : contact.getParameter("reg-id");
        try {
            return regId == null ? -1 : Integer.parseInt(regId.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static ContactHeader getContact(Request request) {
        if (!Request.REGISTER.equals(request.getMethod())) {
            return null;
        }
        return (ContactHeader) request.getHeader(ContactHeader.NAME);
    }
}
