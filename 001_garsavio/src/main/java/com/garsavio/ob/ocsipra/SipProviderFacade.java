/*
 * Wraps one SIP provider created from the node's stack and presents it as a SipProvider whose
 * event source is this object. The constructor resolves local addresses through ProviderAddresses,
 * creates the inner provider with the virtual address list as a property and registers itself as
 * that provider's listener. Incoming events are rebuilt with this object as their source and
 * passed to activeListener. That field starts as a placeholder that only logs warnings: start()
 * binds endpoints and switches it to the real listener, and deactivate() or close() switch it
 * back. Most interface methods delegate straight to the inner provider, while URI and Via
 * construction use the configured ports, the chosen local host and the node id.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.DialogListener;
import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.SipProvider;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.cert.X509CRL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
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

/**
 * This class fulfills many roles.
 *
 * <ul>
 * <li>it provides a {@link SipProvider} interface to SIP RA entities and
 * events</li>
 * <li>events delivered to the associated {@code SipProvider} are directed to
 * the currently active {@link SipListener}.</li>
 * <li>endpoint addresses are managed by this class rather than the provider</li>
 * </ul>
 */
class SipProviderFacade implements SipProvider, ConnectionEventListener, SipListener {
    /**
     * Supplies the stack at construction and the oc-node parameter added to URIs and Via headers.
     */
    private final SipNode node;
    private final SipStackImpl stack;
    /**
     * Provider created by the stack for this facade; it is the target of every delegating method
     * and sends its events to this object.
     */
    private final SipProvider provider;
    private final Tracer tracer;
    /**
     * Built before the inner provider exists because its parsed virtual addresses become a
     * property of that provider.
     */
    private final ProviderAddresses addresses;

    /**
     * Log a warning when a listener is invoked but none is active.
     *
     * @param method
     *            the name of the method being invoked
     */
    private void warnInactive(String method) {
        // Called by the placeholder listener and by the connection callbacks when the active
        // listener cannot take connection events.
        tracer.warning(method + ": SipListener not active");
    }

    /**
     * Volatile so event threads see the switch made by start, deactivate or close without locking;
     * each dispatch method reads it once.
     */
    private volatile SipListener activeListener;
    /**
     * A do-nothing SipListener implementation.
     */
    private final SipListener inactiveListener = new ForwardingListener() {
        // The placeholder implements ForwardingListener, so the instanceof ConnectionEventListener
        // checks in the connection callbacks pass and it logs its own warning.
        @Override
        public void processRequest(RequestEvent event) {
            warnInactive("processRequest");
        }

        @Override
        public void processResponse(ResponseEvent event) {
            warnInactive("processResponse");
        }

        @Override
        public void processTimeout(TimeoutEvent event) {
            warnInactive("processTimeout");
        }

        @Override
        public void processIOException(IOExceptionEvent event) {
            warnInactive("processIOException");
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent event) {
            warnInactive("processTransactionTerminated");
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent event) {
            warnInactive("processDialogTerminated");
        }

        @Override
        public void processConnectionUp(Connection connection) {
            warnInactive("processConnectionUp");
        }

        @Override
        public void processConnectionDown(Connection connection, boolean abnormal) {
            warnInactive("processConnectionDown");
        }
    };

    /**
     * The real listener; it receives events only between start() and the next deactivate() or
     * close().
     */
    private final SipListener listener;

    /**
     * Construct a new SipProviderFacade instance.
     *
     * @param node
     *            the node providing the SIP stack
     * @param info
     *            the provider configuration
     * @param listener
     *            the {@code SipListener} which receives SIP events from this
     *            provider
     * @param tracer
     *            the tracer used for logging
     */
    SipProviderFacade(SipNode node, ConnectionInfo info, SipListener listener, Tracer tracer) {
        // All arguments are checked before any field is set or any provider is created, so a
        // rejected call leaves nothing bound on the stack.
        if (node == null) {
            throw new NullPointerException("node");
        } else if (info == null) {
            throw new NullPointerException("config");
        } else if (listener == null) {
            throw new NullPointerException("listener");
        } else if (tracer == null) {
            throw new NullPointerException("tracer");
        }

        // Set before the inner provider is created and registered, so events that arrive before
        // start() are logged rather than delivered.
        this.activeListener = inactiveListener;
        this.node = node;
        this.tracer = tracer;
        stack = node.getStack();
        this.listener = listener;

        // Address resolution failures are recorded inside ProviderAddresses instead of thrown, so
        // construction succeeds and the failure appears in start().
        addresses = new ProviderAddresses(info);
        Properties props = new Properties();
        // Properties.put takes any Object, so the unmodifiable List of HostPort values is passed
        // as is rather than as a string.
        props.put("ocsip.provider.virtual-addresses", addresses.getVirtualAddresses());
        provider = stack.createSipProvider(props);

        try {
            // A TooManyListenersException here is rethrown unchecked, so the constructor declares
            // no checked exceptions.
            provider.addSipListener(this);
        } catch (TooManyListenersException tmle) {
            throw new RuntimeException(tmle);
        }
    }

