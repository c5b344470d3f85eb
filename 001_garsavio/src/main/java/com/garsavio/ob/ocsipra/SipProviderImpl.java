package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.DialogListener;
import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.OCSipProvider;
import com.garsavio.javax.sip.sessiontimer.SessionTimerDialog;
import com.garsavio.javax.sip.sessiontimer.SessionTimerListener;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.cert.X509CRL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipStack;
import javax.sip.Timeout;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.TransportAlreadySupportedException;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

/**
 * JAIN-SIP provider for one SipStackImpl. It holds at most one SipListener and one listening point
 * per transport, and passes inbound messages to the transaction layer. Events go back to the
 * listener, and any exception the listener throws is traced and swallowed, so it never reaches the
 * delivering thread.
 */
public class SipProviderImpl implements OCSipProvider, SipMessageListener, ConnectionEventListener
{
    public SipProviderImpl (SipStackImpl stack)
    {
        // No properties means no virtual addresses.
        this(stack, new Properties());
    }

    public SipProviderImpl (SipStackImpl stack, Properties props)
    {
        this.stack = stack;
        this.tracer = stack.getTracer("provider");

        // get list of virtual addresses, if present

        List virtualAddresses = (List)props.get("ocsip.provider.virtual-addresses");
        // The property is optional; when it is absent the resolver gets an empty list rather than
        // null.
        if (virtualAddresses == null) virtualAddresses = Collections.EMPTY_LIST;

        this.addressResolver = new AddressResolver(stack.getTracer("addresslookup"), virtualAddresses);

        // Starts as nullListener so event delivery never needs a null check; without an
        // application listener, events are counted and requests get a 503.
        this.sipListener = nullListener;
        // Order matters: the transaction layer is built around dialogSupport, so dialogSupport
        // must exist first.
        this.dialogSupport = createDialogSupport(stack);
        this.transactionLayer = createTransactionLayer(stack, this.dialogSupport);
    }

