package com.garsavio.javax.sip;

import java.net.InetAddress;
import java.security.cert.X509CRL;

import javax.sip.Dialog;
import javax.sip.SipException;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Response;

/**
 * The JAIN SIP provider with this stack's additions: its factories, per-dialog listeners, new tags
 * and branches, responses to a chosen endpoint, the TLS CRL, inbound flows and local address checks.
 */
public interface SipProvider extends javax.sip.SipProvider {

    AddressFactory getAddressFactory();

    HeaderFactory getHeaderFactory();

    MessageFactory getMessageFactory();

    /**
     * Events of this dialog go to the dialog listener instead of the SipListener.
     */
    void setDialogListener(Dialog dialog, DialogListener dialogListener);

    String getNewTag();

    String getNewBranch();

    /**
     * Sends the response statelessly to the given endpoint instead of where its Via says.
     */
    void sendResponse(Response response, Endpoint destination) throws SipException;

    void setTLSCRL(X509CRL crl) throws NullPointerException;

    X509CRL getTLSCRL();

    /**
     * Closes the inbound flow (connection) with this id; an unknown id is ignored.
     */
    void closeInboundFlow(String connectionId);

    /**
     * @return true if the URI addresses this provider
     */
    boolean isLocalSipURI(SipURI uri);

    boolean isLocalHostname(String host);

    InetAddress getDefaultSourceAddress();
}