    /**
     * createEndpoints throws on a recorded address error before activeListener changes, so a
     * failed start leaves the facade inactive.
     */
    void start() throws IOException, SipException {
        List<Endpoint> endpoints = addresses.createEndpoints();
        // Delivery to the real listener begins only after all endpoints have been created and
        // added.
        activeListener = listener;
        tracer.info("listening on: " + endpoints);
    }

    /**
     * Deactivate this provider. Aside from a few accessor methods, invoking
     * methods on the {@link SipProvider} interface will result in a warning
     * being logged.
     */
    void deactivate() {
        // The inner provider and its listening points stay in place; only delivery to the real
        // listener stops.
        activeListener = inactiveListener;
    }

    /**
     * Unbind the underlying provider from the stack.
     */
    void close() {
        // An ObjectInUseException from the stack is ignored, and the listener is switched to the
        // placeholder whether or not the provider was deleted.
        try {
            stack.deleteSipProvider(provider);
        } catch (ObjectInUseException oiue) {
        }
        activeListener = inactiveListener;
    }

    @Override
    public void processRequest(RequestEvent requestEvent) {
        // The event is rebuilt so a listener calling getSource() gets this facade rather than the
        // inner provider.
        activeListener.processRequest(rebindRequest(requestEvent));
    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        activeListener.processResponse(rebindResponse(responseEvent));
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        activeListener.processTimeout(rebindTimeout(timeoutEvent));
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
        activeListener.processIOException(rebindIOException(exceptionEvent));
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        activeListener.processTransactionTerminated(rebindTransactionTerminated(transactionTerminatedEvent));
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        activeListener.processDialogTerminated(rebindDialogTerminated(dialogTerminatedEvent));
    }

    @Override
    public void processConnectionUp(Connection connection) {
        // Copied to a local so the instanceof test and the call use the same listener even if
        // another thread switches the field between them.
        SipListener listener = activeListener;
        if (listener instanceof ConnectionEventListener) {
            ((ConnectionEventListener) listener).processConnectionUp(connection);
        } else {
            warnInactive("processConnectionUp");
        }
    }

    @Override
    public void processConnectionDown(Connection connection, boolean remoteInitiated) {
        SipListener listener = activeListener;
        if (listener instanceof ConnectionEventListener) {
            ((ConnectionEventListener) listener).processConnectionDown(connection, remoteInitiated);
        } else {
            warnInactive("processConnectionDown");
        }
    }

    /**
     * Transaction, dialog and request are carried over unchanged; only the source differs.
     */
    private RequestEvent rebindRequest(RequestEvent event) {
        return new RequestEvent(this, event.getServerTransaction(), event.getDialog(), event.getRequest());
    }

    private ResponseEvent rebindResponse(ResponseEvent event) {
        return new ResponseEvent(this, event.getClientTransaction(), event.getDialog(), event.getResponse());
    }

    /**
     * TimeoutEvent has separate constructors for server and client transactions, so the one
     * matching the original event is chosen; with no server transaction the client form is used.
     */
    private TimeoutEvent rebindTimeout(TimeoutEvent event) {
        if (event.getServerTransaction() == null) {
            return new TimeoutEvent(this, event.getClientTransaction(), event.getTimeout());
        }
        return new TimeoutEvent(this, event.getServerTransaction(), event.getTimeout());
    }

    private IOExceptionEvent rebindIOException(IOExceptionEvent event) {
        return new IOExceptionEvent(this, event.getHost(), event.getPort(), event.getTransport());
    }

