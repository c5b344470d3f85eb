/* Stand-in for the outside SIP RA-type API (net.java.slee.resource.sip): the members this project calls or implements. */
package net.java.slee.resource.sip;

import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Response;

public interface SleeSipProvider extends SipProvider {
    AddressFactory getAddressFactory();

    HeaderFactory getHeaderFactory();

    MessageFactory getMessageFactory();

    DialogActivity getNewDialog(Address from, Address to) throws SipException;

    DialogActivity getNewDialog(DialogActivity incomingDialog, boolean useSameCallId) throws SipException;

    boolean isLocalSipURI(SipURI uri);

    boolean isLocalHostname(String host);

    SipURI getLocalSipURI(String transport);

    ViaHeader getLocalVia(String transport, String branch) throws TransportNotSupportedException;

    boolean acceptCancel(CancelRequestEvent cancelEvent, boolean isProxy);

    DialogActivity forwardForkedResponse(ServerTransaction serverTransaction, Response response) throws SipException;
}
