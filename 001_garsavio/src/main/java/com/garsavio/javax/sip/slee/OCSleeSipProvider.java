package com.garsavio.javax.sip.slee;

import com.garsavio.javax.sip.DialogListener;
import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.header.OCHeaderFactory;

import java.security.cert.X509CRL;

import javax.sip.Dialog;
import javax.sip.SipException;
import javax.sip.address.Address;
import javax.sip.message.Response;

import net.java.slee.resource.sip.DialogActivity;
import net.java.slee.resource.sip.SleeSipProvider;

/**
 * The provider an SBB gets from this RA: the SLEE SIP provider plus the stack's additions.
 */
public interface OCSleeSipProvider extends SleeSipProvider {

    OCHeaderFactory getOCHeaderFactory();

    /**
     * Accepts an incoming dialog with the given tags.
     */
    DialogActivity getNewDialog(DialogActivity incomingDialog, String localTag, String remoteTag) throws SipException;

    DialogActivity getNewDialog(Address localParty, Address remoteParty, String localTag, String remoteTag)
            throws SipException;

    String getNewTag();

    String getNewBranch();

    void closeInboundFlow(String flowID);

    /**
     * @return the cluster node id of this RA entity's node
     */
    int getNodeID();

    /**
     * Sends the response statelessly to the given next hop.
     */
    void forwardResponse(Response response, Endpoint nextHop) throws SipException;

    void setTLSCRL(X509CRL crl) throws NullPointerException;

    X509CRL getTLSCRL();

    void setDialogListener(Dialog dialog, DialogListener listener);
}