    /**
     * Same choice as rebindTimeout: the client constructor is used whenever the event has no
     * server transaction.
     */
    private TransactionTerminatedEvent rebindTransactionTerminated(TransactionTerminatedEvent event) {
        if (event.getServerTransaction() == null) {
            return new TransactionTerminatedEvent(this, event.getClientTransaction());
        }
        return new TransactionTerminatedEvent(this, event.getServerTransaction());
    }

    private DialogTerminatedEvent rebindDialogTerminated(DialogTerminatedEvent event) {
        return new DialogTerminatedEvent(this, event.getDialog());
    }

    /**
     * The listener is added to the inner provider itself, so it would get events with that
     * provider as source and would not follow activeListener switching.
     */
    @Override
    public void addSipListener(SipListener listener) throws TooManyListenersException {
        provider.addSipListener(listener);

    }

    @Override
    public void removeSipListener(SipListener listener) {
        provider.removeSipListener(listener);
    }

    @Override
    public AddressFactory getAddressFactory() {
        return provider.getAddressFactory();
    }

    @Override
    public HeaderFactory getHeaderFactory() {
        return provider.getHeaderFactory();
    }

    @Override
    public MessageFactory getMessageFactory() {
        return provider.getMessageFactory();
    }

    /**
     * Returns the stack taken from the node at construction rather than asking the inner provider.
     */
    @Override
    public SipStack getSipStack() {
        return stack;
    }

    @Override
    public void setListeningPoint(ListeningPoint listeningPoint) throws ObjectInUseException {
        provider.setListeningPoint(listeningPoint);
    }

    @Override
    public ListeningPoint getListeningPoint() {
        return provider.getListeningPoint();
    }

    @Override
    public ListeningPoint[] getListeningPoints() {
        return provider.getListeningPoints();
    }

    @Override
    public void addListeningPoint(ListeningPoint listeningPoint) throws ObjectInUseException,
            TransportAlreadySupportedException {
        provider.addListeningPoint(listeningPoint);
    }

    @Override
    public ListeningPoint getListeningPoint(String transport) {
        return provider.getListeningPoint(transport);
    }

    @Override
    public void removeListeningPoint(ListeningPoint listeningPoint) throws ObjectInUseException {
        provider.removeListeningPoint(listeningPoint);
    }

    @Override
    public CallIdHeader getNewCallId() {
        return provider.getNewCallId();
    }

    @Override
    public ClientTransaction getNewClientTransaction(Request request) throws TransactionUnavailableException {
        return provider.getNewClientTransaction(request);
    }

    @Override
    public ServerTransaction getNewServerTransaction(Request request) throws TransactionAlreadyExistsException,
            TransactionUnavailableException {
        return provider.getNewServerTransaction(request);
    }

    @Override
    public void sendRequest(Request request) throws SipException {
        provider.sendRequest(request);
    }

    @Override
    public void sendResponse(Response response) throws SipException {
        provider.sendResponse(response);
    }

    @Override
    public Dialog getNewDialog(Transaction transaction) throws SipException {
        return provider.getNewDialog(transaction);
    }

    @Override
    public void setAutomaticDialogSupportEnabled(boolean flag) {
        provider.setAutomaticDialogSupportEnabled(flag);
    }

    @Override
    public void setDialogListener(Dialog dialog, DialogListener dialogListener) {
        provider.setDialogListener(dialog, dialogListener);
    }

    @Override
    public String getNewTag() {
        return provider.getNewTag();
    }

    @Override
    public String getNewBranch() {
        return provider.getNewBranch();
    }

    @Override
    public void sendResponse(Response response, Endpoint dest) throws SipException {
        provider.sendResponse(response, dest);
    }

    @Override
    public void setTLSCRL(X509CRL crl) throws NullPointerException {
        provider.setTLSCRL(crl);
    }

    @Override
    public X509CRL getTLSCRL() {
        return provider.getTLSCRL();
    }

    @Override
    public void closeInboundFlow(String connectionKey) {
        provider.closeInboundFlow(connectionKey);
    }

    @Override
    public boolean isLocalSipURI(SipURI sipURI) {
        return provider.isLocalSipURI(sipURI);
    }

    @Override
    public boolean isLocalHostname(String hostname) {
        return provider.isLocalHostname(hostname);
    }

