/*
 * Exposes a SIP provider to SBBs by passing each call to one of two sources taken from the
 * resource adaptor. The adaptor's active entity sends messages, starts client transactions and
 * handles dialog work, and dialog calls first cast it to DialogActivityHandler. The object
 * returned by getSipObjects supplies factories, tags, branches, Call-IDs, local addresses and
 * listening points. Listener, listening-point, TLS and stack-lifecycle operations go through
 * forbidSbbCall and throw SecurityException. getSipStack returns a nested view whose read methods
 * use the facade's stack and whose only provider is this adapter.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.DialogListener;
import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.header.OCHeaderFactory;
import com.garsavio.javax.sip.slee.OCSleeSipProvider;

import java.security.cert.X509CRL;
import java.util.Collections;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.Transaction;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionUnavailableException;
import javax.sip.TransportAlreadySupportedException;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.Router;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.slee.resource.sip.CancelRequestEvent;
import net.java.slee.resource.sip.DialogActivity;

/**
 * Provides an implementation of the SleeSipProvider interface that forwards all calls to the Resource Adaptor entity.
 *
 */
class SleeSipProviderAdapter implements OCSleeSipProvider
{

    /**
     * Constructor.
     * @param context reference to the context of the resource adaptor.
     */
    SleeSipProviderAdapter (SipResourceAdaptor context)
    {
        // The adaptor is kept rather than the entity, so every call asks getActiveEntity again and
        // reaches whatever entity it returns at that moment.
        this.context = context;
        // The facade is fetched once here, and every later delegation uses this stored reference.
        this.facade = context.getSipObjects();
    } // end SleeSipProviderAdapter

    @Override
    public OCHeaderFactory getOCHeaderFactory ()
    {
        // A cast, not a check: if the facade's header factory is not an OCHeaderFactory this
        // throws ClassCastException instead of returning null.
        return OCHeaderFactory.class.cast(getHeaderFactory());
    } // end getOCHeaderFactory

    @Override
    public DialogActivity getNewDialog (DialogActivity dialogActivity,
                                        String localTag,
                                        String remoteTag) throws SipException
    {
        // Each dialog method casts the active entity to DialogActivityHandler, so an entity
        // without that type fails with ClassCastException before any dialog work. This overload
        // gives the caller's local and remote tags to acceptIncomingDialog.
        return ((DialogActivityHandler)this.context.getActiveEntity()).acceptIncomingDialog(dialogActivity, localTag, remoteTag);
    }

    @Override
    public DialogActivity getNewDialog (Address localParty,
                                        Address remoteParty,
                                        String localTag,
                                        String remoteTag) throws SipException
    {
        // Builds an outgoing dialog between the two addresses with tags the caller chose, unlike
        // the two-argument overload further down.
        return ((DialogActivityHandler)this.context.getActiveEntity()).createDialog(localParty, remoteParty, localTag, remoteTag);
    }

    @Override
    public String getNewTag ()
    {
        // Tag and branch values come from the facade; this adapter keeps no generator of its own.
        return this.facade.getNewTag();
    } // end getNewTag

    @Override
    public String getNewBranch ()
    {
        return this.facade.getNewBranch();
    } // end getNewBranch

    @Override
    public void closeInboundFlow (String flowID)
    {
        this.facade.closeInboundFlow(flowID);
    } // end closeInboundFlow

    @Override
    public int getNodeID ()
    {
        // The node id is read from the adaptor itself, not from the facade like most getters here.
        return this.context.getNodeID();
    } // end getNodeID

    @Override
    public AddressFactory getAddressFactory ()
    {
        return this.facade.getAddressFactory();
    } // end getAddressFactory

    @Override
    public HeaderFactory getHeaderFactory ()
    {
        return this.facade.getHeaderFactory();
    } // end getHeaderFactory
    @Override
    public MessageFactory getMessageFactory ()
    {
        return this.facade.getMessageFactory();
    } // end getMessageFactory

    @Override
    public boolean isLocalSipURI (SipURI sipURI)
    {
        return this.facade.isLocalSipURI(sipURI);
    } // end isLocalSipURI

    @Override
    public boolean isLocalHostname (String hostname)
    {
        return this.facade.isLocalHostname(hostname);
    } // end isLocalHostname

    @Override
    public ViaHeader getLocalVia (String branch, String transport)
            throws TransportNotSupportedException
    {
        // A TransportNotSupportedException raised by the facade passes to the caller unchanged.
        return this.facade.getLocalVia(branch, transport);
    } // end getLocalVia

