/*
 * Routes SIP traffic between the TCP, UDP and TLS transports and the stack. Outgoing lookups pick
 * a transport by endpoint type. Each incoming request or response is checked for a Call-ID on the
 * receiving thread, then queued on the context's worker, where it is validated, has its top Via
 * fixed and is passed to the context. start() or addListeningPoint() must build the transports
 * first; until then most methods return empty results or throw IOException. Two maps, each guarded
 * by its own monitor, hold persistent outgoing connections by remote endpoint and incoming flows
 * by flow ID, and replacing an incoming flow closes the connection that held it.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.LazyParsingException;
import com.garsavio.javax.sip.header.FlowIDHeader;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import javax.sip.ObjectInUseException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

public class SipTransportManager implements SipMessageListener, ConnectionManager {
    /**
     * The three transports are null until initialize() runs and again after stop(), so callers
     * check isStarted() before using them.
     */
    private TcpTransport tcpTransport;
    private UdpTransport udpTransport;
    private TlsTransportLayer tlsTransport;

    private final SipStackImpl context;
    /**
     * Volatile so that isStarted() can read it without the lock; initialize() sets it before any
     * transport is started.
     */
    private volatile boolean started = false;

    /**
     * The four timeouts are read once here and passed unchanged to each PersistentConnection built
     * by getOrCreateConnection.
     */
    private final int idleTimeout;
    private final int connectTimeout;
    private final int registrationTimeout;
    private final int heartbeatTimeout;

    /**
     * Guarded by synchronizing on the map itself; keys are remote endpoints, so at most one
     * persistent connection is stored per remote.
     */
    private final Map<Endpoint, SipTransport> connections = new HashMap<Endpoint, SipTransport>();
    /**
     * Guarded by its own monitor; maps a flow ID to the connection that currently holds it,
     * together with the request and endpoint needed to build an unregister later.
     */
    private final Map<String, FlowEntry> incomingFlows = new HashMap<String, FlowEntry>();

    private final Tracer tracer;
    private final FailureLogger failureLogger;

    /**
     * Matches dot-separated labels whose last label begins with a letter, with an optional
     * trailing dot, so a dotted numeric address fails and fixViaAddress compares it as an address
     * instead.
     */
    private static Pattern hostnamePattern =
            Pattern.compile("((\\p{Alnum}|\\p{Alnum}[\\p{Alnum}-_]*\\p{Alnum})\\.)*(\\p{Alpha}|\\p{Alpha}[\\p{Alnum}-_]*\\p{Alnum})\\.?");

    /**
     * True when this host could bind a socket to the IPv6 any-local address at class load;
     * isRouteable reads it.
     */
    public static final boolean ipv6Supported;
    static {
        boolean hasIPv6 = false;
        // Binding to port 0 lets the system pick any free port, so only IPv6 support decides the
        // outcome; any Throwable counts as no support, and the socket is closed either way.
        Socket sock = new Socket();
        try {
            // Can we bind a socket to an IPv6 any local address?
            sock.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}), 0));
            hasIPv6 = true;
        } catch (Throwable t) {
            hasIPv6 = false;
        } finally {
            try {
                sock.close();
            } catch (Throwable t) {
                // Ignored
            }
        }

        ipv6Supported = hasIPv6;
    }

    public SipTransportManager(SipStackImpl context) {
        this.context = context;
        this.tracer = context.getTracer("transport.manager");
        this.failureLogger = context.getFailureLogger();

        // The second argument is the value getIntProperty falls back to when the property is
        // unset, e.g. 90000 for idleTimeout and 15000 for the other three.
        this.idleTimeout = context.getIntProperty("opencloud.sip.persistent.idleTimeout", 90000);
        this.connectTimeout = context.getIntProperty("opencloud.sip.persistent.connectTimeout", 15000);
        this.registrationTimeout = context.getIntProperty("opencloud.sip.persistent.registrationTimeout", 15000);
        this.heartbeatTimeout = context.getIntProperty("opencloud.sip.persistent.heartbeatTimeout", 15000);

        tracer.fine(ipv6Supported ? "host supports IPv6" : "host does not support IPv6");
    }

    /**
     *
     * @throws IOException if the transports fails to start
     */
    public synchronized void start() throws IOException {
        // initialize() does nothing once started, so a second start() call reuses the existing
        // transports and calls start() on them again.
        initialize();
        tcpTransport.start();
        udpTransport.start();
        tlsTransport.start();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }

        // Each stored connection is stopped and removed while the map's lock is held, so
        // getOrCreateConnection cannot add one partway through.
        synchronized (connections) {
            Iterator i = connections.values().iterator();
            while (i.hasNext()) {
                ((PersistentConnection) i.next()).stop();
                i.remove();
            }
        }

        tcpTransport.stop();
        udpTransport.stop();
        tlsTransport.stop();

        // Nulling the transports makes a later start() build fresh ones through initialize().
        tcpTransport = null;
        udpTransport = null;
        tlsTransport = null;

        // With the flag cleared, getSipTransport throws and the other lookups return empty or
        // false results until the transports are built again.
        started = false;
    }

    /**
     * Synchronized like start() and stop(), so concurrent callers coming through addListeningPoint
     * build the transports only once.
     */
    private synchronized void initialize() throws IOException {
        if (started) {
            return;
        }

        tcpTransport = new TcpTransport(context, this);
        udpTransport = new UdpTransport(context, this);
        tlsTransport = new TlsTransportLayer(context, this);

        started = true;
    }

    @Override
    public SipTransport getSipTransport(Endpoint localEndpoint, Endpoint remoteEndpoint)
            throws IOException {
        if (!isStarted()) {
            throw new IOException("transport layer not initialized");
        }

        // With no local endpoint, the first listening point of the remote's transport type is
        // used; if that transport has none, or the remote is null or of another type, control
        // falls through to the IOException at the end.
        if (localEndpoint == null) {
            // Pick a local endpoint.
            if (remoteEndpoint != null && remoteEndpoint instanceof TcpEndpoint) {
                // find TCP listen point
                Iterator i = tcpTransport.listeningPointIterator();
                if (i.hasNext()) {
                    Endpoint ep = (Endpoint) i.next();
                    // found one... see if we can get a connection
                    return tcpTransport.getSipTransport(ep, remoteEndpoint);
                }
            } else if (remoteEndpoint != null && remoteEndpoint instanceof UdpEndpoint) {
                // find UDP listen point
                Iterator i = udpTransport.listeningPointIterator();
                if (i.hasNext()) {
                    // found one...
                    Endpoint ep = (Endpoint) i.next();
                    // see if we can get a connection
                    return udpTransport.getSipTransport(ep, remoteEndpoint);
                }
            } else if (remoteEndpoint != null && remoteEndpoint instanceof TlsEndpoint) {
                // find TLS listen point
                Iterator i = tlsTransport.listeningPointIterator();
                if (i.hasNext()) {
                    Endpoint ep = (Endpoint) i.next();
                    // found one... see if we can get a connection
                    return tlsTransport.getSipTransport(ep, remoteEndpoint);
                }
            }
        } else {
            // Use the local endpoint passed in. Verify that the protocol is
            // the same for both local and remote endpoints.
            if (!localEndpoint.getTransport().equals(remoteEndpoint.getTransport())) {
                throw new IOException("transport protocols do not match: local: "
                        + localEndpoint + ", remote: " + remoteEndpoint);
            } else if (localEndpoint instanceof TcpEndpoint) {
                return tcpTransport.getSipTransport(localEndpoint, remoteEndpoint);
            } else if (localEndpoint instanceof UdpEndpoint) {
                return udpTransport.getSipTransport(localEndpoint, remoteEndpoint);
            } else if (localEndpoint instanceof TlsEndpoint) {
                return tlsTransport.getSipTransport(localEndpoint, remoteEndpoint);
            }
        }

        throw new IOException("could not find transport for: " + remoteEndpoint);
    }

    @Override
    public void addListeningPoint(Endpoint endpoint) throws IOException {
        // make sure transport is initialized
        initialize();

        // The initialize() call above builds the transports if needed, so listening points can be
        // added before start(); dispatch is by endpoint class, and any other Endpoint type gets an
        // IOException.
        if (endpoint instanceof TcpEndpoint) {
            tcpTransport.addListeningPoint(endpoint);
        } else if (endpoint instanceof UdpEndpoint) {
            udpTransport.addListeningPoint(endpoint);
        } else if (endpoint instanceof TlsEndpoint) {
            tlsTransport.addListeningPoint(endpoint);
        } else {
            throw new IOException("Protocol not supported");
        }
    }

    @Override
    public void deleteListeningPoint(Endpoint endpoint) {
        // Before the transports exist there is nothing to remove, so the call is ignored;
        // endpoints of other types are ignored as well.
        if (!isStarted()) {
            return;
        }

        if (endpoint instanceof TcpEndpoint) {
            tcpTransport.deleteListeningPoint(endpoint);
        } else if (endpoint instanceof UdpEndpoint) {
            udpTransport.deleteListeningPoint(endpoint);
        } else if (endpoint instanceof TlsEndpoint) {
            tlsTransport.deleteListeningPoint(endpoint);
        }
    }

    /**
     * Removes this listening point from its provider, if it has one.
     * @param lp Listening point to close.
     */
    public void closeListeningPoint(Endpoint lp) {
        // The endpoint must be an AbstractEndpoint; otherwise the cast throws ClassCastException.
        // If the provider refuses with ObjectInUseException, the listening point stays registered.
        SipProviderImpl provider = ((AbstractEndpoint) lp).getProvider();
        // An endpoint whose provider is null is left as it is.
        try {
            if (provider != null) {
                provider.removeListeningPoint(lp);
            }
        } catch (ObjectInUseException e) {
            // Ignored
        }
    }

    @Override
    public boolean isLocalEndpoint(Endpoint endpoint) {
        // Before start, or for an endpoint of another type, no endpoint counts as local.
        if (!isStarted()) {
            return false;
        }

        if (endpoint instanceof TcpEndpoint) {
            return tcpTransport.isLocalEndpoint(endpoint);
        } else if (endpoint instanceof UdpEndpoint) {
            return udpTransport.isLocalEndpoint(endpoint);
        } else if (endpoint instanceof TlsEndpoint) {
            return tlsTransport.isLocalEndpoint(endpoint);
        } else {
            return false;
        }
    }

    @Override
    public Iterator listeningPointIterator() {
        if (!isStarted()) {
            return Collections.EMPTY_LIST.iterator();
        }

        // Yields every TCP listening point first, then the UDP ones, then the TLS ones.
        return new ChainedIterator(tcpTransport.listeningPointIterator(),
                udpTransport.listeningPointIterator(),
                tlsTransport.listeningPointIterator());
    }

    @Override
    public TransportStats getTransportStats() {
        return context.getStatsManager().getTransportStats("Transport");
    }

    /**
     *
     * @param regEndpoint
     * @param contactEndpoint
     * @return
     */
    public static boolean isRouteable(Endpoint regEndpoint, Endpoint contactEndpoint) {
        // Routeable unless the contact is IPv6 and the registration endpoint is not: an IPv4
        // contact always passes, and an IPv6 contact passes on an IPv6 registration endpoint, or
        // on an any-local one when this host supports IPv6.
        return !contactEndpoint.isIPv6Address()  // IPv4 address, or anyLocal address
                || regEndpoint.isIPv6Address()   // IPv6 addresses... specific or any local...
                || (ipv6Supported && regEndpoint.isAnyLocalAddress());
    }

    /**
     * @return the TLS transport
     */
    public ConnectionManager getTransport() {
        // Null before start() and after stop().
        return tlsTransport;
    }

    /**
     * Returns the persistent connection to the remote endpoint, creating it
     * if needed, and sends the request on it.
     */
    public SipTransport getOrCreateConnection(SipProviderImpl provider, Request request, Endpoint local, Endpoint remote) throws IOException {
        SipTransport connection;
        // Lookup, creation, send and put all happen under the map's lock, so two callers for the
        // same remote share one connection and sends made through this method run one at a time.
        synchronized (connections) {
            connection = findConnection(remote);
            if (connection == null) {
                // getSipTransport throws IOException when not started or when no listening point
                // fits, in which case nothing is stored.
                PersistentConnection persistentConnection =
                        new PersistentConnection(getSipTransport(local, remote),
                                provider, context,
                                remote, provider,
                                idleTimeout,
                                connectTimeout,
                                registrationTimeout,
                                heartbeatTimeout);
                connection = persistentConnection;
            }
            // The request is sent before the connection is stored, so if sending throws, a newly
            // built connection never enters the map.
            connection.sendRequest((SipRequest) request, remote);
            // For a connection that was already found, this put just stores the same value again.
            connections.put(remote, connection);
        }
        return connection;
    }

    public SipTransport findConnection(Endpoint endpoint) throws IOException {
        SipTransport connection;
        synchronized (connections) {
            connection = connections.get(endpoint);
        }
        return connection;
    }

    /**
     * Registers an incoming flow, closing any connection previously
     * registered with the same flow ID.
     */
    public void registerIncomingFlow(Connection connection, String flowID, SipRequest request, Endpoint endpoint) {
        // The connection is marked before the map changes, so its flow ID is already set when
        // another thread finds it through findIncomingConnection.
        connection.setFlowBased(true);
        connection.setFlowId(flowID);

        synchronized (incomingFlows) {
            // Removing and then putting a fresh entry means a re-registration on the same
            // connection only updates the stored request and endpoint, while a different
            // connection holding this flow ID is closed.
            FlowEntry entry = incomingFlows.remove(flowID);
            if (entry != null && entry.connection != connection) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("removing existing incoming connection with flowID=" + flowID);
                }
                entry.connection.close();
            }
            incomingFlows.put(flowID,
                    new FlowEntry(connection, request, endpoint));
        }
    }

    /**
     * Returns null when no connection holds the flow ID.
     */
    public Connection findIncomingConnection(String flowID) {
        Connection c;
        synchronized (incomingFlows) {
            FlowEntry entry = incomingFlows.get(flowID);
            c = (entry == null) ? null : entry.connection;
        }
        return c;
    }

    public void removeIncomingFlow(Connection connection, boolean generateUnregister) {
        FlowEntry entry = null;
        synchronized (incomingFlows) {
            // Removes the entry for this connection's flow ID only while this connection still
            // holds it. The fake unregister is built outside the lock.
            entry = incomingFlows.get(connection.getFlowId());
            // An older connection whose flow ID was taken over in registerIncomingFlow fails this
            // identity check, so its removal leaves the newer entry in place and sends no
            // unregister.
            if (entry != null && entry.connection == connection) {
                incomingFlows.remove(connection.getFlowId());
            } else {
                entry = null;
            }
        }
        // With generateUnregister false the flow is dropped without telling the context.
        if (entry != null && generateUnregister) {
            sendFakeUnregister(entry);
        }
    }

    @Override
    public boolean incomingSipRequest(final SipRequest request,
            final SipTransport listener,
            final Endpoint endpoint,
            final Connection connection) {

        // The Call-ID check runs on the calling thread because its hash is needed to build the
        // task; a request without one gets a 400 here and is never queued.
        if (!hasCallId(request, listener, endpoint, connection))
            return false;

        // Every task queued for the same Call-ID gets this value as its hashCode, computed once
        // before queueing.
        final int callIdHash = request.getCallId().getCallId().hashCode();
        // Over a reliable transport, a rejected task gets a 503 response, whether the rejection is
        // reported through rejected() or thrown. Over an unreliable one it is only traced.
        if (listener.isReliable()) {
            // For a reliable transport the task's setFuture hands its Future to the connection's
            // suspendReads, and finish resumes reads, so the connection's reading follows the
            // task's progress.
            try {
                // Reliable transport: the task reports its progress to the
                // connection, and a rejected task gets a 503 response.
                context.getWorker().execute(new SipTask() {
                    @Override
                    public void run() {
                        processRequest(request, listener, endpoint, connection);
                    }

                    @Override
                    public void setFuture(Future signal) {
                        if (connection != null) {
                            connection.suspendReads(signal);
                        }
                    }

                    @Override
                    public void finish() {
                        if (connection != null) {
                            connection.resumeReads();
                        }
                    }

                    @Override
                    public void rejected() {
                        rejectRequest(503, "Task rejected", request, listener, endpoint, connection);
                    }

                    @Override
                    public int hashCode() {
                        return callIdHash;
                    }
                });
            } catch (RejectedExecutionException e) {
                rejectRequest(503, "Task rejected", request, listener, endpoint, connection);
            }
        } else {
            // Over an unreliable transport nothing is sent back on rejection and the connection's
            // reads are not touched.
            try {
                context.getWorker().execute(new Task() {
                    @Override
                    public void run() {
                        processRequest(request, listener, endpoint, connection);
                    }

                    @Override
                    public void rejected() {
                        logRejectedRequest(request);
                    }

                    @Override
                    public int hashCode() {
                        return callIdHash;
                    }
                });
            } catch (RejectedExecutionException e) {
                logRejectedRequest(request);
            }
        }
        // Always returns false, whether the request was queued, rejected or lacked a Call-ID.
        return false;
    }

    private void processRequest(SipRequest request,
            SipTransport listener,
            Endpoint endpoint,
            Connection connection) {
        if (tracer.isFinestEnabled()) {
            tracer.finest("incomingSipRequest:\n" + request);
        }

        try {
            // validateRequest sends its own 400 responses, so a false result needs nothing more
            // here.
            if (validateRequest(request, listener, endpoint, connection)) {

                // RFC 3581.. set the received and rport params of the top
                // via header to match the source we received from.
                endpoint = fixViaAddress(request, endpoint);

                // Got a validated request. Tag it with the connection's
                // flow ID so it can be correlated with the source connection.
                if (connection != null && connection.isIncoming() && connection.isFlowBased()) {
                    request.setHeader(new FlowIDHeaderImpl(connection.getFlowId()));
                }

                // The endpoint passed on is the one fixViaAddress returned, which may come from
                // the Via header rather than the socket.
                context.incomingSipRequest(request, listener, endpoint, connection);
            }
        } catch (LazyParsingException e) {
            // Headers are parsed lazily, so a bad header can surface during validation, Via fixing
            // or in the context; the 400 reason names it when known, e.g. "Bad Via header".
            rejectRequest(400, e.hasHeaderName() ?
                    "Bad " + e.getHeaderName() + " header" : "Bad Request",
                    request, listener, endpoint, connection);
        }
    }

    @Override
    public boolean incomingSipResponse(final SipResponse response,
            final SipTransport listener,
            final Endpoint endpoint,
            final Connection connection) {

        // A response without a Call-ID is logged and dropped on the calling thread; no reply is
        // ever sent for a response.
        if (!hasResponseCallId(response, endpoint))
            return false;

        final int callIdHash = response.getCallId().getCallId().hashCode();
        // One catch covers both branches here, and a rejection in either form is only traced.
        try {
            if (listener.isReliable()) {
                context.getWorker().execute(new SipTask() {
                    @Override
                    public void run() {
                        processResponse(response, listener, endpoint, connection);
                    }

                    @Override
                    public void setFuture(Future signal) {
                        if (connection != null) {
                            connection.suspendReads(signal);
                        }
                    }

                    @Override
                    public void finish() {
                        if (connection != null) {
                            connection.resumeReads();
                        }
                    }

                    @Override
                    public void rejected() {
                        logRejectedResponse(response);
                    }

                    @Override
                    public int hashCode() {
                        return callIdHash;
                    }
                });
            } else {
                context.getWorker().execute(new Task() {
                    @Override
                    public void run() {
                        processResponse(response, listener, endpoint, connection);
                    }

                    @Override
                    public void rejected() {
                        logRejectedResponse(response);
                    }

                    @Override
                    public int hashCode() {
                        return callIdHash;
                    }
                });
            }
        } catch (RejectedExecutionException e) {
            logRejectedResponse(response);
        }
        return false;
    }

    /**
     * Drops the request; anything but an ACK also gets an error response.
     */
    final void rejectRequest(int statusCode, String reasonString,
            SipRequest request,
            SipTransport listener,
            Endpoint endpoint,
            Connection connection) {
        // An ACK never gets a response, so it is only logged; any other method gets statusCode
        // back even when the failure logger is disabled.
        if (Request.ACK.equals(request.getMethod())) {
            if (failureLogger.isEnabled()) {
                failureLogger.log(reasonString + ", drop ACK request"
                        , endpoint.getSocketAddress(), request);
            }
        } else {
            if (failureLogger.isEnabled()) {
                failureLogger.log(reasonString + ", drop "
                        + request.getMethod() + " request, send "
                        + statusCode + " error response"
                        , endpoint.getSocketAddress(), request);
            }
            sendErrorResponse(statusCode, reasonString, request,
                    listener, endpoint, connection);
        }
    }

    /**
     * Traced only at finest level; the request is dropped with no response.
     */
    private void logRejectedRequest(Request request) {
        if (tracer.isFinestEnabled()) {
            tracer.finest("incoming " + request.getMethod() + " task rejected, unreliable " +
                    "transport, drop request");
        }
    }

    private void logRejectedResponse(Response response) {
        if (tracer.isFinestEnabled()) {
            tracer.finest("incoming " + response.getStatusCode() +
                    " response task rejected, drop response");
        }
    }

    private void processResponse(SipResponse response,
            SipTransport listener,
            Endpoint endpoint, Connection connection) {
        if (tracer.isFinestEnabled()) {
            tracer.finest("incomingSipResponse:\n" + response);
        }

        try {
            // Unlike a request, a response that fails these checks is only logged and dropped.
            if (validateResponse(response, endpoint)) {
                context.incomingSipResponse(response, listener, endpoint, connection);
            }
        } catch (LazyParsingException e) {
            // A parse error raised while validating or inside the context is logged with the
            // exception, and the response is dropped.
            if (failureLogger.isEnabled()) {
                String reasonString = e.hasHeaderName() ?
                        "Bad " + e.getHeaderName() + " header" : "Failed to parse response";
                failureLogger.log(reasonString + ", drop response"
                        , endpoint.getSocketAddress(), response, e);
            }
        }
    }

    boolean validateRequest(SipRequest req, SipTransport listener,
            Endpoint endpoint, Connection connection) {
        // RFC3261 8.2: A request is accepted for processing if all header
        // fields are correct or the error is allowed one by the exception rules
        // or the UAS knows how to handle it. For simplicity, if the URI fails
        // to parse, a required header is missing, or the body requires a
        // content type header, then we reject the message.

        try {
            // The result is discarded; the call is made only to force the parse, and a bad URI
            // becomes a 400 carrying the parser's message.
            req.getRequestURI(); // forces the Request-URI to be parsed
        } catch (LazyParsingException e) {
            rejectRequest(400, e.getMessage(), req, listener, endpoint, connection);
            return false;
        }

        String missingHeaderName = null;
        // Checked in the order CSeq, Via, To, From, and only the first missing header is named in
        // the 400.
        if (req.getCSeq() == null)
            missingHeaderName = CSeqHeader.NAME;
        else if (req.getVia() == null)
            missingHeaderName = ViaHeader.NAME;
        else if (req.getTo() == null)
            missingHeaderName = ToHeader.NAME;
        else if (req.getFrom() == null)
            missingHeaderName = FromHeader.NAME;
        if (missingHeaderName != null) {
            rejectRequest(400, "Missing " + missingHeaderName + " header",
                    req, listener, endpoint, connection);
            return false;
        }

        byte[] content = req.getRawContent();
        // A null or empty body needs no Content-Type; a body of one or more bytes without one is
        // refused.
        if (content != null && content.length > 0 && req.getHeader(ContentTypeHeader.NAME) == null) {
            rejectRequest(400, "Missing Content-Type header",
                    req, listener, endpoint, connection);
            return false;
        }
        return true;
    }

    boolean validateResponse(SipResponse res, Endpoint endpoint) {
        // see comments in validateRequest
        String missingHeaderName = null;
        // Same order as in validateRequest, but nothing is sent back.
        if (res.getCSeq() == null)
            missingHeaderName = CSeqHeader.NAME;
        else if (res.getVia() == null)
            missingHeaderName = ViaHeader.NAME;
        else if (res.getTo() == null)
            missingHeaderName = ToHeader.NAME;
        else if (res.getFrom() == null)
            missingHeaderName = FromHeader.NAME;
        if (missingHeaderName != null) {
            String msg = "Missing " + missingHeaderName + " header, drop response";
            if (failureLogger.isEnabled())
                failureLogger.log(msg, endpoint.getSocketAddress(), res);
            return false;
        }

        byte[] content = res.getRawContent();
        if (content != null && content.length > 0 && res.getHeader(ContentTypeHeader.NAME) == null) {
            if (failureLogger.isEnabled()) {
                String msg = "Missing Content-Type header, drop response";
                failureLogger.log(msg, endpoint.getSocketAddress(), res);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false after sending the 400, so the caller only has to stop.
     */
    boolean hasCallId(SipRequest req, SipTransport listener,
            Endpoint endpoint, Connection connection) {
        // Call-ID is checked apart from validateRequest, before the request
        // is handed to the worker; a missing one gets a 400 response.
        if (req.getCallId() == null) {
            rejectRequest(400, "Missing Call-ID header",
                    req, listener, endpoint, connection);
            return false;
        }
        return true;
    }

    boolean hasResponseCallId(SipResponse response, Endpoint endpoint) {
        if (response.getCallId() == null) {
            String msg = "Missing Call-ID header, drop response";
            if (failureLogger.isEnabled()) {
                failureLogger.log(msg, endpoint.getSocketAddress(), response);
            }
            return false;
        }
        return true;
    }

    /**
     *
     * @param statusCode <tt>Response</tt> status code
     * @param reason error response reason
     * @param req <tt>Request</tt> needs an error response
     * @param endpoint
     */
    void sendErrorResponse(int statusCode, String reason, SipRequest req,
            SipTransport listener,
            Endpoint endpoint, Connection connection) {
        // Failures while building or sending are traced as a warning and not thrown, so
        // rejectRequest and its callers carry on.
        try {
            final SipResponse res;
            // A null reason uses the SipResponse constructor that takes only the status code.
            if (reason == null)
                res = new SipResponse(req, statusCode);
            else
                res = new SipResponse(req, statusCode, reason);
            res.initToTag();

            // The response goes back through the transport the request came in on, to the endpoint
            // given.
            listener.sendResponse(res, endpoint, connection);
        } catch (Exception e) {
            tracer.warning("failed to send error response", e);
        }
    }

    /**
     * Sets the received and rport parameters of the top Via header and
     * returns the endpoint responses should be sent to.
     */
    Endpoint fixViaAddress(SipRequest request, Endpoint endpoint) {
        ViaHeader topViaHeader = request.getVia();

        // needs fixing?
        InetAddress src = endpoint.getSocketAddress().getAddress();

        String host = topViaHeader.getHost();
        // A Via host that matches the hostname pattern always gets received set to the packet's
        // source, since a name cannot be compared with the source address.
        if (isHostname(host)) {
            // always needs fixing
            setReceivedAddress(topViaHeader, src);
        } else {
            // need to check if address matches
            try {
                // For an address literal, received is set only when the parsed address differs
                // from the source.
                InetAddress via = InetAddress.getByName(host);
                if (!via.equals(src)) {
                    // doesn't match
                    setReceivedAddress(topViaHeader, src);
                }
            } catch (UnknownHostException e) {
                // won't happen... but just in case, fix it
                setReceivedAddress(topViaHeader, src);
            }
        }
        // Check for rport parameter
        boolean isRportPresent = false;
        // Parameter names are compared ignoring case.
        Iterator iter = topViaHeader.getParameterNames();
        while (iter.hasNext()) {
            if ("rport".equalsIgnoreCase((String) iter.next())) {
                isRportPresent = true;
                break;
            }
        }
        // Our destination endpoint needs to point to whichever port is in
        // the Via header.
        try {
            // Example: a request arriving from port 40000 with rport present gets rport=40000 and
            // the reply endpoint rebuilt from the Via; without rport, a Via port of 5060 also
            // causes a rebuild, and the socket endpoint is kept only when the ports agree.
            if (isRportPresent) {
                topViaHeader.setParameter("rport",
                        String.valueOf(endpoint.getPort()));
                endpoint = SipStackImpl.getViaEndpoint(topViaHeader);
            } else {
                if (endpoint.getPort() != topViaHeader.getPort()) {
                    endpoint = SipStackImpl.getViaEndpoint(topViaHeader);
                }
            }
        } catch (Exception e) {
            // This should never happen, but just in case
            throw new RuntimeException("unexpected exception", e);
        }
        // Callers must use this return value, as processRequest does.
        return endpoint;
    }

    /**
     * Tells whether the string is a hostname rather than an IP address.
     */
    private boolean isHostname(String host) {
        // The whole string must match; a bracketed IPv6 literal or a dotted numeric address does
        // not.
        return hostnamePattern.matcher(host).matches();
    }

    /**
     * Sets the received parameter of the Via header to the address,
     * bracketing IPv6 addresses.
     */
    private void setReceivedAddress(ViaHeader viaHeader, InetAddress addr) {
        try {
            // IPv6 addresses are wrapped in square brackets; IPv4 addresses are written as they
            // are.
            if (addr instanceof Inet6Address)
                viaHeader.setReceived('[' + addr.getHostAddress() + ']');
            else
                viaHeader.setReceived(addr.getHostAddress());
        } catch (ParseException e) {
            // the address comes from an InetAddress, this should never happen
        }
    }

    /**
     * Generate a fake unregister and pass it to the TU.
     *
     * @param entry
     */
    private void sendFakeUnregister(FlowEntry entry) {
        try {
            // The stored registering request is cloned, so the entry's request is left unaltered.
            SipRequest fakeRequest = entry.request.clone();

            // Now modify the fake request accordingly
            fakeRequest.getContact().setExpires(0);
            // With Contact expires set to 0 above, a fresh Call-ID and a fresh Via branch, the
            // clone reads as a removal and is not matched to the original request's transaction.
            fakeRequest.setHeader(SipStackImpl.getNewCallId());
            fakeRequest.getVia().setBranch(SipStackImpl.getNewBranch());
            // The flow ID header is cloned from the stored request, so the two requests do not
            // share one header object.
            fakeRequest.setHeader((FlowIDHeader) entry.request.getFlowID().clone());

            if (tracer.isFinestEnabled()) {
                tracer.finest("passing fake unregister request up to TU:\n" + fakeRequest);
            }

            // Lie about the connection.
            context.incomingSipRequest(fakeRequest,
                    new SipTransport() {
                        // The anonymous transport never sends: sendRequest and sendResponse do
                        // nothing, createConnection throws, and reliability, security and endpoint
                        // all come from the stored flow endpoint.
                        @Override
                        public Connection createConnection(Endpoint localEndpoint,
                                TransportOwner owner,
                                Tracer tracer,
                                long timeoutMillis)
                                throws IOException {
                            throw new UnsupportedOperationException();
                        }

                        @Override
                        public void sendRequest(SipRequest request, Endpoint endpoint) throws IOException {
                        }

                        @Override
                        public Connection sendResponse(SipResponse response, Endpoint endpoint, Connection connection)
                                throws IOException {
                            return null;
                        }

                        @Override
                        public boolean isReliable() {
                            return entry.endpoint.isReliable();
                        }

                        @Override
                        public boolean isSecure() {
                            return entry.endpoint.isSecure();
                        }

                        @Override
                        public Endpoint getEndpoint() {
                            return entry.endpoint;
                        }
                    },
                    entry.connection.getEndpoint(),
                    null);

        } catch (Exception e) {
            // Any failure is only traced at finest level, so removeIncomingFlow still completes.
            tracer.finest("failed to generate fake unregister request", e);
        }
    }

    /**
     * The flag is volatile, so the value written by initialize() and stop() is seen by other
     * threads without taking this object's lock.
     */
    private boolean isStarted() {
        return started;
    }

    /**
     * Chains 3 iterators together. Returns the elements of the first
     * iterator until exhausted, then those of the second, then the third.
     */
    private static class ChainedIterator implements Iterator {

        private Iterator first;
        private Iterator second;
        private Iterator third;

        ChainedIterator(Iterator i1, Iterator i2, Iterator i3) {
            this.first = i1;
            this.second = i2;
            this.third = i3;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            // True while any of the three iterators has elements left.
            return first.hasNext() || second.hasNext() || third.hasNext();
        }

        @Override
        public Object next() {
            // Each call asks the iterators in order, skipping exhausted ones; once all are
            // exhausted it reaches third.next(), which fails as that iterator does.
            if (first.hasNext()) {
                return first.next();
            } else if (second.hasNext()) {
                return second.next();
            } else {
                return third.next();
            }
        }
    }

    /**
     * Combines Task and TaskListener so one anonymous class in incomingSipRequest and
     * incomingSipResponse supplies both run and the setFuture and finish callbacks.
     */
    abstract class SipTask
            implements TaskListener, Task {
    }

    /**
     * Connection, registering request and endpoint of an incoming flow.
     */
    private static final class FlowEntry {
        /**
         * The connection holding the flow; removeIncomingFlow compares it by identity.
         */
        private final Connection connection;
        /**
         * Kept so sendFakeUnregister can clone it when the flow goes away.
         */
        private final SipRequest request;
        private final Endpoint endpoint;

        FlowEntry(Connection connection, SipRequest request,
                Endpoint endpoint) {
            this.connection = connection;
            this.request = request;
            this.endpoint = endpoint;
        }
    }
}