    /**
     * Construct a {@link SipURI} representing this provider.
     *
     * @param transport
     *            the transport to include in the URI, ignored if null
     * @return a new SipURI
     */
    public SipURI getLocalSipURI(String transport) {
        // A port of -1 means the URI gets no port; it stays -1 when the transport is null or names
        // a transport that is not enabled.
        int port = -1;
        boolean secure = false;
        // Calling equalsIgnoreCase on the literal lets a null transport fall through every branch
        // without error; UDP and TCP share the local port, TLS uses the secure port.
        if (addresses.isUdpListed() && "udp".equalsIgnoreCase(transport)) {
            port = addresses.getPort();
        } else if (addresses.isTcpEnabled() && "tcp".equalsIgnoreCase(transport)) {
            port = addresses.getPort();
        } else if (addresses.isTlsEnabled() && "tls".equalsIgnoreCase(transport)) {
            port = addresses.getTlsPort();
            secure = true;
        }

        try {
            List<HostPort> virtualAddresses = addresses.getVirtualAddresses();
            // Only the first successfully parsed virtual address is used, and only when virtual
            // addresses are switched on and at least one parsed.
            HostPort virtualAddress = addresses.isVirtualEnabled() && !virtualAddresses.isEmpty() ? virtualAddresses
                    .get(0) : null;
            String host = virtualAddress != null ? virtualAddress.getHost() : getLocalHostLiteral();
            // A virtual address port replaces the transport port unless it is -1; for example a
            // virtual entry with port 5080 gives 5080 even for tls, and secure stays true.
            port = (virtualAddress == null || virtualAddress.getPort() == -1) ? port : virtualAddress.getPort();

            // The user part is null, so the URI holds only the host chosen above.
            SipURI uri = getAddressFactory().createSipURI(null, host);
            if (port != -1) {
                uri.setPort(port);
            }
            // A secure URI gets the sips scheme and no transport parameter; otherwise any non-null
            // transport, enabled or not, becomes the transport parameter.
            if (secure) {
                uri.setSecure(true);
            } else if (transport != null) {
                uri.setTransportParam(transport);
            }
            // The same oc-node parameter is added to Via headers in createViaHeader.
            if (node.hasNodeId()) {
                // Only added when the node has an id, so URIs from a node without one carry no
                // oc-node parameter.
                uri.setParameter("oc-node", node.getNodeId());
            }
            return uri;
        } catch (ParseException pe) {
            // should never happen because we don't permit user info (so it
            // cannot contain an LHEX)
            throw new RuntimeException("failed to create SIP URI", pe);
        }
    }

    /**
     * Generate a {@link ViaHeader} for a request to be sent via this provider.
     *
     * @param transport
     *            the protocol for which to obtain a {@code Via} header
     * @param branch
     *            an explicit branch, may be null
     * @return a {@link ViaHeader}
     * @throws TransportNotSupportedException
     *             if {@code transport} is not supported by this provider
     */
    public ViaHeader getLocalVia(String transport, String branch) throws TransportNotSupportedException {
        // Same port selection as getLocalSipURI, but here an unsupported transport throws instead
        // of giving -1; transport must be non-null since equalsIgnoreCase is called on it.
        int port;
        if (addresses.isUdpListed() && transport.equalsIgnoreCase("udp")) {
            port = addresses.getPort();
        } else if (addresses.isTcpEnabled() && transport.equalsIgnoreCase("tcp")) {
            port = addresses.getPort();
        } else if (addresses.isTlsEnabled() && transport.equalsIgnoreCase("tls")) {
            port = addresses.getTlsPort();
        } else {
            throw new TransportNotSupportedException(transport);
        }
        // The chosen port goes into the sent-by part while the host comes from getHostname.
        return createViaHeader(transport, port, branch);
    }

    @Override
    public InetAddress getDefaultSourceAddress() {
        // The source is the inner provider's default address when the bind address is the wildcard
        // or AUTO was configured, otherwise the bind address.
        return addresses.getSourceAddress();
    }

    public String getLocalHostLiteral() {
        // IPv6 results are bracketed for use as a URI or Via host; for example the IPv6 loopback
        // gives getHostAddress "0:0:0:0:0:0:0:1" and the result "[0:0:0:0:0:0:0:1]".
        InetAddress address = getDefaultSourceAddress();

        if (address instanceof Inet6Address) {
            return '[' + address.getHostAddress() + ']';
        }

        return address.getHostAddress();
    }