    @Override
    public SipURI getLocalSipURI (String transport)
    {
        return this.facade.getLocalSipURI(transport);
    } // end getLocalSipURI

    @Override
    public DialogActivity getNewDialog (Address localParty, Address remoteParty)
            throws SipException
    {
        // No tags are given here, so createDialog picks them.
        return ((DialogActivityHandler)this.context.getActiveEntity()).createDialog(localParty, remoteParty);
    } // end getNewDialog

    @Override
    public DialogActivity getNewDialog (DialogActivity dialogActivity, boolean b)
            throws SipException
    {
    	// The boolean is passed to acceptIncomingDialog as it is.
    	return ((DialogActivityHandler)this.context.getActiveEntity()).acceptIncomingDialog(dialogActivity, b);
    } // end getNewDialog
    
    
    @Override
	public DialogActivity forwardForkedResponse(ServerTransaction st, Response response) throws SipException {

		// Nothing is sent here; the transaction and response are handed to createServerDialog, and
		// its dialog is returned.
		return ((DialogActivityHandler)this.context.getActiveEntity()).createServerDialog(st, response);
	}

    @Override
    public boolean acceptCancel (final CancelRequestEvent event, final boolean b)
    {
        // The cancel handling is wrapped in a Callable so that the adaptor's transaction utility,
        // not this thread directly, decides how it runs. event and b are final so the anonymous
        // class can capture them.
        Callable<Boolean> callable = new Callable<Boolean>()
        {
            @Override
            public Boolean call ()
            {
                return ((DialogActivityHandler)context.getActiveEntity()).acceptCancel(event, b);
            } // end call
        };
        // execute returns the Callable's Boolean, which is unboxed to the primitive result.
        return this.context.getTxUtil().execute(callable).booleanValue();
    } // end acceptCancel

    @Override
    public void sendRequest (Request request) throws SipException
    {
        // Plain sends use the active entity without the DialogActivityHandler cast.
        this.context.getActiveEntity().sendRequest(request);
    } // end sendRequest

    @Override
    public void sendResponse (Response response) throws SipException
    {
        this.context.getActiveEntity().sendResponse(response);
    } // end sendResponse

    @Override
    public void forwardResponse (Response response, Endpoint nextHop)
            throws SipException
    {
        // Unlike sendResponse, this passes an explicit next hop to sendResponseTo.
        this.context.getActiveEntity().sendResponseTo(response, nextHop);
    } // end forwardResponse

    @Override
    public ListeningPoint[] getListeningPoints ()
    {
        return this.facade.getListeningPoints();
    } // end getListeningPoints

    @Override
    public ListeningPoint getListeningPoint (String s)
    {
        return this.facade.getListeningPoint(s);
    } // end getListeningPoint

    @Override
    public CallIdHeader getNewCallId ()
    {
        return this.facade.getNewCallId();
    } // end getNewCallId

    @Override
    public ClientTransaction getNewClientTransaction (Request request)
            throws TransactionUnavailableException
    {
        // Client transactions are started by the active entity, and
        // TransactionUnavailableException propagates to the caller.
        return this.context.getActiveEntity().startClientTransaction(request);
    } // end getNewClientTransaction

    @Override
    public Dialog getNewDialog (Transaction transaction) throws SipException
    {
        // Wraps an existing transaction in a dialog through the handler's createDialogFor.
        return ((DialogActivityHandler)this.context.getActiveEntity()).createDialogFor(transaction);
    } // end getNewDialog

