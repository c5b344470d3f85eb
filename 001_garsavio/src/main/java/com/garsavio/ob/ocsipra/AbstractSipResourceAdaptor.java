/*
 * Bridges a SIP stack and a SLEE endpoint: incoming requests, responses, timeouts and connection
 * up/down callbacks become SLEE activities and events, and outgoing requests and responses go out
 * through the managed SIP provider. Transaction activities are kept in a registry keyed by
 * SipActivityHandle, connection activities in a registry keyed by connection, and server INVITE
 * activities in a concurrent map keyed by InviteKey. Activities are started through startActivity,
 * events are fired through fireEvent and activities are ended through endActivity, while
 * cleanupActivity drops the matching registry state. The constructor starts the provider and then
 * takes the stack's worker, and stop swaps in a rejecting executor before stopping the provider.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.ConnectionDownEvent;
import com.garsavio.javax.sip.ConnectionUpEvent;
import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.PersistentOutboundConnection;
import com.garsavio.slee.resources.sip.ra.CouldNotStartActivityException;

import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.Timeout;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionState;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.AddressFactory;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RequireHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.Address;
import javax.slee.AddressPlan;
import javax.slee.EventTypeID;
import javax.slee.facilities.Tracer;
import javax.slee.resource.ActivityFlags;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.ActivityIsEndingException;
import javax.slee.resource.FireEventException;
import javax.slee.resource.FireableEventType;
import javax.slee.resource.SleeEndpoint;
import javax.slee.resource.UnrecognizedActivityHandleException;

import net.java.slee.resource.sip.CancelRequestEvent;

public abstract class AbstractSipResourceAdaptor implements ConnectionEventListener, SipListener {
    /**
     * Both registries are created before the provider is started, so they already exist when the
     * stack can begin delivering callbacks. The worker field holds the rejecting executor from its
     * initializer until the stack's worker is read at the end of the constructor.
     */
    protected AbstractSipResourceAdaptor(SipResourceAdaptor context) throws SipException {
        this.context = context;
        this.sipProvider = context.getSipObjects();
        this.sleeEndpoint = context.getResourceAdaptorContext().getSleeEndpoint();
        this.tracer = context.getRaTracer();

        this.txnRegistry = new TransactionRegistry();
        this.connectionRegistry = new ConnectionActivityRegistry();

        sipProvider.start();
        // The cast requires the provider's stack to be a SipStackImpl; any other stack type fails
        // here with a ClassCastException.
        worker = ((SipStackImpl) sipProvider.getSipStack()).getWorker();
    }

    void clearConnections() {
        // The registry is given this adaptor so it can pass each connection activity it clears
        // back to processConnectionActivity.
        connectionRegistry.clearAll(this);
    }

    /**
     * Ends a connection activity the registry hands over while it is cleared.
     */
    void processConnectionActivity(ConnectionActivity activity) {
        endActivity(activity);
    }

    void stop() {
        // The worker is swapped before the provider stops, so work handed to getWorker() during or
        // after shutdown is rejected with RejectedExecutionException instead of running on a
        // stopping stack.
        worker = rejectingWorker;
        sipProvider.stop();
    }

    /**
     * Connection activities are ended only when their transport connection is closed. A
     * transaction handle is always ended: through its registry activity if one exists, otherwise
     * directly on the SLEE endpoint. Handles of any other type are left alone.
     */
    void queryLiveness(ActivityHandle ah) {
        boolean isFine = tracer.isFineEnabled();

        if (ah instanceof ConnectionActivity) {
            // Check if this connection activity is still active:
            final ConnectionActivity connectionActivity = (ConnectionActivity) ah;
            final Connection connection = connectionActivity.getTransportConnection();
            if (connection.isClosed()) {
                if (isFine) {
                    tracer.fine("queryLiveness: connection ah=" + ah + " finished, ending activity");
                }
                endActivity(connectionActivity);
            } else if (isFine) {
                tracer.fine("queryLiveness: connection ah=" + ah + " still active");
            }
        } else if (ah instanceof SipActivityHandle) {
            final SipActivityHandle txnActivityHandle = (SipActivityHandle) ah;


            if (isFine) {
                tracer.fine("queryLiveness: txn ah=" + ah + " timed out, ending activity");
            }

            // A null result means the registry no longer tracks this handle, so only the SLEE side
            // can still be ended.
            final TransactionActivity txnActivity = txnRegistry.getActivity(txnActivityHandle);
            if (txnActivity != null) {
                txnActivity.endActivity();
            } else {
                if (isFine) {
                    tracer.fine("queryLiveness: no txn state found for ah=" + ah + ", will try to end activity");
                }
                endActivity(txnActivityHandle);
            }
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        final Request request = event.getRequest();
        ServerTransaction serverTransaction = event.getServerTransaction();

        if (tracer.isFinestEnabled()) {
            tracer.finest("incoming " + request.getMethod() + " request:\n" + request);
        }

        fireRequestEvent(serverTransaction, request);
    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        final Response response = responseEvent.getResponse();
        int status = response.getStatusCode();
        final ClientTransaction clientTransaction = responseEvent.getClientTransaction();
        final FireableEventType eventTypeId = context.getEventFacade().responseType(status);

        if (tracer.isFinestEnabled()) {
            tracer.finest("incoming " + status + " response:\n" + responseEvent.getResponse());
        }

        if (clientTransaction == null) {
            // Stray response
            fireStrayResponse(response);
            return;
        }

        // The transaction object is used as the monitor, so among callers that lock it, the done
        // check, the firing and the ending for one transaction do not interleave.
        synchronized (clientTransaction) {
            final boolean isEnded = isTransactionDone(clientTransaction);

            // the transaction may already have finished - drop provisional responses
            if (isEnded && status < 200) {
                return;
            }

            // The activity is read back from the transaction's application data, which is where
            // the SLEE-facing activity for this client transaction is expected to be.
            final ClientTransactionActivity txnActivity = (ClientTransactionActivity) clientTransaction.getApplicationData();

            // check if events of this type are filtered
            if (isEventFiltered(eventTypeId.getEventType())) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("processResponse: " + status + " responses are filtered, dropping response");
                }
            } else {
                // rebuild the event with the SLEE SIP provider as its source
                ResponseEvent slee_response_event = new ResponseEvent(context.getSipProvider(), txnActivity, null, response);
                try {
                    fireEvent(txnActivity.getActivityHandle(), eventTypeId, slee_response_event, null, 0);
                } catch (FireEventException fee) {
                    if (tracer.isFinestEnabled()) {
                        tracer.finest("SLEE rejected " + status + " response event", fee);
                    }
                }
            }

            // The activity is ended once its transaction is done, whether the event was filtered,
            // fired or rejected.
            if (isEnded) {
                txnActivity.endActivity();
            }
        }
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        // Only client-side timeouts that are not retransmit ticks are handled; server transaction
        // timeouts and retransmit timers are ignored here.
        if (!timeoutEvent.isServerTransaction() && timeoutEvent.getTimeout() != Timeout.RETRANSMIT) {
            ClientTransaction clientTransaction = timeoutEvent.getClientTransaction();
            ClientTransactionActivity txnActivity = (ClientTransactionActivity)clientTransaction.getApplicationData();
            // A transaction with no activity attached has nothing to notify, so the timeout is
            // dropped.
            if (txnActivity == null) {
                return;
            }
            fireTransactionTimeout(txnActivity);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }

    // ----------------------------------------------------------------------------

    protected void fireRequestEvent(ServerTransaction txn, Request request) {
        final String requestMethod = request.getMethod();
        final FireableEventType eventType = context.getEventFacade().requestType(requestMethod);

        if (isEventFiltered(eventType.getEventType())) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("fireRequestEvent: " + requestMethod + " requests are filtered, dropping request");
            }

            if (requestMethod.equals(Request.ACK)) {
                return;
            }

            sendErrorResponse(Response.NOT_IMPLEMENTED, txn);
            return;
        }

        // Rate limiter; initial requests only
        final ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
        // A request with no To tag counts as initial. For example, a new INVITE has no tag and
        // consumes a rate-limiter unit, while an in-dialog BYE carries a tag and never touches the
        // limiter.
        final boolean initialRequest = toHeader.getTag() == null;
        // Because of the short-circuit, useUnit() is called only for initial requests.
        if (initialRequest && !context.getRateLimiter().useUnit()) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("fireRequestEvent: initial incoming " + requestMethod + " request was rate-limited, dropping request");
            }

            if (requestMethod.equals(Request.ACK)) {
                return;
            }

            send503ServiceUnavailable(txn);
            return;
        }

        final SipActivityHandle ah = new SipActivityHandle(txn);
        ServerTransactionActivity activity = null;
        try {
            // The registry builds the activity for this server transaction; the cast relies on it
            // returning a ServerTransactionActivity for a ServerTransaction.
            activity = (ServerTransactionActivity) txnRegistry.createActivity(this, ah, txn);
            startActivity(ah, activity, false, ActivityFlags.REQUEST_ENDED_CALLBACK);
        } catch (Exception e) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("SLEE failed to start activity, rejecting request", e);
            }

            // A non-null activity means the registry entry already exists, so it is removed again,
            // and for INVITE its inviteTransactions entry is dropped as well, leaving no state
            // behind for a request answered with 503.
            if (activity != null) {
                txnRegistry.removeActivity(ah);
                if (requestMethod.equals(Request.INVITE)) {
                    removeInvite(activity.getInviteKey());
                }
            }

            send503ServiceUnavailable(txn);
            return;
        }

        final boolean cancel = Request.CANCEL.equals(requestMethod);

        // For CANCEL the event carries the stack's server transaction itself, for other methods
        // the activity. The SLEE address is built from the To header's address.
        final RequestEvent requestEvent = cancel ? new CancelRequestEvent(context.getSipProvider(), txn, null, null, request) : new RequestEvent(context.getSipProvider(), activity, null, request);
        final javax.sip.address.Address sipAddress = ((javax.sip.header.ToHeader) request.getHeader(javax.sip.header.ToHeader.NAME)).getAddress();
        final Address sleeAddress = toSleeAddress(sipAddress);
        final int flags = 96;

        // the activity of an ACK request ends once its event has been fired
        boolean endActivity = requestMethod.equals(Request.ACK);
        try {
            fireEvent(ah, eventType, requestEvent, sleeAddress, flags);
        } catch (FireEventException fee) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("SLEE rejected " + requestMethod + " request event", fee);
            }

            // don't try & send responses for ACK requests, we can't send a response to an ACK
            if (!requestMethod.equals(Request.ACK)) {
                send503ServiceUnavailable(txn);
            }

            // A rejected event reaches no SBB, so nothing else would end the activity; it is ended
            // here for every method.
            endActivity = true;
        } finally {
            // This runs after both success and rejection, so an ACK activity lives only for the
            // duration of its single event.
            if (endActivity) {
                activity.endActivity();
            }
        }
    }

    /**
     * The timeout event is fired only on activities visible to the SLEE. The activity is always
     * ended in the finally block, including when firing throws an unchecked exception.
     */
    protected void fireTransactionTimeout(ClientTransactionActivity activity2) {
        try {
            if (activity2.isSleeActivity()) {
                try {
                    TimeoutEvent timeout_event = new TimeoutEvent(context.getSipProvider(), activity2, Timeout.TRANSACTION);
                    fireEvent(activity2.getActivityHandle(), context.getEventFacade().transactionTimeoutType(), timeout_event, null, 0);
                } catch (FireEventException fee) {
                    tracer.finest("SLEE rejected transaction timeout event", fee);
                }
            } else {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("ignoring transaction timeout on non-SLEE activity: " + activity2);
                }
            }
        } finally {
            activity2.endActivity();
        }
    }

    /**
     * A null activity takes the stray path: filtering is checked, a fresh StrayResponseActivity is
     * started, the event is fired once and the activity is ended straight away. A non-null
     * activity follows the same lock and provisional-drop rule as processResponse, but fires only
     * for activities visible to the SLEE.
     */
    protected void fireResponseEvent(Response response, ClientTransactionActivity activity2) {
        final int status = response.getStatusCode();
        final FireableEventType eventTypeId = context.getEventFacade().responseType(status);

        if (activity2 == null) {
            // STRAY RESPONSE EVENT

            // check if events of this type are filtered
            if (isEventFiltered(eventTypeId.getEventType())) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("fireResponseEvent: stray " + status + " responses are filtered, dropping response");
                }
                return;
            }

            // Each stray response gets its own activity, and the same object serves as both handle
            // and activity object.
            StrayResponseActivity sra = new StrayResponseActivity();

            try {
                startActivity(sra, sra, false, 0);
            } catch (CouldNotStartActivityException e) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("fireResponseEvent: failed to start activity for stray response, dropping response", e);
                }
                return;
            }

            try {
                ResponseEvent resp_event = new ResponseEvent(context.getSipProvider(), null, null, response);
                fireEvent(sra, eventTypeId, resp_event, null, 0);
            } catch (FireEventException e) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("SLEE rejected stray " + status + " response event", e);
                }
            } finally {
                // The stray activity is ended whether the event was fired or rejected, so no stray
                // activity outlives its one response.
                endActivity(sra);
            }
        } else {
            // lock the transaction; drop provisional responses if it has already finished
            synchronized (activity2.getClientTransaction()) {
                final boolean isEnded = isTransactionDone(activity2.getClientTransaction());

                // the transaction may already have finished - drop provisional responses
                if (isEnded && status < 200) {
                    return;
                }

                try {
                    if (activity2.isSleeActivity()) {
                        try {
                            // check if events of this type are filtered
                            if (isEventFiltered(eventTypeId.getEventType())) {
                                if (tracer.isFinestEnabled()) {
                                    tracer.finest("fireResponseEvent: " + status + " responses are filtered, dropping response");
                                }
                            } else {
                                ResponseEvent resp_event = new ResponseEvent(context.getSipProvider(), activity2, null, response);
                                fireEvent(activity2.getActivityHandle(), eventTypeId, resp_event, null, 0);
                            }
                        } catch (FireEventException fee) {
                            if (tracer.isFinestEnabled()) {
                                tracer.finest("SLEE rejected " + status + " response event", fee);
                            }
                        }
                    } else {
                        if (tracer.isFinestEnabled()) {
                            tracer.finest("ignoring " + status + " response on non-SLEE activity: " + activity2);
                        }
                    }
                } finally {
                    // As in processResponse, a done transaction ends its activity even when the
                    // response was ignored, filtered or rejected.
                    if (isEnded) {
                        activity2.endActivity();
                    }
                }
            }
        }
    }

    protected void fireStrayResponse(Response response) {
        fireResponseEvent(response, null);
    }

    @Override
    public void processConnectionUp(Connection connection) {
        final ConnectionActivity connectionActivity = connectionRegistry.getActivity(connection);
        if (connectionActivity == null) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("no connection activity for " + connection + ", ignoring connectionUp event");
            }
            return;
        }

        try {
            // fire connection up event
            fireEvent(connectionActivity, context.getEventFacade().connectionUpType(), new ConnectionUpEvent() {
                public PersistentOutboundConnection getConnection() {
                    return connectionActivity;
                }
            }, null, 0);
        } catch (FireEventException fee) {
            tracer.finest("SLEE rejected connectionUp event", fee);
        }
    }

    @Override
    public void processConnectionDown(Connection connection, final boolean connectionPermanentlyDown) {
        final ConnectionActivity connectionActivity = connectionRegistry.getActivity(connection);
        if (connectionActivity == null) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("no connection activity for " + connection + ", ignoring connectionDown event");
            }
            return;
        }

        try {
            // fire connection down event
            fireEvent(connectionActivity, context.getEventFacade().connectionDownType(), new ConnectionDownEvent() {
                public PersistentOutboundConnection getConnection() {
                    return connectionActivity;
                }

                public boolean isPermanent() {
                    return connectionPermanentlyDown;
                }
            }, null, 0);
        } catch (FireEventException fee) {
            tracer.finest("SLEE rejected connectionDown event", fee);
        } finally {
            if (connectionPermanentlyDown && (connectionActivity != null)) {
                endActivity(connectionActivity);
            }
        }
    }

    // ----- private
    protected Address toSleeAddress(javax.sip.address.Address sipAddress) {
        Address sleeAddress = null;
        if (tracer.isFinestEnabled()) {
            tracer.finest("getAddress: SipAddress=" + sipAddress);
        }

        String scheme = sipAddress.getURI().getScheme();
        String address = sipAddress.getURI().toString();

        if (scheme.equalsIgnoreCase("sip")) {
            sleeAddress = new Address(AddressPlan.SIP, address);
        } else if (scheme.equalsIgnoreCase("tel")) {
            sleeAddress = new Address(AddressPlan.E164, address);
        } else if (scheme.equalsIgnoreCase("sips")) {
            sleeAddress = new Address(AddressPlan.SIP, address);
        } else {
            tracer.warning("the to address for a SipMessage doesn't start with sip:, sips: or tel:");
        }

        return sleeAddress;
    }

    /**
     * No receivable service is given, so the SLEE routes the event by its own rules. Unknown or
     * ending activities are logged and swallowed, so FireEventException is the only failure
     * callers see.
     */
    void fireEvent(ActivityHandle ah, FireableEventType eventTypeId, Object sbbMessage, Address sbbAddress, int flags) throws FireEventException {
        if (tracer.isFinestEnabled()) {
            tracer.finest("fireEvent: ah=" + ah + ", eventType=" + eventTypeId + ", event=" + sbbMessage + ", address="
                    + sbbAddress + ", flags=" + flags);
        }

        try {
            sleeEndpoint.fireEvent(ah, eventTypeId, sbbMessage, sbbAddress, null, flags);
        } catch (UnrecognizedActivityHandleException e) {
            tracer.warning("fireEvent: unrecognized activity: " + ah);
        } catch (ActivityIsEndingException e) {
            tracer.warning("fireEvent: activity is ending: " + ah);
        }
    }

    /**
     * A null handle is a no-op, and an unknown handle is only logged; any other exception from the
     * endpoint reaches the caller.
     */
    public void endActivity(ActivityHandle handle) {
        if (handle == null) {
            return;
        }

        if (tracer.isFinestEnabled()) {
            tracer.finest("endActivity: " + handle);
        }

        try {
            sleeEndpoint.endActivity(handle);
        } catch (UnrecognizedActivityHandleException e) {
            tracer.warning("endActivity: unrecognized activity: " + handle);
        }
    }

    /**
     * Activities requested from SBB code (sbbCreated) use the suspended start, and the others use
     * the plain start. A null activity object is resolved from the handle through
     * resolveActivityObject. Every failure is rewrapped as CouldNotStartActivityException with the
     * original as cause.
     */
    void startActivity(final ActivityHandle activityHandle, final Object resolvedActivity, final boolean sbbCreated, final int activityFlags) throws CouldNotStartActivityException {
        if (tracer.isFinestEnabled()) {
            tracer.finest("startActivity: ah=" + activityHandle + ", sbbCreated=" + sbbCreated + ", flags=" + activityFlags);
        }

        try {
            if (sbbCreated) {
                // use the "suspended" version
                sleeEndpoint.startActivitySuspended(activityHandle, resolvedActivity != null ? resolvedActivity : resolveActivityObject(activityHandle), activityFlags);
            } else {
                // object is either provided or resolvable
                sleeEndpoint.startActivity(activityHandle, resolvedActivity != null ? resolvedActivity : resolveActivityObject(activityHandle), activityFlags);
            }
        } catch (Exception e) {
            throw new CouldNotStartActivityException(e.getMessage(), e);
        }
    }

    /**
     * Helper method for sending a SIP error response.
     */
    void sendErrorResponse(final int status, final ServerTransaction txn) {
        try {
            final Response errorResponse = sipProvider.getMessageFactory().createResponse(status, txn.getRequest());
            if (tracer.isFinestEnabled()) {
                tracer.finest("sendErrorResponse: " + status + " " + errorResponse.getReasonPhrase());
            }
            ensureToTag(errorResponse);

            txn.sendResponse(errorResponse);
        } catch (Exception e) {
            tracer.warning("unable to send error response", e);
        }
    }

    void sendErrorResponseWithReason(final int status, final ServerTransaction txn, String reason) {
        try {
            final Response errorResponse = sipProvider.getMessageFactory().createResponse(status, txn.getRequest());
            if (tracer.isFinestEnabled()) {
                tracer.finest("sendErrorResponse: " + status + " " + errorResponse.getReasonPhrase());
            }
            // The reason argument is used as the To tag when the response has none, in place of a
            // newly generated tag.
            setToTag(errorResponse, reason);

            txn.sendResponse(errorResponse);
        } catch (Exception e) {
            tracer.warning("unable to send error response", e);
        }
    }

    void sendErrorResponseWithHeaders(final int status, final ServerTransaction txn, final Header... headers) {
        try {
            final Response errorResponse = sipProvider.getMessageFactory().createResponse(status, txn.getRequest());
            if (tracer.isFinestEnabled()) {
                tracer.finest("sendErrorResponse: " + status + " " + errorResponse.getReasonPhrase());
            }

            // Extra headers are added before the tag step, so a supplied To header's tag, if any,
            // is kept.
            for (Header h : headers) {
                errorResponse.addHeader(h);
            }
            ensureToTag(errorResponse);

            txn.sendResponse(errorResponse);
        } catch (Exception e) {
            tracer.warning("unable to send error response", e);
        }
    }

    /**
     * The 503 carries a Retry-After header only when the configured interval is positive. Like the
     * other send helpers, it logs failures instead of throwing.
     */
    void send503ServiceUnavailable(ServerTransaction txn) {
        try {
            final Response errorResponse = sipProvider.getMessageFactory().createResponse(Response.SERVICE_UNAVAILABLE, txn.getRequest());
            final int retryAfterInterval = context.getRetryAfterInterval();
            if (tracer.isFinestEnabled()) {
                tracer.finest("send 503 Service Unavailable, retryAfter=" + retryAfterInterval);
            }

            ensureToTag(errorResponse);
            setRetryAfterHeader(errorResponse, retryAfterInterval);

            txn.sendResponse(errorResponse);
        } catch (Exception e) {
            tracer.warning("unable to send error response", e);
        }
    }

    void setRetryAfterHeader(Message m, int interval) {
        // Zero or negative intervals add no header; values the header factory rejects are logged
        // at finest and the response is sent without it.
        if (interval > 0) {
            try {
                m.setHeader(sipProvider.getHeaderFactory().createRetryAfterHeader(interval));
            } catch (InvalidArgumentException e) {
                tracer.finest("failed to set Retry-After header", e);
            }
        }
    }

    /**
     * Passing null makes setToTag generate a new tag from the provider.
     */
    private void ensureToTag(final Response response) {
        setToTag(response, null);
    }

    private void setToTag(final Response response, String tag) {
        final ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
        try {
            // An existing tag is never overwritten. A ParseException is rethrown unchecked, and
            // the send helpers' catch blocks turn it into a logged warning.
            if (toHeader.getTag() == null) {
                toHeader.setTag(tag != null ? tag : getNewTag());
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the registered activity for a connection if there is one. Otherwise a new one is
     * created and started in suspended mode with an ended callback, and if that fails the registry
     * entry is removed again and null is returned.
     */
    ConnectionActivity getOrCreateConnectionActivity(Connection connection) {
        final ConnectionActivity existing = connectionRegistry.getActivity(connection);
        if (existing != null) {
            return existing;
        }

        ConnectionActivity ca = null;
        try {
            ca = connectionRegistry.createActivity(connection);
            startActivity(ca, ca, true, ActivityFlags.REQUEST_ENDED_CALLBACK);
        } catch (Exception e) {
            if (ca != null) {
                connectionRegistry.removeActivity(ca);
            }
            ca = null;
        }

        return ca;
    }

    /**
     * The stack transaction is created first, then a registry activity is created for it. The SLEE
     * activity is started in suspended mode with a null object, so it is resolved back through the
     * registry. startedActivity becomes true once the registry entry exists, so a failing start
     * removes that entry before TransactionUnavailableException is thrown.
     */
    public ClientTransaction startClientTransaction(Request request)
            throws TransactionUnavailableException {
        final ClientTransaction ctx = sipProvider.getNewClientTransaction(request);
        final SipActivityHandle ah = new SipActivityHandle(ctx);
        boolean startedActivity = false;
        try {
            final ClientTransactionActivity activity = (ClientTransactionActivity) txnRegistry.createActivity(this, ah, ctx);
            startedActivity = true;
            startActivity(ah, null, true, ActivityFlags.REQUEST_ENDED_CALLBACK);
            return activity;
        } catch (Exception e) {
            if (startedActivity) {
                txnRegistry.removeActivity(ah);
            }
            throw new TransactionUnavailableException("activity creation failed", e);
        }
    }

    /**
     * Sent statelessly through the provider, after the rport parameter is added to the top Via.
     */
    public void sendRequest(final Request request) throws SipException {
        if (tracer.isFinestEnabled()) {
            tracer.finest("Sending request:\n" + request);
        }

        setRportParameter(request);

        sipProvider.sendRequest(request);
    }

    public void sendResponse(final Response response) throws SipException {
        if (tracer.isFinestEnabled()) {
            tracer.finest("Sending response:\n" + response);
        }
        sipProvider.sendResponse(response);
    }

    public void sendResponseTo(final Response response, final Endpoint endpoint) throws SipException {
        if (tracer.isFinestEnabled()) {
            tracer.finest("Sending response to " + endpoint + ":\n" + response);
        }
        sipProvider.sendResponse(response, endpoint);
    }

    /**
     * Dialog creation is not offered by this adaptor: every call throws
     * UnsupportedOperationException.
     */
    public Dialog createDialog(javax.sip.address.Address localParty, final Response response)
            throws SipException {
        throw new UnsupportedOperationException();
    }

    /**
     * On a failed send the activity is marked as failed and ended before the SipException is
     * rethrown, so a caller that catches it holds an activity that is already ending.
     */
    public void sendClientRequest(ClientTransactionActivity activity) throws SipException {
        ClientTransaction clientTransaction = activity.getClientTransaction();

        if (tracer.isFinestEnabled()) {
            tracer.finest("Sending request on transaction " + activity + ":\n" + clientTransaction.getRequest());
        }

        try {
            setRportParameter(clientTransaction.getRequest());

            clientTransaction.sendRequest();
        } catch (SipException e) {
            activity.sendFailed();
            if (tracer.isFinestEnabled()) {
                tracer.finest("Send on " + activity + " failed, ending activity");
            }
            activity.endActivity();

            throw e;
        }
    }

    /**
     * isReliableProvisional only changes the log line. When postResponseActivityEnded is true, the
     * activity is ended even if the send throws.
     */
    void sendServerResponse(final ServerTransactionActivity activity, Response response, boolean postResponseActivityEnded, boolean isReliableProvisional)
            throws SipException, InvalidArgumentException {
        final ServerTransaction stx = activity.getServerTransaction();
        if (tracer.isFinestEnabled()) {
            tracer.finest("sending " + (isReliableProvisional ? "reliable " : "") + "response on transaction " + activity + ":\n" + response);
        }
        try {
            stx.sendResponse(response);
        } finally {
            // tell the activity it can be culled
            if (postResponseActivityEnded) {
                activity.endActivity();
            }
        }
    }

    /**
     * COMPLETED, CONFIRMED and TERMINATED count as done. For example, a client INVITE in
     * PROCEEDING receiving 183 is not done, so the response is fired; once the transaction is
     * COMPLETED, a late 180 is dropped by the callers.
     */
    protected boolean isTransactionDone(Transaction txn) {
        final TransactionState txnState = txn.getState();

        if (tracer.isFinestEnabled()) {
            tracer.finest("Transaction " + txn + ", state=" + txn.getState());
        }

        return (txnState == TransactionState.TERMINATED) || (txnState == TransactionState.COMPLETED) || (txnState == TransactionState.CONFIRMED);
    }

    boolean isEventFiltered(EventTypeID eventType) {
        // Filtering is decided per event type by the resource adaptor's event dispatcher.
        return context.getEventDispatcher().isFiltered(eventType);
    }

    // --- getters used by subclasses ---

    ExecutorService getWorker() {
        return worker;
    }

    TransactionActivity createTransactionActivity(SipActivityHandle ah, Transaction txn) {
        return txnRegistry.createActivity(this, ah, txn);
    }

    /**
     * Connection activities are removed from the connection registry. Every other handle is
     * treated as a SipActivityHandle, and its registry activity, if still present, is removed and
     * then cleaned up.
     */
    void cleanupActivity(final ActivityHandle ah) {
        if (ah instanceof ConnectionActivity) {
            connectionRegistry.removeActivity((ConnectionActivity) ah);

        } else {
            TransactionActivity activity = txnRegistry.removeActivity((SipActivityHandle) ah);
            if (activity != null) {
                activity.cleanup();
            }
        }
    }

    /**
     * Stray-response and connection handles are their own activity objects. Transaction handles
     * are looked up in the registry, which gives null once the handle has been removed.
     */
    Object resolveActivityObject(final ActivityHandle activityHandle) {
        if (activityHandle instanceof StrayResponseActivity) {
            return activityHandle;
        } else if (activityHandle instanceof ConnectionActivity) {
            return activityHandle;
        } else {
            return txnRegistry.getActivity((SipActivityHandle) activityHandle);
        }
    }

    /**
     * This is the reverse of resolveActivityObject. A connection activity maps to whatever the
     * registry currently holds for its connection, and a transaction activity maps to its handle
     * only while the registry still tracks it, otherwise to null.
     */
    ActivityHandle toActivityHandle(final Object object) {
        if (object instanceof StrayResponseActivity) {
            return (StrayResponseActivity) object;
        } else if (object instanceof ConnectionActivity) {
            return connectionRegistry.getActivity(((ConnectionActivity) object).getTransportConnection());
        }

        final SipActivityHandle ah = (SipActivityHandle) ((TransactionActivity) object).getActivityHandle();
        return (txnRegistry.getActivity(ah) != null) ? ah : null;
    }

    javax.sip.address.Address createSipAddress(String uri) {
        try {
            // A null URI and an unparsable one both yield null rather than an exception.
            return uri == null ? null : sipProvider.getAddressFactory().createAddress(uri);
        } catch (ParseException e) {
            return null;
        }
    }

    void setRportParameter(final Request request) {
        try {
            final ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
            // The parameter is set without a value on the request's first Via header. A missing
            // Via or any other failure is logged at finest and the request is still sent.
            via.setParameter("rport", null);
        } catch (Exception e) {
            tracer.finest("failed to set Via rport parameter", e);
        }
    }

    SipResourceAdaptor getContext() {
        return context;
    }

    Tracer getTracer() {
        return tracer;
    }

    AddressFactory getAddressFactory() {
        return sipProvider.getAddressFactory();
    }

    HeaderFactory getHeaderFactory() {
        return sipProvider.getHeaderFactory();
    }

    MessageFactory getMessageFactory() {
        return sipProvider.getMessageFactory();
    }

    String getNewCallId() {
        return sipProvider.getNewCallId().getCallId();
    }

    String getNewTag() {
        return sipProvider.getNewTag();
    }

    /**
     * putIfAbsent leaves the map unchanged on a duplicate key, and the duplicate request is
     * refused with IllegalStateException instead of replacing the stored activity.
     */
    InviteKey registerInvite(Request request, ServerTransactionActivity ah) {
        final InviteKey key = InviteKey.fromRequest(request);
        if (inviteTransactions.putIfAbsent(key, ah) != null) {
            throw new IllegalStateException("duplicate INVITE: " + key);
        }
        return key;
    }

    ServerTransactionActivity removeInvite(InviteKey key) {
        return inviteTransactions.remove(key);
    }

    ServerTransactionActivity findInvite(Request request) {
        return inviteTransactions.get(InviteKey.fromRequest(request));
    }

    /**
     * True only for statuses 101 to 199 that carry a Require header with the option tag 100rel.
     * For example, 183 with Require: 100rel gives true, while 100 Trying and 200 OK give false
     * whatever their headers.
     */
    static boolean isReliableProvisional(Response response) {
        int status = response.getStatusCode();

        // only provisional responses from 101 to 199 qualify
        if (status < 101 || status >= 200) {
            return false;
        }

        Iterator reqs = response.getHeaders(RequireHeader.NAME);
        while (reqs.hasNext()) {
            RequireHeader req = (RequireHeader) reqs.next();
            if ("100rel".equals(req.getOptionTag())) {
                return true;
            }
        }

        return false;
    }

    /**
     * An executor that reports itself as already shut down and terminated and refuses every task
     * with RejectedExecutionException; it serves as the worker whenever no stack worker is in use.
     */
    private static class RejectingExecutorService implements ExecutorService {
        public void execute(Runnable command) {
            throw new RejectedExecutionException();
        }

        public void shutdown() {
        }

        public List shutdownNow() {
            return null;
        }

        public boolean isShutdown() {
            return true;
        }

        public boolean isTerminated() {
            return true;
        }

        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }

        public Future submit(Callable task) {
            throw new RejectedExecutionException();
        }

        public Future submit(Runnable task, Object result) {
            throw new RejectedExecutionException();
        }

        public Future submit(Runnable task) {
            throw new RejectedExecutionException();
        }

        public List invokeAll(Collection tasks) {
            throw new RejectedExecutionException();
        }

        public List invokeAll(Collection tasks, long timeout, TimeUnit unit) {
            throw new RejectedExecutionException();
        }

        public Object invokeAny(Collection tasks) {
            throw new RejectedExecutionException();
        }

        public Object invokeAny(Collection tasks, long timeout, TimeUnit unit) {
            throw new RejectedExecutionException();
        }
    }

    // ----- fields

    protected final SipResourceAdaptor context;
    protected final ManagedSipProvider sipProvider;
    protected final SleeEndpoint sleeEndpoint;
    protected final Tracer tracer;

    protected final TransactionRegistry txnRegistry;
    private final ConnectionActivityRegistry connectionRegistry;

    /**
     * Volatile because the constructor and stop() write it while getWorker() may read it from
     * other threads.
     */
    private volatile ExecutorService worker = rejectingWorker;

    /**
     * Maps each registered INVITE's key to its server activity; registerInvite, removeInvite and
     * findInvite are its only users.
     */
    private final ConcurrentMap<InviteKey, ServerTransactionActivity> inviteTransactions = new ConcurrentHashMap<>();

    /**
     * One shared instance serves every adaptor. Being static, it is set before any instance field
     * initializer reads it.
     */
    private static final ExecutorService rejectingWorker = new RejectingExecutorService();
}