    /**
     * Generate a {@link ViaHeader} for a request to be sent via this provider.
     * The header is created without an explicit branch.
     *
     * @param secure
     *            whether the desired URI scheme is {@code sips}
     * @return a {@link ViaHeader}
     */
    public ViaHeader createVia(boolean secure) throws SipException {
        // Secure always means tls. Otherwise tcp is chosen only when isUdpEnabled() is false and
        // isTcpEnabled() is true, and udp in every other case.
        String transport = secure ? "tls" : (!addresses.isUdpEnabled() && addresses.isTcpEnabled()) ? "tcp" : "udp";
        // TLS uses the secure port; UDP and TCP both use the same local port, so the transport
        // choice does not change the port.
        int port = secure ? addresses.getTlsPort() : addresses.getPort();
        return createViaHeader(transport, port, null);
    }

    /**
     * Any exception from the header factory, such as a parse or argument error, is rethrown
     * unchecked so callers handle no checked exceptions.
     */
    private ViaHeader createViaHeader(String transport, int port, String branch) {
        try {
            // The Via host is the configured ViaSentByAddress when present, otherwise the local host
            // literal.
            ViaHeader via = getHeaderFactory().createViaHeader(addresses.getHostname(), port, transport, branch);
            // Matches the oc-node parameter put on URIs by getLocalSipURI when the node has an id.
            if (node.hasNodeId()) {
                via.setParameter("oc-node", node.getNodeId());
            }
            return via;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encapsulates logic to determine local bind address and hostname given a
     * ConnectionInfo.
     */
    private class ProviderAddresses {
        /**
         * Read on each call by the transport, port and Via accessors below, so their answers
         * follow the ConnectionInfo object.
         */
        private final ConnectionInfo config;
        /**
         * The wildcard address when AUTO was configured or resolution failed, otherwise the single
         * resolved local address.
         */
        private final InetAddress bindAddress;
        private final boolean autoHostname;
        /**
         * The address text that failed to resolve, or null when resolution succeeded;
         * createEndpoints throws when it is set.
         */
        private final String addressError;
        /**
         * Unmodifiable and holds only entries that parsed; empty when none were configured or none
         * parsed.
         */
        private final List<HostPort> virtualAddresses;

        ProviderAddresses(ConnectionInfo config) {
            this.config = config;
            // Lookup order: the per-entity system property, for example sip.ra1.hostname for
            // entity name ra1, then sip.hostname, then the configured IP address.
            String localAddressCidr = System.getProperty(String.format("sip.%s.hostname", config.getEntityName()));
            if (localAddressCidr == null) {
                localAddressCidr = System.getProperty("sip.hostname", config.getIpAddress());
            }
            // The match is case-insensitive, so "auto" or "Auto" also select automatic host
            // selection.
            this.autoHostname = localAddressCidr.equalsIgnoreCase("AUTO");

            String[] addresses = config.getVirtualAddressArray();
            if (addresses != null && addresses.length > 0) {
                ArrayList<HostPort> parsed = new ArrayList<HostPort>(addresses.length);
                for (String address : addresses) {
                    try {
                        // An entry that fails to parse is skipped with a warning, so the list may
                        // be shorter than the configured array.
                        parsed.add(new HeaderLexer(address).hostPort(true));
                    } catch (ParseException e) {
                        tracer.warning("failed to parse virtual address \"" + address + "\", skipping");
                    }
                }
                this.virtualAddresses = Collections.unmodifiableList(parsed);
            } else {
                this.virtualAddresses = Collections.emptyList();
            }

            String capturedAddressError = null;
            // InetSocketAddress with only a port holds the wildcard address, which stays in use
            // for AUTO and after any resolution failure.
            InetAddress specifiedAddress = new InetSocketAddress(0).getAddress();
            try {
                // Resolution is skipped entirely in AUTO mode.
                specifiedAddress = this.autoHostname ? specifiedAddress : resolveAddress(localAddressCidr);
            } catch (Exception e) {
                tracer.warning("configured address " + localAddressCidr
                        + " is not a valid local address, stack will not start", e);
                capturedAddressError = localAddressCidr;
            }
            this.bindAddress = specifiedAddress;
            this.addressError = capturedAddressError;
        }

        /**
         * The text is parsed as a CIDR block and the local addresses it yields decide the result.
         */
        private InetAddress resolveAddress(String addressLiteral) throws UnknownHostException {
            CidrBlock cidr = CidrBlock.parse(addressLiteral);
            InetAddress[] addresses = cidr.localAddresses();
            // Zero matches fall back to InetAddress.getByName, one match is used directly, several
            // identical IPv6 matches give the first, and any other case throws.
            if (addresses.length == 0) {
                // no local address matched, resolve the literal directly
                return InetAddress.getByName(addressLiteral);
            } else if (addresses.length == 1) {
                return addresses[0];
            } else if (allSameIpv6(addresses)) {
                // all matching addresses are the same
                return addresses[0];
            } else {
                // ambiguous: more than one distinct address matches
                throw new IllegalArgumentException("address matches more than one network interface: "
                        + addressLiteral);
            }
        }

        /**
         * Returns true if the given list contains Inet6Address in which all
         * entries are equal.
         */
        boolean allSameIpv6(InetAddress[] localAddresses) {
            // Needs at least one element; only IPv6 arrays can pass, so two equal IPv4 matches
            // still count as ambiguous in resolveAddress.
            if (!(localAddresses[0] instanceof Inet6Address)) {
                return false;
            }
            // Each element is compared with the first, so a single differing entry returns false.
            for (int i = 1; i < localAddresses.length; i++) {
                if (!localAddresses[0].equals(localAddresses[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Calls the inner provider, so it gives a useful result only after that provider has been
         * created in the outer constructor.
         */
        InetAddress getSourceAddress() {
            return (autoHostname || bindAddress.isAnyLocalAddress()) ? provider.getDefaultSourceAddress()
                    : bindAddress;
        }

        List<HostPort> getVirtualAddresses() {
            return virtualAddresses;
        }

        boolean isVirtualEnabled() {
            return config.isUseVirtualAddresses();
        }

        String getHostname() {
            String viaSentByAddress = config.getViaSentByAddress();
            // A configured sent-by address is returned as written; otherwise the local host
            // literal, bracketed for IPv6.
            return (viaSentByAddress == null) ? getLocalHostLiteral() : viaSentByAddress;
        }

        /**
         * The listed flag decides UDP endpoint creation, URI ports and getLocalVia, while
         * isUdpEnabled is read only by createVia's transport choice.
         */
        boolean isUdpListed() {
            return config.isUdpListed();
        }

        boolean isTcpEnabled() {
            return config.isTcpEnabled();
        }

        boolean isTlsEnabled() {
            return config.isTlsSupported();
        }

        boolean isUdpEnabled() {
            return config.isUdpEnabled();
        }

        int getPort() {
            return config.getLocalPort();
        }

        int getTlsPort() {
            return config.getSecurePort();
        }

        /**
         * Throws UnknownHostException naming the failed address before anything is bound;
         * otherwise each enabled transport gets one endpoint on the bind address, so at most three
         * are returned.
         */
        List<Endpoint> createEndpoints() throws SipException, IOException {
            if (addressError != null) {
                throw new java.net.UnknownHostException(addressError);
            }

            tracer.info("selected bind address " + bindAddress.getHostAddress() + ", default source address "
                    + getLocalHostLiteral());

            List<Endpoint> endpoints = new ArrayList<Endpoint>(3);

            if (config.isUdpListed()) {
                // Each endpoint is added to the stack first and then to this provider; UDP and TCP
                // bind the same port number.
                Endpoint ep = stack.createEndpoint(new InetSocketAddress(bindAddress, getPort()), "udp");
                stack.addListeningPoint(ep);
                provider.addListeningPoint(ep);
                endpoints.add(ep);
            }
            if (config.isTcpEnabled()) {
                Endpoint ep = stack.createEndpoint(new InetSocketAddress(bindAddress, getPort()), "tcp");
                stack.addListeningPoint(ep);
                provider.addListeningPoint(ep);
                endpoints.add(ep);
            }
            if (config.isTlsSupported()) {
                Endpoint ep = stack.createEndpoint(new InetSocketAddress(bindAddress, getTlsPort()), "tls");
                stack.addListeningPoint(ep);
                provider.addListeningPoint(ep);
                endpoints.add(ep);
            }

            return endpoints;
        }
    }

    /**
     * A {@link SipListener} which is also a {@link ConnectionEventListener};
     * covers all methods of either interface.
     */
    private static interface ForwardingListener extends ConnectionEventListener, SipListener {
    }

}