    @Override
    public ServerTransaction getNewServerTransaction (Request request)
            throws TransactionAlreadyExistsException,
            TransactionUnavailableException
    {
        // Server transactions cannot be created through this provider; every call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    } // end getNewServerTransaction

    @Override
    public SipStack getSipStack ()
    {
        // Returns the one view built when the field was initialised, so repeated calls give the
        // same object.
        return this.stackView;
    } // end getSipStack

    @Override
    @SuppressWarnings("deprecation")
    public ListeningPoint getListeningPoint ()
    {
        // forbidSbbCall always throws, so the null below is never returned.
        forbidSbbCall();
        return null;
    } // end getListeningPoint

    @Override
    @SuppressWarnings("deprecation")
    public void setListeningPoint (ListeningPoint listeningPoint)
            throws ObjectInUseException
    {
        forbidSbbCall();
    } // end setListeningPoint

    @Override
    public void addListeningPoint (ListeningPoint listeningPoint)
            throws ObjectInUseException, TransportAlreadySupportedException
    {
        // Listening points can be read through this adapter but not added, replaced or removed.
        forbidSbbCall();
    } // end addListeningPoint

    @Override
    public void removeListeningPoint (ListeningPoint listeningPoint)
            throws ObjectInUseException
    {
        forbidSbbCall();
    } // end removeListeningPoint

    @Override
    public void setAutomaticDialogSupportEnabled (boolean b)
    {
        forbidSbbCall();
    } // end setAutomaticDialogSupportEnabled

    @Override
    public void addSipListener (SipListener sipListener)
            throws IllegalArgumentException, TooManyListenersException
    {
        // Listener registration is blocked as well.
        forbidSbbCall();
    } // end addSipListener

    @Override
    public void removeSipListener (SipListener sipListener)
            throws IllegalArgumentException
    {
        forbidSbbCall();
    } // end removeSipListener

    @Override
    public void setTLSCRL (X509CRL crl) throws NullPointerException
    {
        // Both the TLS CRL setter and getter are blocked.
        forbidSbbCall();
    } // end setTLSCRL

    @Override
    public X509CRL getTLSCRL ()
    {
        forbidSbbCall();
        return null;
    } // end getTLSCRL

    @Override
    public void setDialogListener (Dialog dialog, DialogListener listener)
    {
        // Per-dialog listeners cannot be set from here either.
        forbidSbbCall();
    } // end setDialogListener
    
    
    /**
     * Read-only SipStack handed to SBBs: its getters read the facade's stack or local host, while
     * provider and listening-point creation, deletion, start and stop all throw through
     * forbidSbbCall.
     */
    private final class SipStackView implements SipStack
    {
        @Override
        public SipProvider createSipProvider (ListeningPoint listeningPoint)
                throws ObjectInUseException
        {
            forbidSbbCall();
            return null;
        } // end createSipProvider

        @Override
        public void deleteSipProvider (SipProvider sipProvider)
                throws ObjectInUseException
        {
            forbidSbbCall();
        } // end deleteSipProvider

        @Override
        public Iterator getSipProviders ()
        {
            // The iterator yields exactly one element, the enclosing adapter. It comes from a
            // singleton list, so calling remove on it throws UnsupportedOperationException.
            return Collections.singletonList(SleeSipProviderAdapter.this).iterator();
        } // end getSipProviders

        @Override
        public ListeningPoint createListeningPoint (int port, String transport)
                throws TransportNotSupportedException, InvalidArgumentException
        {
            forbidSbbCall();
            return null;
        } // end createListeningPoint

        @Override
        public ListeningPoint createListeningPoint (String host,
                                                    int port,
                                                    String transport)
                throws TransportNotSupportedException, InvalidArgumentException
        {
            forbidSbbCall();
            return null;
        } // end createListeningPoint

        @Override
        public void deleteListeningPoint (ListeningPoint listeningPoint)
                throws ObjectInUseException
        {
            forbidSbbCall();
        } // end deleteListeningPoint

        @Override
        public Iterator getListeningPoints ()
        {
            // Listening points come from the facade's underlying stack, not from this view.
            return facade.getSipStack().getListeningPoints();
        } // end getListeningPoints

        @Override
        public String getStackName ()
        {
            return facade.getSipStack().getStackName();
        } // end getStackName 

        @Override
        public String getIPAddress ()
        {
            // The address comes from the facade's local host value rather than from the stack's
            // own getIPAddress.
            return facade.getLocalHost();
        } // end getIPAddress

        @Override
        public Router getRouter ()
        {
            return facade.getSipStack().getRouter();
        }

        @Override
        public void stop ()
        {
            // Stopping or starting the shared stack from an SBB is refused.
            forbidSbbCall();
        } // end stop

        @Override
        public void start () throws SipException
        {
            forbidSbbCall();
        } // end start

        @Override
        public boolean isRetransmissionFilterActive ()
        {
            // Retransmission filtering is reported as the underlying stack reports it.
            return facade.getSipStack().isRetransmissionFilterActive();
        } // end isRetransmissionFilterActive
    } // end class SipStackView


    /**
     * Throws unconditionally. Because it is declared void, callers that must return a value follow
     * it with a return that is never reached.
     */
    private static void forbidSbbCall ()
    {
        throw new SecurityException("SBBs may not call this method");
    } // end forbidSbbCall

    /**
     * The resource adaptor, used for the active entity, the node id and the transaction utility.
     */
    private final SipResourceAdaptor context;
    /**
     * Provides factories, identifiers, local addresses and the underlying stack.
     */
    private final ManagedSipProvider facade;
    /**
     * Created with the adapter; its inner-class methods use the facade and this adapter.
     */
    private final SipStackView stackView = new SipStackView();
} // end class SleeSipProviderAdapter