    /**
     * Schedules a periodic refresh of the address cache.
     */
    void scheduleAddressCacheRefresh()
    {
        // The period is in milliseconds, default 30000 (30 s). It is both the initial delay and
        // the interval, so the first refresh comes one period after scheduling. Each call
        // schedules another repeating task.
        long period = stack.getIntProperty("opencloud.sip.addressCachePeriod", 30000);
        stack.getScheduler().scheduleAtFixedRate(new Runnable() {
            public void run()
            {
                addressResolver.refreshCache();
            }},
        period, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the address cache.
     */
    void clearAddressCache()
    {
        addressResolver.clear();
    }

    /**
     * Create the appropriate DialogSupport object.
     */
    protected DialogSupport createDialogSupport(SipStackImpl stack)
    {
        // When true, NoDialogSupport is used: no dialogs are tracked and getNewDialog always
        // throws.
        boolean noDialogSupport = stack.getBooleanProperty("opencloud.sip.NO_DIALOG_SUPPORT", false);
        if (noDialogSupport)
            return new NoDialogSupport();
        else
        {
            List<String> extensionMethods = new ArrayList<String>();
            // Methods are colon-separated, e.g. "INFO:UPDATE" gives {"INFO", "UPDATE"}.
            // StringTokenizer skips empty tokens, so "" or "::" gives an empty array.
            StringTokenizer tok = new StringTokenizer(stack.getProperty("javax.sip.EXTENSION_METHODS", ""), ":");
            while (tok.hasMoreTokens())
            {
                extensionMethods.add(tok.nextToken());
            }
            return new AutomaticDialogTransaction(stack,
                                                 this,
                                                 extensionMethods.toArray(new String[extensionMethods.size()]));
        }
    }

    /**
     * Create the appropriate TransactionManager layer.
     */
    protected TransactionManager createTransactionLayer(SipStackImpl stack, DialogSupport dialogSupport)
    {
        return new TransactionManager(stack, this, stack.getTransportLayer(), dialogSupport);
    }

    /**
     * Add one channel on which this provider can receive requests and responses.
     * @throws TransportAlreadySupportedException the indicated transport is already exists for this provider
     */
    public void addListeningPoint(ListeningPoint lp)
        throws ObjectInUseException, TransportAlreadySupportedException
    {
        String transport = lp.getTransport();
        // Only endpoints created as listeners are accepted. A ListeningPoint that is not an
        // AbstractEndpoint fails with ClassCastException.
        if (((AbstractEndpoint)lp).isListener() == false) throw new IllegalArgumentException(lp + " not a listener, use SipStack.createListeningPoint()");
        // assign this provider to the listener
        ((AbstractEndpoint)lp).setProvider(this);
        // Transport keys compare ignoring case, so "udp" and "UDP" count as the same transport.
        if (listeningPoints.get(transport) != null) throw new TransportAlreadySupportedException(transport);
        // Registered with the resolver before it is stored, so local-address checks include it
        // once it is visible here.
        addressResolver.addEndpoint((Endpoint)lp);
        tracer.fine("addListeningPoint: "+transport+" -> "+lp);
        listeningPoints.put(transport, lp);
    }

    /**
     * Register a JAIN-SIP listener to receive callbacks for this provider.
     * If successful adds the specified object to to this provider's listener list.
     * There can only be one SipListener per SipProvider. Note that the fact that
     * we register a SipListener on one provider does not preclude us from
     * registering the same SipListener against another provider.
     */
    public void addSipListener(SipListener listener) throws TooManyListenersException
    {
        // Re-adding the current listener is a no-op, not an error.
        if (listener == sipListener) return;
        // Only one listener per provider; a different one must be removed first.
        if (sipListener != nullListener) throw new TooManyListenersException();
        sipListener = listener;
    }

    public ListeningPoint getListeningPoint()
    {
        // With several transports this returns the one whose name sorts first ignoring case, e.g.
        // "TCP" before "UDP". Returns null when there are none.
        return listeningPoints.isEmpty() ? null : listeningPoints.values().iterator().next();
    }

    public ListeningPoint getListeningPoint(String transport)
    {
        return (ListeningPoint)listeningPoints.get(transport);
    }

    public ListeningPoint[] getListeningPoints()
    {
        // Array order follows case-insensitive transport name order.
        return (ListeningPoint[])listeningPoints.values().toArray(new ListeningPoint[listeningPoints.size()]);
    }

    public CallIdHeader getNewCallId()
    {
        return SipStackImpl.getNewCallId();
    }

    /**
     * Creates a new client transaction for the given request.
     * Subsequent callbacks for this transaction go to the
     * SipListener associated with this provider.
     */
    public ClientTransaction getNewClientTransaction(Request req)
        throws TransactionUnavailableException
    {
        if (stack.isRunning() == false)
            throw new TransactionUnavailableException("stack not started");
        // The request must be a SipRequest instance; any other Request implementation fails
        // with ClassCastException.
        return transactionLayer.createClientTransaction(this, (SipRequest)req);
    }

    /**
     * Creates a new dialog that will be associated with a transaction.
     * Not allowed while automatic dialog support is enabled.
     */
    public Dialog getNewDialog(Transaction transaction) throws SipException
    {
        if (stack.isRunning() == false) throw new SipException("stack not started");
        // Under automatic support, dialogs are created by dialogSupport itself and not on request.
        if (dialogSupport.isAutomaticDialogSupport())
            throw new SipException("cannot create dialog when AUTOMATIC_DIALOG_SUPPORT enabled");
        return dialogSupport.createDialog(transaction);
    }

    /**
     * Creates a new server transaction for the given request.
     */
    public ServerTransaction getNewServerTransaction(Request request)
        throws TransactionAlreadyExistsException, TransactionUnavailableException
    {
        if (stack.isRunning() == false)
            throw new TransactionUnavailableException("stack not started");
        return transactionLayer.unsupportedCreateServerTransaction(this, (SipRequest)request);
    }

    public SipStack getSipStack()
    {
        return stack;
    }

    /**
     * Removes a listener of this provider. This is a nop if the SipListener
     * has not already been registered with this provider.
     */
    public void removeSipListener(SipListener listener)
    {
        // Identity comparison: only the exact registered instance is removed.
        if (listener != sipListener) return;
        // Resets the drop counters so the first event dropped after this warns immediately.
        nullListener.reset();
        sipListener = nullListener;
    }

    /**
     * Remove this ListeningPoint from the set of listening points for this
     * provider.
     */
    public void removeListeningPoint(ListeningPoint lp) throws ObjectInUseException
    {
        // Removes by value. A point not registered here is ignored without an exception, and the
        // resolver is left untouched.
        if (listeningPoints.values().remove(lp) == true)
        {
            tracer.fine("removeListeningPoint: "+lp.getTransport()+" -> "+lp);
            ((AbstractEndpoint)lp).setProvider(null);
            addressResolver.removeEndpoint((Endpoint)lp);
        }
    }

    /**
     * Sends a request statelessly through this SipProvider.
     */
    public void sendRequest(Request request) throws SipException
    {
        if (stack.isRunning() == false) throw new SipException("stack not started");
        try
        {
            // Any failure from the stack, checked or runtime, is rethrown as SipException with the
            // cause attached.
            stack.sendRequest(this, request);
        }
        catch (Exception ex)
        {
            throw new SipException("unable to send request", ex);
        }
    }

    /**
     * Sends a response statelessly through this SipProvider.
     */
    public void sendResponse(Response response) throws SipException
    {
        if (stack.isRunning() == false) throw new SipException("stack not started");
        try
        {
            stack.sendResponse(response);
        }
        catch (Exception ex)
        {
            throw new SipException("unable to send response", ex);
        }
    }

    /**
     * Enables/disables automatic Dialog table processing.
     */
    public void setAutomaticDialogSupportEnabled(boolean allow)
    {
        // With NoDialogSupport this has no effect and isAutomaticDialogSupport stays false.
        dialogSupport.setAutomaticDialogSupport(allow);
    }

    /**
     * Adds the listening point as addListeningPoint() does, but reports an
     * already supported transport as an ObjectInUseException.
     */
    public void setListeningPoint(ListeningPoint lp) throws ObjectInUseException
    {
        try
        {
            addListeningPoint(lp);
        }
        catch (TransportAlreadySupportedException ex)
        {
            throw new ObjectInUseException("transport already supported", ex);
        }
    }

    public AddressFactory getAddressFactory()
    {
        return stack.getAddressFactory();
    }

    public HeaderFactory getHeaderFactory()
    {
        return stack.getHeaderFactory();
    }

    public MessageFactory getMessageFactory()
    {
        return stack.getMessageFactory();
    }

    // OC extensions
    public void setDialogListener(Dialog dialog, DialogListener dialogListener)
    {
        dialogSupport.setDialogListener(dialog, dialogListener);
    }

    public String getNewTag()
    {
        return SipStackImpl.getNewTag();
    }

    public String getNewBranch()
    {
        return SipStackImpl.getNewBranch();
    }

    public void sendResponse(Response response, Endpoint destination) throws SipException
    {
        if (stack.isRunning() == false) throw new SipException("stack not started");
        try
        {
            stack.sendResponse(response, destination);
        }
        catch (Exception ex)
        {
            throw new SipException("unable to send response", ex);
        }
    }

    public void setTLSCRL(X509CRL crl) throws NullPointerException
    {
        if (crl == null) throw new NullPointerException("'crl' must not be null.");
        // Requires the stack's transport to be a TlsTransportLayer; otherwise this throws
        // ClassCastException.
        TlsTransportLayer tlsTransport = (TlsTransportLayer)(TlsTransportLayer)stack.getTransportLayer().getTransport();
        tlsTransport.setCRL(crl);
    }

    public X509CRL getTLSCRL()
    {
        TlsTransportLayer tlsTransport = (TlsTransportLayer)(TlsTransportLayer)stack.getTransportLayer().getTransport();
        return tlsTransport.getCRL();
    }

    public void closeInboundFlow(String connectionId)
    {
        // An unknown connection id is ignored.
        Connection conn = stack.getTransportLayer().findIncomingConnection(connectionId);
        if (conn == null) return;
        stack.getTransportLayer().removeIncomingFlow(conn, false);
        conn.close();
    }

    public boolean isLocalSipURI(SipURI uri)
    {
        return addressResolver.isLocal(uri);
    }

    public boolean isLocalHostname(String host)
    {
        return addressResolver.isLocal(host);
    }

    public SipURI getLocalSipURI(String transport) throws TransportNotSupportedException
    {
        Endpoint endpoint = (Endpoint)getListeningPoint(transport);
        if (endpoint == null)
            throw new TransportNotSupportedException(transport);

        try
        {
            SipURI uri = getAddressFactory().createSipURI(null, formatHostForUri(endpoint));
            uri.setPort(endpoint.getPort());
            // Secure endpoints yield a sips URI with no transport parameter; the others carry the
            // transport name.
            if (endpoint.isSecure())
                uri.setSecure(true);
            else
                uri.setTransportParam(transport);
            return uri;
        }
        catch (ParseException ex)
        {
            throw new TransportNotSupportedException("failed to create SIP URI", ex);
        }
    }

    public ViaHeader getLocalVia(String transport, String branch) throws TransportNotSupportedException
    {
        Endpoint endpoint = (Endpoint)getListeningPoint(transport);
        if (endpoint == null)
            throw new TransportNotSupportedException(transport);

        try
        {
            // Any failure building the header is reported as TransportNotSupportedException.
            return getHeaderFactory().createViaHeader(formatHostForUri(endpoint), endpoint.getPort(), transport, branch);
        }
        catch (Exception ex)
        {
            throw new TransportNotSupportedException("failed to create Via header", ex);
        }

    }

    /**
     * Creating a dialog from external dialog state is not supported.
     */
    public Dialog createDialog(Address route, Response dialogResponse) throws SipException
    {
        throw new UnsupportedOperationException();
    }

    public SessionTimerDialog getNewSessionTimerDialog(Transaction txn, Response response)
        throws SipException
    {
        throw new UnsupportedOperationException("session timers not implemented yet");
    }

    public void addSessionTimerListener(SessionTimerListener listener)
    {
        throw new UnsupportedOperationException("session timers not implemented yet");
    }
    public void removeSessionTimerListener(SessionTimerListener listener)
    {
        throw new UnsupportedOperationException("session timers not implemented yet");
    }

    public void processConnectionUp(Connection conn)
    {
        tracer.fine("processConnectionUp, listener="+sipListener);
        try
        {
            // Connection events are optional: only a listener that also implements
            // ConnectionEventListener gets them. The others, including nullListener, drop them
            // silently and do not count them as dropped.
            if (sipListener instanceof ConnectionEventListener)
            {
                ((ConnectionEventListener)sipListener).processConnectionUp(conn);
            }
        }
        catch (Throwable t)
        {
            tracer.warning("exception processing connectionUp event", t);
        }
    }

    public void processConnectionDown(Connection conn, boolean active)
    {
        tracer.fine("processConnectionDown, listener="+sipListener);
        try
        {
            if (sipListener instanceof ConnectionEventListener)
            {
                ((ConnectionEventListener)sipListener).processConnectionDown(conn, active);
            }
        }
        catch (Throwable t)
        {
            tracer.warning("exception processing connectionDown event", t);
        }
    }

    // Callbacks from SipMessageListener interface

    public boolean incomingSipRequest(SipRequest request,
                                      SipTransport connection,
                                      Endpoint src,
                                      Connection via)
    {
        // forward request to transaction layer
        return transactionLayer.incomingSipRequest(request, connection, src, via);
    }

    public boolean incomingSipResponse(SipResponse response,
                                       SipTransport connection,
                                       Endpoint src,
                                       Connection via)
    {
        // forward response to transaction layer
        return transactionLayer.incomingSipResponse(response, connection, src, via);
    }

    /**
     * Delivers an incoming request event to the SipListener.
     */
    public void deliverRequestEvent(SipRequest request,
                                    AbstractServerTransaction serverTxn,
                                    Dialog dialog)
    {
        // send request to listener
        RequestEvent reEvent = new RequestEvent(this, serverTxn, dialog, request);
        // Listener failures are traced and swallowed so the calling transaction or transport
        // thread carries on.
        try
        {
            sipListener.processRequest(reEvent);
        }
        catch (Throwable t)
        {
            tracer.warning("exception processing request event", t);
        }
    }

    /**
     * Delivers an incoming response event to the SipListener.
     */
    public void deliverResponseEvent(final SipResponse response,
                                     AbstractClientTransaction clientTxn,
                                     Dialog dialog)
    {
        // send received response to listener
        ResponseEvent respEvent = new ResponseEvent(this, clientTxn, dialog, response);
        try
        {
            sipListener.processResponse(respEvent);
        }
        catch (Throwable t)
        {
            tracer.warning("exception processing response event", t);
        }
    }

    /**
     * Delivers a Timeout event to the SipListener.
     */
    public void deliverTimeoutEvent(Timeout timeout, TransactionBase txn)
    {
        TimeoutEvent timeoutEvent;
        // Anything that is not a ServerTransaction is treated as a ClientTransaction.
        if (txn instanceof ServerTransaction)
            timeoutEvent =  new TimeoutEvent(this, (ServerTransaction)txn, timeout);
        else
            timeoutEvent =  new TimeoutEvent(this, (ClientTransaction)txn, timeout);
        try
        {
            sipListener.processTimeout(timeoutEvent);
        }
        catch (Throwable t)
        {
            tracer.warning("exception processing timeout event", t);
        }
    }

    /**
     * Delivers an IO exception event to the SipListener.
     */
    public void deliverIOException(Endpoint dest)
    {
        try
        {
            sipListener.processIOException(new IOExceptionEvent(this,
                                                                dest.getHost(),
                                                                dest.getPort(),
                                                                dest.getTransport()));
        }
        catch (Throwable t)
        {
            tracer.warning("exception processing IOExceptionEvent", t);
        }
    }

    /**
     * Delivers a transaction terminated event to the SipListener.
     */
    public void deliverTransactionTerminated(Transaction txn)
    {
        TransactionTerminatedEvent txnTermEvent;
        if (txn instanceof ServerTransaction)
            txnTermEvent = new TransactionTerminatedEvent(this, (ServerTransaction)txn);
        else
            txnTermEvent = new TransactionTerminatedEvent(this, (ClientTransaction)txn);
        try
        {
            sipListener.processTransactionTerminated(txnTermEvent);
        }
        catch (Throwable t)
        {
            tracer.warning("exception processing TransactionTerminatedEvent", t);
        }
    }

    /**
     * Delivers a dialog terminated event to the SipListener.
     */
    public void deliverDialogTerminated(Dialog dialog)
    {
        try
        {
            sipListener.processDialogTerminated(new DialogTerminatedEvent(this, dialog));
        }
        catch (Throwable t)
        {
            tracer.warning("exception processing DialogTerminatedEvent", t);
        }
    }

    void removeAllListeningPoints()
    {
        // Goes through the iterator so entries can be removed during the loop without
        // ConcurrentModificationException. A failure clearing one endpoint does not stop the rest
        // from being removed.
        Iterator iter = listeningPoints.values().iterator();
        while (iter.hasNext())
        {
            AbstractEndpoint ep = (AbstractEndpoint)iter.next();
            try
            {
                // this clears the endpoint object's reference to this provider
                ep.setProvider(null);
            }
            catch (ObjectInUseException ex)
            {
                // we don't care
            }
            iter.remove();
        }
    }

    /**
     * Makes an outgoing request match the transport chosen for tentativeDst and returns this
     * provider's listening point for that transport. The request must carry a Via header.
     */
    public Endpoint resolveListeningPoint(Request request, Endpoint tentativeDst) throws IOException
    {
        ViaHeader via = (ViaHeader)request.getHeader("Via");

        String recvdTransport = via.getTransport();
        String transport = tentativeDst.getTransport();

        try
        {
            // ensure Via transport is consistent with outbound transport:
            if (recvdTransport.equalsIgnoreCase(transport) == false)
            {
                // patch via header and contact header with new transport
                if (tracer.isFinestEnabled())
                    tracer.finest("Via transport "+recvdTransport+" does not match resolved transport "+transport+", modifying Via transport");
                via.setTransport(transport);

                ContactHeader contact = (ContactHeader)request.getHeader("Contact");

                if (contact != null)
                {
                    // The Contact URI must be a SipURI.
                    SipURI contactUri = (SipURI)contact.getAddress().getURI();
                    // Only Contact URIs that point at this stack get the new transport; foreign
                    // contacts are left as they are.
                    if (isLocalSipURI(contactUri))
                    {
                        contactUri.setTransportParam(transport);
                    }
                }
            }
            // A missing branch gets a fresh one. If setting it fails with ParseException, the Via
            // is left without a branch.
            if (via.getBranch() == null)
            {
                try
                {
                    via.setBranch(getNewBranch());
                }
                catch (ParseException ex)
                {
                    // ignore
                }
            }

            // Looked up by the resolved transport, not the Via's original one.
            Endpoint newSrc = (Endpoint)getListeningPoint(transport);
            if (newSrc == null)
                throw new IOException("transport \""+transport+"\"  not supported");
            return newSrc;
        }
        catch (ParseException ex)
        {
            // A ParseException from either header setter ends up here.
            throw new IOException("could not parse transport: "+transport);
        }
    }

    void verifyNextHopNotLocal(Endpoint nextHop) throws IOException
    {
        // verify outbound address is not local--otherwise, this will create a loop
        if (addressResolver.isLocal(nextHop) == true)
        {
            throw new IOException("next-hop address " + nextHop + " is local to this stack");
        }
    }

    /**
     * Format a host address, prefix it with any '[', ']' as appropriate for its type;
     * If the address is anyLocal (0.0.0.0 or ::), replace with a local IP address.
     */
    String formatHostForUri(Endpoint endpoint)
    {
        // For example, an endpoint bound to [::]:5060 takes the resolver's default address. An
        // IPv6 address such as ::1 becomes "[::1]"; IPv4 is left bare.
        InetAddress addr = endpoint.getSocketAddress().getAddress();
        if (addr.isAnyLocalAddress())
            addr = addressResolver.getDefaultAddress();
        if (addr instanceof Inet6Address)
            return "[" + addr.getHostAddress() + "]";
        else
            return addr.getHostAddress();
    }

    public InetAddress getDefaultSourceAddress()
    {
        return addressResolver.getDefaultAddress();
    }

    ///////////////////////////////////////////////////////////////////////////
    // NullSipListener implementation

    /**
     * The "null" SipListener, to be assigned to sipListener if the application
     * has not installed a SipListener.
     */
    private class NullSipListener implements SipListener
    {
        /**
         * Stands in when no application listener is installed. It counts dropped events and limits
         * warnings to one per interval.
         */
        private int eventCount;
        private long lastWarnTime;

        /**
         * After the first warning, at most one further warning every 10 s.
         */
        private static final long WARN_INTERVAL_MS = 10000;

        NullSipListener()
        {
            reset();
        }

        public void processRequest(RequestEvent event)
        {
            // Requests still get a 503 so the sender is not left waiting for a final response.
            recordDroppedEvent();
            // send a 503 response
            SipRequest request = (SipRequest)event.getRequest();
            AbstractServerTransaction stx = (AbstractServerTransaction)event.getServerTransaction();
            try
            {
                SipResponse response = new SipResponse(request, Response.SERVICE_UNAVAILABLE);
                // Without a server transaction the 503 is sent statelessly through the stack.
                if (stx == null)
                    stack.sendResponse(response);
                else
                    stx.sendResponse(response);
            }
            catch (Exception ex)
            {
                tracer.warning("unable to send error response", ex);
            }
        }

        /**
         * Event indicating incoming response has been received.
         */
        public void processResponse(ResponseEvent event)
        {
            recordDroppedEvent();
        }

        /**
         * Timeout event.
         */
        public void processTimeout(TimeoutEvent event)
        {
            recordDroppedEvent();
        }

        /**
         * IOException event
         */
        public void processIOException(IOExceptionEvent event)
        {
            recordDroppedEvent();
        }

        /**
         * Event fired when transaction terminates.
         */
        public void processTransactionTerminated(TransactionTerminatedEvent event)
        {
            recordDroppedEvent();
        }

        /**
         * Event fired when dialog terminates.
         */
        public void processDialogTerminated(DialogTerminatedEvent event)
        {
            recordDroppedEvent();
        }

        private void recordDroppedEvent()
        {
            // The count is not reset when a warning is logged, so each report is cumulative since
            // the last reset. Events at 0 s, 3 s, 9 s and 10 s give one immediate warning, then
            // "dropped 4 events" at 10 s.
            eventCount ++;
            long now = System.currentTimeMillis();
            // Zero means no warning has been logged since the last reset.
            if (lastWarnTime == 0)
            {
                tracer.warning("dropping event due to no SipListener present");
                lastWarnTime = now;
            }
            else if (now - lastWarnTime >= WARN_INTERVAL_MS)
            {
                tracer.warning("dropped "+eventCount+" events due to no SipListener present");
                lastWarnTime = now;
            }
        }

        void reset()
        {
            eventCount = 0;
            lastWarnTime = 0;
        }

        public String toString()
        {
            return "NullSipListener";
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // private data
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The default dropped-event SipListener.
     */
    private final NullSipListener nullListener = new NullSipListener();

    /**
     * The stack with which we are associated.
     */
    private final SipStackImpl stack;

    /**
     * The provider's trace facility
     */
    private final Tracer tracer;

    /**
     * Keep track of the java sip listener for this sip provider.
     */
    private SipListener sipListener;

    /**
     * The map of transports to ListeningPoints.
     */
    private final Map<String,ListeningPoint> listeningPoints =
        new TreeMap<String,ListeningPoint>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The DialogSupport instance being used by this provider.
     */
    private final DialogSupport dialogSupport;

    /**
     * The TransactionLayer instance being used by this provider.
     */
    private final TransactionManager transactionLayer;

    /**
     * Knows the local endpoint addresses plus the configured virtual addresses. It answers isLocal
     * checks and supplies the default address.
     */
    private final AddressResolver addressResolver;
}
