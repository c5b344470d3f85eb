/*
 * Builds its own stack manager from a configuration, puts a provider facade on top of it and
 * exposes the pair as one SIP provider. Listening points, transactions, sending and dialog calls
 * forward to the facade. Call ids, tags, branches, factories and the start, stop and destroy
 * lifecycle go to the stack manager. When the configuration supplies no SIP listener, this object
 * registers itself, and its listener callbacks then only log a warning. Connection up and down
 * events are passed on when a separate listener can take them. setConfig reconfigures the stack
 * and swaps in a new facade.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.DialogListener;
import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.SipProvider;

import java.net.InetAddress;
import java.security.cert.X509CRL;
import java.util.TooManyListenersException;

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
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.TransportAlreadySupportedException;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

public class ManagedSipProvider implements SipProvider, ConnectionEventListener, SipListener  {

    /**
     * Created once in the constructor and kept across setConfig, which reconfigures it rather than
     * replacing it.
     */
    private final SipStackManager stack;
    /**
     * Either the configured listener or this object. It is fixed at construction and reused for
     * every facade created later.
     */
    private final SipListener listener;
    private final Tracer tracer;
    private ProviderConfig config;
    /**
     * Replaced by setConfig, so every forwarding method reads this field afresh instead of relying
     * on a facade obtained earlier.
     */
    private SipProviderFacade delegate;

    public ManagedSipProvider(ProviderConfig config, Tracer tracer) {
        // Both arguments are checked up front, so a missing one fails with a NullPointerException
        // naming it before any stack is built.
        if (config == null)
            throw new NullPointerException("config");
        if (tracer == null)
            throw new NullPointerException("tracer");
        this.tracer = tracer;
        this.config = config;
        // The same configuration object is passed for both of the manager's first two parameters,
        // as setConfig does with reconfigure.
        this.stack = new SipStackManager(config, config, tracer);
        // Falls back to this object so the facade always has a listener; the callbacks at the end
        // of the class then only warn.
        this.listener = config.getSipListener() == null ? this : config.getSipListener();
        // The cast assumes the stack manager returns a SipProviderFacade; several forwarding
        // methods call facade-only methods such as getLocalHostLiteral and createVia.
        delegate = (SipProviderFacade) stack.createProvider(config, listener, tracer);
    }

    public ProviderConfig getConfig() {
        return config;
    }

    public void start() throws SipException {
        stack.start();
    }

    public void stop() {
        stack.stop();
    }

    public void destroy() {
        stack.destroy();
    }

    public boolean isRunning() {
        return stack.isRunning();
    }

    public void setConfig(ProviderConfig config) {
        // Order matters here. The stack is reconfigured first, then the new configuration is
        // stored. Only after that is the old facade removed and a new one created from the new
        // configuration, with the listener chosen at construction.
        stack.reconfigure(config, config);
        this.config = config;
        stack.removeProvider(delegate);
        this.delegate = (SipProviderFacade) stack.createProvider(config, listener, tracer);
    }

    public void addSipListener(SipListener listener) throws TooManyListenersException {
        delegate.addSipListener(listener);
    }

    public void removeSipListener(SipListener listener) {
        delegate.removeSipListener(listener);
    }

    public SipStack getSipStack() {
        // Returns the stack the manager wraps, not the facade.
        return stack.getStack();
    }

    public ListeningPoint getListeningPoint() {
        return delegate.getListeningPoint();
    }

    public ListeningPoint[] getListeningPoints() {
        return delegate.getListeningPoints();
    }

    public void setListeningPoint(ListeningPoint listeningPoint) throws ObjectInUseException {
        delegate.setListeningPoint(listeningPoint);
    }

    public void addListeningPoint(ListeningPoint listeningPoint) throws ObjectInUseException, TransportAlreadySupportedException {
        delegate.addListeningPoint(listeningPoint);
    }

    public ListeningPoint getListeningPoint(String transport) {
        return delegate.getListeningPoint(transport);
    }

    public void removeListeningPoint(ListeningPoint lp) throws ObjectInUseException {
        delegate.removeListeningPoint(lp);
    }

    public CallIdHeader getNewCallId() {
        // Call ids, tags and branches come from the stack manager, so they do not depend on which
        // facade is current.
        return stack.getNewCallId();
    }

    public ClientTransaction getNewClientTransaction(Request request) throws TransactionUnavailableException {
        return delegate.getNewClientTransaction(request);
    }

    public ServerTransaction getNewServerTransaction(Request request) throws TransactionAlreadyExistsException, TransactionUnavailableException {
        return delegate.getNewServerTransaction(request);
    }

    public void sendRequest(Request request) throws SipException {
        delegate.sendRequest(request);
    }

    public void sendResponse(Response response) throws SipException {
        delegate.sendResponse(response);
    }

    public Dialog getNewDialog(Transaction transaction) throws SipException {
        return delegate.getNewDialog(transaction);
    }

    public void setAutomaticDialogSupportEnabled(boolean dialogSupportEnabled) {
        delegate.setAutomaticDialogSupportEnabled(dialogSupportEnabled);
    }

    public AddressFactory getAddressFactory() {
        return stack.getAddressFactory();
    }

    public HeaderFactory getHeaderFactory() {
        return stack.getHeaderFactory();
    }

    public MessageFactory getMessageFactory() {
        return stack.getMessageFactory();
    }

    public void setDialogListener(Dialog dialog, DialogListener listener) {
        delegate.setDialogListener(dialog, listener);
    }

    public String getNewTag() {
        return stack.getNewTag();
    }

    public String getNewBranch() {
        return stack.getNewBranch();
    }

    @Override
    public void sendResponse(Response response, Endpoint hint) throws SipException {
        // The endpoint hint is passed to the facade unchanged.
        delegate.sendResponse(response, hint);
    }

    @Override
    public void setTLSCRL(X509CRL cRL) throws NullPointerException {
        delegate.setTLSCRL(cRL);
    }

    @Override
    public X509CRL getTLSCRL() {
        return delegate.getTLSCRL();
    }

    @Override
    public void closeInboundFlow(String flow) {
        delegate.closeInboundFlow(flow);
    }

    @Override
    public boolean isLocalSipURI(SipURI uri) {
        return delegate.isLocalSipURI(uri);
    }

    @Override
    public boolean isLocalHostname(String hostname) {
        return delegate.isLocalHostname(hostname);
    }

    public SipURI getLocalSipURI(String transport) {
        return delegate.getLocalSipURI(transport);
    }

    public ViaHeader getLocalVia(String transport, String targetHost) throws TransportNotSupportedException {
        return delegate.getLocalVia(transport, targetHost);
    }

    @Override
    public InetAddress getDefaultSourceAddress() {
        return delegate.getDefaultSourceAddress();
    }

    public String getLocalHost() {
        // Delegates to the facade's host literal accessor.
        return delegate.getLocalHostLiteral();
    }

    public ViaHeader getDefaultVia(boolean secure) throws SipException {
        // The secure flag is passed straight to the facade's createVia.
        return delegate.createVia(secure);
    }

    private void warnNotImplemented(String callback) {
        // Every SipListener callback in this class ends here. Events reaching this object are
        // logged at warning level and otherwise dropped.
        tracer.warning(callback + " callback not implemented");
    }
    
    public void processRequest(RequestEvent requestEvent) {
        warnNotImplemented("processRequest"); 
    }

    public void processResponse(ResponseEvent responseEvent) {
        warnNotImplemented("processResponse");
    }

    public void processTimeout(TimeoutEvent timeoutEvent) {
        warnNotImplemented("processTimeout");
    }

    public void processIOException(IOExceptionEvent exceptionEvent) {
        warnNotImplemented("processIOException");
    }

    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        warnNotImplemented("processTransactionTerminated");
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        warnNotImplemented("processDialogTerminated");
    }

    public void processConnectionUp(Connection connection) {
        // The identity check matters because this class is itself a ConnectionEventListener. If it
        // is its own listener, forwarding would call this method again without end, so it logs
        // instead. A separate listener that does not handle connection events also falls through
        // to the warning.
        if (listener != this && listener instanceof ConnectionEventListener) {
            ((ConnectionEventListener)listener).processConnectionUp(connection);
        } else {
            warnNotImplemented("processConnectionUp");
        }
    }

    public void processConnectionDown(Connection connection, boolean erroneous) {
        // Same rule as processConnectionUp; the erroneous flag is passed on unchanged.
        if (listener != this && listener instanceof ConnectionEventListener) {
            ((ConnectionEventListener)listener).processConnectionDown(connection, erroneous);
        } else {
            warnNotImplemented("processConnectionDown");
        }
    }

}
