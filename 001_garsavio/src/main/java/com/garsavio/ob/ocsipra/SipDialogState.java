/*
 * Drives each SIP dialog through its lifecycle with one shared, stateless object per dialog state;
 * each dialog's own data lives in the AbstractDialogState passed to every call. The final entry
 * points (receiveRequest, receiveResponse, sendRequest, sendAck, sendResponse,
 * sendReliableResponse, recovery and timeout calls) trace the event and run the checks common to
 * every state: request CSeq ordering, PRACK matching and the reliable-response gate. They then
 * hand over to protected hooks that each state subclass overrides. A hook moves the dialog by
 * calling dialogState.setState with another singleton and uses the DialogActivityHandler for all
 * side effects, such as firing events, sending error responses, starting or cancelling timers and
 * ending the activity. UAC states react to incoming responses, UAS states to the responses the
 * application sends, and the confirmed sub-states add ACK, 2xx-retransmission and re-INVITE
 * handling on top of ConfirmedState.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.RequestPendingException;

import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.RAckHeader;
import javax.sip.header.RetryAfterHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.resource.ActivityHandle;

/**
 * Implementation of the RFC 3261 dialog state machine
 */
abstract class SipDialogState
{
    /**
     * State objects have no fields and are shared by all dialogs; all per-dialog data is passed in
     * as AbstractDialogState.
     */
    public static final SipDialogState uacInitState = new UacInitState();
    /**
     * The UAC and UAS variants mirror each other: the UAC side moves on responses it receives to
     * the request it sent, the UAS side on responses it sends to the request it received.
     */
    public static final SipDialogState uacTryingState = new UacTryingState();
    public static final SipDialogState uasTryingState = new UasTryingState();
    public static final SipDialogState uacProceedingState = new UacProceedingState();
    public static final SipDialogState uasProceedingState = new UasProceedingState();
    public static final SipDialogState uacEarlyState = new UacEarlyState();
    public static final SipDialogState uasEarlyState = new UasEarlyState();
    /**
     * ConfirmedState is also the base class of the four confirmed sub-states below, which inherit
     * its request and response handling and override only what differs while an ACK or a re-INVITE
     * is outstanding.
     */
    public static final SipDialogState confirmedState = new ConfirmedState();

    /**
     * These sub-states all report DialogState.CONFIRMED; they track an INVITE 2xx whose ACK the
     * UAC may have to resend, a sent 2xx still awaiting its ACK, and a re-INVITE pending in either
     * direction.
     */
    public static final SipDialogState confirmedRetransmitAckState = new ConfirmedRetransmitAckState();
    public static final SipDialogState confirmedAwaitAckState = new ConfirmedAwaitAckState();
    public static final SipDialogState confirmedUacReinviteState = new ConfirmedUacReinviteState();
    public static final SipDialogState confirmedUasReinviteState = new ConfirmedUasReinviteState();

    /**
     * TerminatingState and DeletedState both extend TerminatedState, so they inherit its 481
     * answer to requests and its flush of reliable responses unless they override them.
     */
    public static final SipDialogState terminatedState = new TerminatedState();
    public static final SipDialogState terminatingState = new TerminatingState();
    public static final SipDialogState deletedState = new DeletedState();

    /**
     * Each state's getStateId returns one of these numbers and fromStateId maps the number back to
     * the singleton, so a new state needs a constant, a getStateId override and a switch case to
     * round-trip.
     */
    public static final int uacInitId = 0;
    public static final int uacTryingId = 1;
    public static final int uasTryingId = 2;
    public static final int uacProceedingId = 3;
    public static final int uasProceedingId = 4;
    public static final int uacEarlyId = 5;
    public static final int uasEarlyId = 6;
    public static final int confirmedId = 7;
    public static final int confirmedRetransmitAckId = 8;
    public static final int confirmedAwaitAckId = 9;
    public static final int confirmedUacReinviteId = 10;
    public static final int confirmedUasReinviteId = 11;
    public static final int terminatedId = 12;
    public static final int deletedId = 13;
    /**
     * The numbers are unique but do not follow the lifecycle: terminating (14) comes after deleted
     * (13), so ids must not be compared to order states.
     */
    public static final int terminatingId = 14;

    /**
     * Must match the constant used for this state in fromStateId; otherwise a dialog restored by
     * id lands in a different state.
     */
    public abstract int getStateId();

    public abstract String toString();

    /**
     * Returns null in the five pre-dialog states (UAC init, trying and proceeding, UAS trying and
     * proceeding), EARLY in the two early states, CONFIRMED for the confirmed family and
     * TERMINATED for terminating, terminated and deleted, so callers must handle null.
     */
    public abstract DialogState getDialogState();

    /**
     * Overridden to true by TerminatedState and so also by TerminatingState and DeletedState;
     * every other state keeps false.
     */
    public boolean isEnding()
    {
        return false;
    }

    /**
     * True for TerminatedState and DeletedState; TerminatingState overrides it back to false, so a
     * dialog can be ending without being terminated.
     */
    public boolean isTerminated()
    {
        return false;
    }

    /**
     * True for the five pre-dialog states and the two early states; the confirmed and terminated
     * families keep this false.
     */
    public boolean isEarlyState()
    {
        return false;
    }

    /**
     * Always returns one of the shared singletons, never a new instance, so identity comparisons
     * against the public fields work on the result.
     */
    public static SipDialogState fromStateId(int id)
    {
        switch (id)
        {
        case uacInitId:
            return uacInitState;
        case uacTryingId:
            return uacTryingState;
        case uasTryingId:
            return uasTryingState;
        case uacProceedingId:
            return uacProceedingState;
        case uasProceedingId:
            return uasProceedingState;
        case uacEarlyId:
            return uacEarlyState;
        case uasEarlyId:
            return uasEarlyState;
        case confirmedId:
            return confirmedState;
        case confirmedRetransmitAckId:
            return confirmedRetransmitAckState;
        case confirmedAwaitAckId:
            return confirmedAwaitAckState;
        case confirmedUacReinviteId:
            return confirmedUacReinviteState;
        case confirmedUasReinviteId:
            return confirmedUasReinviteState;
        case terminatedId:
            return terminatedState;
        case deletedId:
            return deletedState;
        case terminatingId:
            return terminatingState;
        default:
            // Any number outside 0 to 14, for example 15 or -1, fails here rather than yielding a
            // default state.
            throw new IllegalStateException("unknown dialog state: " + id);
        }
    }

    // ---- event handling ----

    /**
     * Entry point for processing an incoming request.
     *
     * Calls {@link #handleAck} for incoming ACKs. All other requests have
     * their CSeq checked, PRACKs are validated, and the request is then
     * passed to {@link #handleUnexpectedRequest}.
     */
    final void receiveRequest(
        final DialogActivityHandler delegate,
        final AbstractDialogState dialogState,
        final ServerTransaction tx,
        final Request request)
    {
        // Checked only when Java assertions are enabled; with them off an invalid dialog state
        // passes straight into the handlers.
        assert dialogState.isValid();
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "incoming " + request.getMethod() +
                " request:\n" + request);

        // An ACK for an INVITE 2xx carries the INVITE's CSeq, which is not greater than the last
        // remote CSeq, so it must bypass checkRequestSequence; the state's handleAck compares it
        // for equality instead.
        if (Request.ACK.equals(request.getMethod()))
        {
            handleAck(delegate, dialogState, tx, request);
            return; // no need for sequence number check
        }

        // This runs before PRACK validation, so an out-of-order PRACK is answered with 500 and its
        // RAck is never consulted; an in-order PRACK has its CSeq recorded here even if validation
        // then rejects it.
        if (!checkRequestSequence(delegate, dialogState, tx, request))
        {
            return;
        }

        // Only PRACK needs a match against an unacknowledged reliable response; other methods go
        // straight to the state hook.
        if (Request.PRACK.equals(request.getMethod()))
        {
            // on error, PRACK was rejected and is already answered
            if (!validatePrack(delegate, dialogState, tx, request))
            {
                return;
            }
        }
        // A PRACK that matched reaches the state hook too, so the state decides how it is
        // delivered to the application like any other in-dialog request.
        handleUnexpectedRequest(delegate, dialogState, tx, request);
    }

    /**
     * Entry point for processing an incoming response.
     *
     * Reliable provisional responses are first processed by the dialog.
     * Responses with a client transaction are passed to
     * {@link #handleUnexpectedResponse}.
     *
     * Calls {@link #handleLateSuccess} for late successful INVITE responses
     * without a client transaction. All other late responses are ignored.
     */
    final void receiveResponse(
        final DialogActivityHandler delegate,
        final AbstractDialogState dialogState,
        final ClientTransactionActivity clientTx,
        final Response response)
    {
        assert dialogState.isValid();
        // The class (provisional with or without to-tag, success, failure) drives every response
        // branch in the state hooks.
        final ResponseClass responseClass = ResponseClass.classify(response);
        // The method comes from the CSeq header rather than from the transaction, so it is
        // available for late responses that arrive with no client transaction.
        final String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();

        if (clientTx != null)
        {
            // Reliable provisional responses are tracked by the dialog first so that duplicates or
            // out-of-order ones can be refused before any state change.
            if (AbstractSipResourceAdaptor.isReliableProvisional(response))
            {
                if (dialogState.isTraceEnabled()) dialogState.trace(
                    "incoming reliable " + responseClass + "/" + method +
                        " response:\n" + response);

                // A false result discards the response entirely: neither the state hook nor the
                // application sees it.
                if (!dialogState.processReliableResponse(response))
                {
                    return;
                }
            }
            else
            {
                if (dialogState.isTraceEnabled()) dialogState.trace(
                    "incoming " + responseClass + "/" + method +
                        " response:\n" + response);
            }

            // Every non-discarded response on a live client transaction reaches the state hook,
            // which may change state and usually fires the response event.
            handleUnexpectedResponse(
                delegate,
                dialogState,
                clientTx,
                response,
                responseClass);
        }
        else
        {
            // late responses

            if (dialogState.isTraceEnabled()) dialogState.trace(
                "incoming late " + responseClass + "/" + method +
                    " response:\n" + response);

            // Only a late 2xx to INVITE matters, because its ACK may have to be sent again; the
            // default hook drops it and ConfirmedState overrides it to resend the remembered ACK.
            if (responseClass == ResponseClass.success &&
                method.equals(Request.INVITE))
            {
                handleLateSuccess(delegate, dialogState, response);
            }
            else
            {
                if (dialogState.isTraceEnabled()) dialogState.trace(
                    "ignoring late " + responseClass + "/" + method +
                        " response:\n" + response);
            }
        }
    }

    /**
     * Entry point for outgoing requests. Delegates the call to {@link
     * #sendUnexpectedRequest} and ends the transaction activity if sending
     * fails.
     */
    final void sendRequest(
        final DialogActivityHandler dialogActivityHandler,
        final AbstractDialogState dialogState,
        final ClientTransactionActivity clientTx)
        throws SipException
    {
        // Checked only with assertions enabled.
        assert dialogState.isValid();
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "outgoing " +
                clientTx.getRequest().getMethod() +
                " request");

        // The state hook may already have changed state before throwing; ConfirmedState, for
        // instance, resets a failed re-INVITE back to confirmed.
        try
        {
            sendUnexpectedRequest(
                dialogActivityHandler, dialogState, clientTx);
        }
        catch (final SipException e)
        {
            // The isFailed guard makes sendFailed and endActivity happen once per transaction even
            // if the failure was already marked elsewhere; the exception is rethrown so the caller
            // still sees it.
            if (!clientTx.isFailed())
            {
                if (dialogState.isTraceEnabled()) dialogState.trace(
                    "send on " + clientTx + " failed, ending activity");
                clientTx.sendFailed();
                clientTx.endActivity();
            }
            throw e;
        }
    }

    /**
     * Entry point for outgoing ACK requests.
     */
    final void sendAck(
        final DialogActivityHandler dialogActivityHandler,
        final AbstractDialogState dialogState,
        final Request request)
        throws SipException
    {
        assert dialogState.isValid();
        if (dialogState.isTraceEnabled()) dialogState.trace("outgoing ACK request");

        // Only ConfirmedState and its sub-states accept an ACK; every other state throws from the
        // default hook.
        sendUnexpectedAck(dialogActivityHandler, dialogState, request);
    }

    /**
     * Entry point for outgoing responses to incoming requests.
     */
    final void sendResponse(
        final DialogActivityHandler dialogActivityHandler,
        final AbstractDialogState dialogState,
        final ServerTransactionActivity serverTx,
        final Response response)
        throws SipException
    {
        assert dialogState.isValid();
        // Classified once here so the trace and the state hook use the same result.
        final ResponseClass responseClass = ResponseClass.classify(response);
        if (dialogState.isTraceEnabled())
        {
            // A response sent without a server transaction falls back to the method in its CSeq
            // header, matching how the state hooks derive it.
            String method = serverTx != null ?
                serverTx.getRequest().getMethod() :
                ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
            dialogState.trace("outgoing " + responseClass + "/" + method +
                              " response:\n" + response);
        }

        // The default hook does nothing, so in states without an override a response is sent with
        // no dialog state change.
        sendUnexpectedResponse(
            dialogActivityHandler,
            dialogState,
            serverTx,
            response,
            responseClass);
    }

    /**
     * Entry point for outgoing reliable responses.
     */
    final void sendReliableResponse(
        final DialogActivityHandler dialogActivityHandler,
        final AbstractDialogState dialogState,
        final Response response)
        throws SipException
    {
        assert dialogState.isValid();
        // Reliable-response tracking is per CSeq, so reliable responses to different requests in
        // the same dialog are gated independently.
        final ReliableResponseState reliableTracker = dialogState.getReliableTracker(
                ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber());

        // A further reliable response is refused while an earlier one for the same CSeq is
        // unacknowledged and no PRACK has arrived yet. The refusal is an exception before anything
        // is sent, so nothing is recorded and no state changes. The 2xx checks elsewhere call
        // hasPending with true; this check passes false.
        if (reliableTracker.hasPending(false) && !reliableTracker.isPrackReceived())
        {
            throw new SipException("cannot send reliable response: still" +
                " awaiting first PRACK");
        }

        // Classification comes after the pending check, so a refused response is not traced as
        // outgoing.
        final ResponseClass responseClass = ResponseClass.classify(response);
        if (dialogState.isTraceEnabled())
        {
            String method = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
            dialogState.trace("outgoing reliable " + responseClass + "/" + method +
                              " response:\n" + response);
        }

        // In the pre-dialog UAS states this hook throws for anything but a provisional with
        // to-tag, so the response is never recorded below.
        sendUnexpectedReliableResponse(
            dialogActivityHandler,
            dialogState,
            response,
            responseClass);

        // record the sent reliable response
        reliableTracker.recordReliable(response);
    }

    /**
     * Entry point for dialog recovery.
     */
    final void recoverDialog(
        final DialogActivityHandler dialogActivityHandler,
        final AbstractDialogState dialogState)
    {
        // Checked only with assertions enabled.
        assert dialogState.isValid();
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "recovering dialog state: " + dialogState);

        // Only the four confirmed sub-states override this; they either fall back to
        // ConfirmedState or end the dialog, and every other state resumes unchanged.
        onDialogFailover(dialogActivityHandler, dialogState);
    }

    /**
     * Entry point for event forwarding based on dialog state.
     */
    final void onDialogSetupTimeout(
        final DialogActivityHandler dialogActivityHandler,
        final AbstractDialogState dialogState,
        final ClientTransactionActivity clientTx)
    {
        assert dialogState.isValid();
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "dialog setup timed out: ct=" + clientTx + ", state=" + dialogState);

        // Only UacTrying, UacProceeding and UacEarly override onRequestTimeout, terminating the
        // dialog; in other states a setup timeout is only traced.
        onRequestTimeout(dialogActivityHandler, dialogState, clientTx);
    }

    final void onMidDialogRequestTimeout(
        final DialogActivityHandler dialogActivityHandler,
        final AbstractDialogState dialogState,
        final ClientTransactionActivity clientTx)
    {
        // Checked only with assertions enabled.
        assert dialogState.isValid();
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "mid-dialog request timed out: ct=" + clientTx +
                ", state=" + dialogState);

        // TerminatingState overrides this to also end the dialog when the timed-out request was
        // the dialog-terminating one; all other states only fire the timeout.
        onMidDialogTimeout(dialogActivityHandler, dialogState, clientTx);
    }

    // ---- handlers for events qualified by dialog state ----

    /**
     * Request rejected or unexpected. Reject with 500 status code.
     */
    protected void handleUnexpectedRequest(final DialogActivityHandler delegate,
                                           final AbstractDialogState dialogState,
                                           final ServerTransaction tx,
                                           final Request request)
    {
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "incoming requests not expected in " + dialogState.getState() + " state");
        // An ACK never gets a response, so it is dropped even if a subclass passes one here
        // through super.
        if (request.getMethod().equals(Request.ACK))
        {
            return;
        }
        // Non-ACK requests in states without their own handling, such as the pre-dialog states,
        // are rejected with 500.
        delegate.sendErrorResponse(Response.SERVER_INTERNAL_ERROR, tx);
    }

    /**
     * Main handler for incoming ACKs.
     */
    protected void handleAck(final DialogActivityHandler delegate,
                             final AbstractDialogState dialogState,
                             final ServerTransaction tx,
                             final Request request)
    {
        // Only ConfirmedAwaitAckState overrides this; everywhere else an incoming ACK is dropped
        // after the trace.
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "incoming ACKs not expected in " + dialogState.getState() + " state, dropping");
    }

    /**
     * Processes a response to an outgoing request.
     *
     * The default implementation just passes the response through the normal
     * non-dialog response processing.
     */
    protected void handleUnexpectedResponse(final DialogActivityHandler delegate,
                                            final AbstractDialogState dialogState,
                                            final ClientTransactionActivity clientTx,
                                            final Response response,
                                            final ResponseClass responseClass)
    {
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "incoming responses not expected in " +
                dialogState.getState() + " state, continue with non-dialog response processing");

        // States without an override, such as TerminatedState and the UAS pre-dialog states, still
        // deliver the response to the application.
        delegate.fireInDialogResponseEvent(dialogState.getDialogKey(), clientTx, response);
    }

    /**
     * Called on receipt of a late 2xx response to an INVITE. The default
     * implementation drops the response.
     */
    protected void handleLateSuccess(DialogActivityHandler delegate,
                             AbstractDialogState dialogState,
                             Response response)
    {
        // Only ConfirmedState, and through it its sub-states, resends an ACK for a late 2xx.
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "late 2xx responses not expected in " +
                dialogState.getState() + " state, ignore");
    }

    /**
     * Default action when a request is sent but not expected in the current
     * dialog state.
     */
    protected void sendUnexpectedRequest(final DialogActivityHandler delegate,
                               final AbstractDialogState dialogState,
                               final ClientTransactionActivity clientTx)
        throws SipException
    {
        // Thrown in every state that does not override this, such as the UAC trying and proceeding
        // states, the UAS pre-dialog states and TerminatedState; sendRequest then ends the
        // transaction activity.
        throw new SipException("outgoing requests not expected in " + this + " state");
    }

    /**
     * Default action when an ACK is sent but not expected in the current
     * dialog state.
     */
    protected void sendUnexpectedAck(final DialogActivityHandler delegate,
                               final AbstractDialogState dialogState,
                               final Request request)
        throws SipException
    {
        // Only ConfirmedState and its sub-states override this, so an ACK can only be sent on a
        // confirmed dialog.
        throw new SipException("outgoing ACKs not expected in " + this + " state");
    }

    /**
     * Default action when a response is sent in the current dialog state.
     */
    protected void sendUnexpectedResponse(final DialogActivityHandler delegate,
                                final AbstractDialogState dialogState,
                                final ServerTransactionActivity serverTx,
                                final Response response,
                                ResponseClass responseClass)
        throws SipException
    {
        // nothing need to be done here
    }

    /**
     * Default action when a reliable response is sent but not expected in the
     * current dialog state.
     */
    protected void sendUnexpectedReliableResponse(
        final DialogActivityHandler delegate,
        final AbstractDialogState dialogState,
        final Response response,
        ResponseClass responseClass)
        throws SipException
    {
        // Overridden only by UasTrying and UasProceeding (provisional with to-tag only), UasEarly
        // and ConfirmedUasReinvite; every other state, including plain ConfirmedState, refuses
        // reliable responses here.
        throw new SipException(
                "outgoing reliable " + responseClass +
                " responses not expected in " + this + " state");
    }

    /**
     * Default handler for dialog setup request timeouts.
     */
    protected void onRequestTimeout(final DialogActivityHandler delegate,
                          final AbstractDialogState dialogState,
                          final ClientTransactionActivity clientTx)
    {
        // nothing to do here
    }

    /**
     * Handler for mid-dialog request timeouts. Fires the transaction
     * timeout by default.
     */
    protected void onMidDialogTimeout(final DialogActivityHandler delegate,
                                      final AbstractDialogState dialogState,
                                      final ClientTransactionActivity clientTx)
    {
        // TerminatingState calls this same delegate method before its own termination check.
        delegate.fireMidDialogTimeout(dialogState, clientTx);
    }

    /**
     * Default failover support.
     */
    protected void onDialogFailover(final DialogActivityHandler delegate,
                              final AbstractDialogState dialogState)
    {
        // noop
    }

    /**
     * Called when dialog state is entered.
     */
    void onEnter(final DialogActivityHandler delegate,
                 final AbstractDialogState dialogState)
    {
        // noop
    }

    /**
     * Called when dialog state is left.
     */
    void onExit(final DialogActivityHandler delegate,
                final AbstractDialogState dialogState)
    {
        // noop
    }

    /**
     * Handler for the 2xx retransmit timer, used by
     * {@link ConfirmedAwaitAckState}.
     */
    void onRetransmitTimer(final DialogActivityHandler delegate,
                   final AbstractDialogState dialogState,
                   final Response response)
    {
        // noop
    }

    /**
     * Handler for the ACK timeout, used by {@link ConfirmedAwaitAckState}.
     */
    void onAckTimeout(final DialogActivityHandler delegate,
                      final AbstractDialogState dialogState)
    {
        // noop
    }

    /**
     * Handler for the ACK timer started in
     * {@link ConfirmedRetransmitAckState#onEnter}
     */
    void onAckTimer(final DialogActivityHandler delegate,
                    final AbstractDialogState dialogState)
    {
        // noop
    }

    // ---- generic request handling helper methods ----

    /**
     * Checks that the CSeq of a request is larger than the sequence number
     * for a previous request from the same remote sender. Returns false and
     * sends a 500 response if the request CSeq is out of sequence. Otherwise
     * records the request CSeq and returns true.
     */
    protected boolean checkRequestSequence(final DialogActivityHandler delegate,
                                 final AbstractDialogState dialogState,
                                 final ServerTransaction tx,
                                 final Request request)
    {
        // The cast assumes every request carries a CSeq header; the value is a long, so it cannot
        // overflow within SIP's 32-bit CSeq range.
        final long rCSeq = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();

        // The first request from the remote side sets the baseline without comparison, as happens
        // for the first incoming request of a UAC dialog.
        if (dialogState.hasRemoteCSeq())
        {
            // The check is strictly greater, with gaps allowed: after 5, a request with 6 or 9 is
            // accepted and stored, while 5 or 4 is answered with 500.
            if (rCSeq > dialogState.getRemoteCSeq())
            {
                dialogState.setRemoteCSeq(rCSeq);
                return true;
            }
            else
            {
                // bad CSeq --- send 500 error response
                if (dialogState.isTraceEnabled()) dialogState.trace(
                    "invalid request sequence number, expected > " +
                        dialogState.getRemoteCSeq() + ", got " + rCSeq);
                // The rejected request still ends here, so the state hook never sees it and the
                // stored remote CSeq is unchanged.
                delegate.sendErrorResponse(Response.SERVER_INTERNAL_ERROR, tx);

                return false;
            }
        }
        else
        {
            if (dialogState.isTraceEnabled()) dialogState.trace(
                "set initial remote sequence number: " + rCSeq);
            // Stored so the next request is compared against it.
            dialogState.setRemoteCSeq(rCSeq);
            return true;
        }
    }

    /**
     * Handler for PRACK requests that checks that there is a matching
     * unacknowledged reliable response.
     */
    protected boolean validatePrack(final DialogActivityHandler delegate,
                                    final AbstractDialogState dialogState,
                                    final ServerTransaction tx,
                                    final Request request)
    {
        // The cast assumes that any RAck header present is of that JAIN SIP type.
        RAckHeader rAckHeader = (RAckHeader)request.getHeader(RAckHeader.NAME);
        if (rAckHeader == null)
        {
            if (dialogState.isTraceEnabled()) dialogState.trace(
                "PRACK missing RAck header, bad request");
            // A PRACK without RAck cannot name the response it acknowledges, so it is answered
            // with 400 and goes no further.
            delegate.sendErrorResponse(Response.BAD_REQUEST, tx);
            return false;
        }

        // The tracker is looked up by the CSeq carried in RAck, which is the CSeq of the
        // acknowledged reliable response and not the PRACK's own CSeq.
        RAckInfo rAckInfo = new RAckInfo(rAckHeader);
        if (!dialogState.getReliableTracker(rAckInfo.getCSeq()).acknowledgePrack(rAckInfo))
        {
            if (dialogState.isTraceEnabled()) dialogState.trace(
                "PRACK for " + rAckInfo + " does not match any unacknowledged" +
                    " reliable response, rejecting");
            // 481 answers a PRACK for an unknown, already acknowledged or wrong reliable response;
            // the caller returns without reaching the state hook.
            delegate.sendErrorResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, tx);
            return false;
        }
        return true;
    }

    /**
     * Checks that the CSeq of an ACK matches the last response CSeq. The
     * caller is responsible for rejecting or dropping the ACK if this method
     * returns false.
     */
    protected boolean checkAckSequence(final DialogActivityHandler delegate,
                             final AbstractDialogState dialogState,
                             final Request request)
    {
        // The ACK must carry exactly the CSeq recorded by updateResponseCSeq when the 2xx was
        // sent: after a 2xx to an INVITE with CSeq 3, an ACK with CSeq 3 passes and an ACK with
        // CSeq 2 or 4 fails.
        final long ackCSeq = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
        final long responseCSeq = dialogState.getResponseCSeq();
        if (ackCSeq == responseCSeq)
        {
            return true;
        }

        if (dialogState.isTraceEnabled()) dialogState.trace(
            "invalid ACK sequence number, expected " + responseCSeq + ", got " + ackCSeq);
        // No response is sent here; the only caller, ConfirmedAwaitAckState.handleAck, then drops
        // the ACK and keeps retransmitting the 2xx.
        return false;
    }

    /**
     * Updates the remote target from the given Contact header, if present.
     */
    protected void updateRemoteTarget(AbstractDialogState dialogState,
                            ContactHeader contact)
    {
        // Without a Contact header the current remote target is kept, so target refresh happens
        // only when the message names a new one.
        if (contact == null) {
            return;
        }

        final Address contactAddr = contact.getAddress();
        if (dialogState.isTraceEnabled()) dialogState.trace(
            "target refresh, new target: " + contactAddr);
        dialogState.setRemoteTarget(contactAddr);
    }

    // ---- state implementations ----

    private static class UacInitState
        extends SipDialogState
    {
        /**
         * Assumes the request is the dialog-initiating request, records it
         * on the dialog, invokes {@link
         * DialogActivityHandler#sendInDialogRequest} and changes state to
         * {@link #uacTryingState}.
         */
        @Override
        protected void sendUnexpectedRequest(final DialogActivityHandler delegate,
                                             final AbstractDialogState dialogState,
                                             final ClientTransactionActivity clientTx)
            throws SipException
        {
            // The request carried by the transaction is taken as the dialog-initiating request.
            final Request request = clientTx.getRequest();
            final String method = request.getMethod();

            // isInvite later decides whether a 2xx leads to the ACK-handling confirmed sub-states;
            // storing the transaction under the dialog key is what lets ConfirmedUacReinviteState
            // recognise the current INVITE.
            if (method.equals(Request.INVITE))
            {
                dialogState.setInvite(true);
                delegate.putTransaction(dialogState.getDialogKey(), clientTx);
            }
            else if (delegate.isSubscribeOrRefer(method))
            {
                delegate.trackSubscriptionRequest(dialogState, request);
            }

            // The early states compare transactions against getAppDialog by identity to tell the
            // setup transaction apart from other in-dialog ones.
            clientTx.setDialogInitiating(true);
            dialogState.setAppDialog(clientTx);

            // The state changes only after the send returns; if it throws, the dialog stays in
            // UAC_INIT and sendRequest ends the transaction activity.
            delegate.sendInDialogRequest(dialogState, clientTx);
            dialogState.setState(uacTryingState);
        }

        /**
         * Counts as early although no message has been sent yet.
         */
        @Override
        public boolean isEarlyState() {return true;}

        @Override
        public int getStateId() {return uacInitId;}

        @Override
        public String toString() {return "UAC_INIT";}

        @Override
        public DialogState getDialogState() {
            // no dialog state..
            return null;
        }
    }

    private static class UacTryingState
        extends SipDialogState
    {
        /**
         * Handles responses to the dialog-initiating request. A provisional
         * response without a to-tag moves to {@link UacProceedingState}, one
         * with a to-tag creates an early dialog. A success response confirms
         * the dialog, any other response terminates it.
         */
        @Override
        protected void handleUnexpectedResponse(final DialogActivityHandler delegate,
                                      final AbstractDialogState dialogState,
                                      final ClientTransactionActivity clientTx,
                                      final Response response,
                                      final ResponseClass responseClass)
        {
            // A provisional without to-tag creates no dialog, so only the state advances and the
            // response is delivered.
            if (responseClass == ResponseClass.provisionalNoTag)
            {
                dialogState.setState(uacProceedingState);
                delegate.fireInDialogResponseEvent(
                        dialogState.getDialogKey(),
                        clientTx,
                        response);
            }
            else
            if (responseClass == ResponseClass.provisionalWithTag)
            {
                // A to-tag identifies the remote side, so an early dialog is created from this
                // response.
                dialogState.setState(uacEarlyState);
                delegate.dialogCreatedEarly(dialogState, response, clientTx);
            }
            else
            if (responseClass == ResponseClass.success)
            {
                if (dialogState.isInvite())
                {
                    // Only INVITE gets an ACK, so only INVITE enters the retransmit-ACK state and
                    // records the response CSeq; a 2xx to SUBSCRIBE or REFER confirms the dialog
                    // directly.
                    dialogState.setState(confirmedRetransmitAckState);
                    dialogState.updateResponseCSeq(response);
                }
                else
                {
                    dialogState.setState(confirmedState);
                }
                delegate.confirmDialog(dialogState, response, clientTx);
            }
            else
            {
                // Every other class, in practice failure responses, ends dialog setup.
                dialogState.setState(terminatedState);
                delegate.handleDialogSetupFailed(dialogState, response, clientTx);
            }
        }

        @Override
        protected void onRequestTimeout(final DialogActivityHandler delegate,
                             final AbstractDialogState dialogState,
                             final ClientTransactionActivity clientTx)
        {
            // With no final response at all, the dialog goes straight to terminated before the
            // failure is reported.
            dialogState.setState(terminatedState);
            delegate.handleDialogSetupTimeout(dialogState, clientTx);
        }

        @Override
        public boolean isEarlyState() {return true;}

        @Override
        public DialogState getDialogState() {
            return null;
        }

        @Override
        public int getStateId() {return uacTryingId;}

        @Override
        public String toString() {return "UAC_TRYING";}
    }

    private static class UasTryingState
        extends SipDialogState
    {
        /**
         * Processes an outgoing response to the dialog-initiating request. A
         * provisional response without a to-tag moves to {@link
         * UasProceedingState}, one with a to-tag creates an early dialog. A
         * success response confirms the dialog (for INVITE, awaiting the
         * ACK), a failure response terminates it.
         */
        @Override
        protected void sendUnexpectedResponse(final DialogActivityHandler delegate,
                                    final AbstractDialogState dialogState,
                                    final ServerTransactionActivity serverTx,
                                    final Response response,
                                    final ResponseClass responseClass)
            throws SipException
        {
            // Untagged provisional responses create no dialog, so only the state moves.
            if (responseClass == ResponseClass.provisionalNoTag)
            {
                dialogState.setState(uasProceedingState);
            }
            else
            if (responseClass == ResponseClass.provisionalWithTag)
            {
                // Sending a tagged provisional creates the early dialog on the UAS side.
                dialogState.setState(uasEarlyState);
                delegate.recordEarlyDialog(dialogState, response);
            }
            else
            if (responseClass == ResponseClass.success)
            {
                if (dialogState.isInvite())
                {
                    // The CSeq is recorded first so the matching ACK can be checked, and 2xx
                    // retransmission starts before entering the await-ACK state, whose onExit hook
                    // cancels it.
                    dialogState.updateResponseCSeq(response);
                    delegate.getActivityTestScheduler().startRetransmit(dialogState.getDialogKey(), response);
                    dialogState.setState(confirmedAwaitAckState);
                }
                else
                {
                    // Non-INVITE requests get no ACK, so their 2xx confirms the dialog at once.
                    dialogState.setState(confirmedState);
                }
                delegate.recordConfirmedDialog(dialogState, response);
            }
            else if (responseClass == ResponseClass.failure)
            {
                // Only failure terminates; a response of any other class leaves the state
                // unchanged.
                dialogState.setState(terminatedState);
                delegate.failDialogSetup(dialogState, response);
            }
        }

        @Override
        protected void sendUnexpectedReliableResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final Response response,
            final ResponseClass responseClass)
            throws SipException
        {
            // A reliable provisional needs a dialog to carry its RSeq, so only one with a to-tag
            // is allowed; it creates the early dialog just like an unreliable one.
            if (responseClass == ResponseClass.provisionalWithTag)
            {
                dialogState.setState(uasEarlyState);
                delegate.recordEarlyDialog(dialogState, response);
            }
            else throw new SipException(
                "cannot send reliable " + responseClass +
                    " responses in " + this + " state, no dialog");
        }

        @Override
        public boolean isEarlyState() {
            // no dialog yet..
            return true;
        }

        @Override
        public DialogState getDialogState() {
            // no dialog yet..
            return null;
        }

        @Override
        public int getStateId() {return uasTryingId;}

        @Override
        public String toString() {return "UAS_TRYING";}
    }

    private static class UacProceedingState
        extends SipDialogState
    {
        @Override
        protected void handleUnexpectedResponse(final DialogActivityHandler delegate,
                                      final AbstractDialogState dialogState,
                                      final ClientTransactionActivity clientTx,
                                      final Response response,
                                      final ResponseClass responseClass)
        {
            // Further untagged provisional responses keep the dialog in proceeding and are
            // delivered as they come.
            if (responseClass == ResponseClass.provisionalNoTag)
            {
                delegate.fireInDialogResponseEvent(
                        dialogState.getDialogKey(),
                        clientTx,
                        response);
            }
            else
            if (responseClass == ResponseClass.provisionalWithTag)
            {
                // The first tagged provisional creates the early dialog, as it does from
                // UAC_TRYING.
                dialogState.setState(uacEarlyState);
                delegate.dialogCreatedEarly(dialogState, response, clientTx);
            }
            else
            if (responseClass == ResponseClass.success)
            {
                if (dialogState.isInvite())
                {
                    dialogState.setState(confirmedRetransmitAckState);
                    dialogState.updateResponseCSeq(response);
                }
                else
                {
                    dialogState.setState(confirmedState);
                }
                delegate.confirmDialog(dialogState, response, clientTx);
            }
            else
            {
                // Any class not handled above, in practice a failure, terminates dialog setup.
                dialogState.setState(terminatedState);
                delegate.handleDialogSetupFailed(dialogState, response, clientTx);
            }
        }

        @Override
        protected void onRequestTimeout(final DialogActivityHandler delegate,
                             final AbstractDialogState dialogState,
                             final ClientTransactionActivity clientTx)
        {
            // Same terminate-and-report path as in UAC_TRYING.
            dialogState.setState(terminatedState);
            delegate.handleDialogSetupTimeout(dialogState, clientTx);
        }

        @Override
        public boolean isEarlyState() {return true;}

        @Override
        public DialogState getDialogState() {
            return null;
        }

        @Override
        public int getStateId() {return uacProceedingId;}

        @Override
        public String toString() {return "UAC_PROCEEDING";}
    }

    private static class UasProceedingState
        extends SipDialogState
    {
        @Override
        protected void sendUnexpectedResponse(final DialogActivityHandler delegate,
                                    final AbstractDialogState dialogState,
                                    final ServerTransactionActivity serverTx,
                                    final Response response,
                                    final ResponseClass responseClass)
            throws SipException
        {
            // There is no branch for untagged provisional responses: sending another one leaves
            // the state in proceeding.
            if (responseClass == ResponseClass.provisionalWithTag)
            {
                dialogState.setState(uasEarlyState);
                delegate.recordEarlyDialog(dialogState, response);
            }
            else
            if (responseClass == ResponseClass.success)
            {
                if (dialogState.isInvite())
                {
                    // Same order as in UAS_TRYING: record the CSeq for the ACK check, start
                    // retransmission, then enter the await-ACK state.
                    dialogState.updateResponseCSeq(response);
                    delegate.getActivityTestScheduler().startRetransmit(dialogState.getDialogKey(), response);
                    dialogState.setState(confirmedAwaitAckState);
                }
                else
                {
                    dialogState.setState(confirmedState);
                }
                delegate.recordConfirmedDialog(dialogState, response);
            }
            else
            if (responseClass == ResponseClass.failure)
            {
                // A failure ends setup; other classes do not change state.
                dialogState.setState(terminatedState);
                delegate.failDialogSetup(dialogState, response);
            }
        }

        @Override
        protected void sendUnexpectedReliableResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final Response response,
            final ResponseClass responseClass)
            throws SipException
        {
            // Same rule as in UAS_TRYING: only a tagged provisional may be reliable before the
            // dialog exists.
            if (responseClass == ResponseClass.provisionalWithTag)
            {
                dialogState.setState(uasEarlyState);
                delegate.recordEarlyDialog(dialogState, response);
            } else throw new SipException(
                "cannot send reliable " + responseClass +
                    " responses in " + this + " state, no dialog");
        }

        @Override
        public boolean isEarlyState() {return true;}

        @Override
        public DialogState getDialogState() {
            return null;
        }

        @Override
        public int getStateId() {return uasProceedingId;}

        @Override
        public String toString() {return "UAS_PROCEEDING";}
    }

    private static class UacEarlyState
        extends SipDialogState
    {
        /**
         * Processes incoming requests other than ACK. BYE may move the dialog
         * to {@link TerminatingState}. UPDATE updates the remote target.
         * SUBSCRIBE/REFER are tracked. NOTIFY moves the dialog to {@link
         * TerminatingState} if the subscription is terminated.
         */
        @Override
        protected void handleUnexpectedRequest(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ServerTransaction tx,
            final Request request)
        {
            final String method = request.getMethod();
            // done tells the application event whether this request ended the dialog.
            boolean done = false;

            if (method.equals(Request.BYE))
            {
                // The delegate decides whether this BYE ends the dialog; only then does the dialog
                // move to terminating.
                if (delegate.byeEndsDialog(dialogState, request, true))
                {
                    dialogState.setState(terminatingState);
                    done = true;
                }
            }
            else if (method.equals(Request.UPDATE))
            {
                final ContactHeader contact =
                        (ContactHeader) request.getHeader(ContactHeader.NAME);
                // UPDATE is a target refresh request, so its Contact replaces the remote target
                // before the request is delivered.
                updateRemoteTarget(dialogState, contact);
            }
            else if (delegate.isSubscribeOrRefer(method))
            {
                delegate.trackSubscriptionRequest(dialogState, request);
            }
            else if (method.equals(Request.NOTIFY))
            {
                // A NOTIFY that ends the last subscription can end the dialog, as the delegate
                // decides.
                if (delegate.subscriptionTerminated(dialogState, request, true))
                {
                    dialogState.setState(terminatingState);
                    done = true;
                }
            }
            // Every request is delivered to the application, whatever branch ran above.
            delegate.fireInDialogRequestEvent(dialogState.getDialogKey(), tx, request, done);
        }

        /**
         * Processes incoming responses. Final responses to the dialog setup
         * transaction confirm or terminate the dialog. Success responses to
         * UPDATE update the remote target. Responses to REFER/SUBSCRIBE
         * confirm or fail the pending subscription. All other responses are
         * delivered to the application.
         */
        @Override
        protected void handleUnexpectedResponse(final DialogActivityHandler delegate,
                                      final AbstractDialogState dialogState,
                                      final ClientTransactionActivity clientTx,
                                      final Response response,
                                      final ResponseClass responseClass)
        {
            // Identity comparison against the stored setup transaction; provisional responses on
            // it fall through to delivery with no state change.
            if (clientTx == dialogState.getAppDialog())
            {
                // dialog setup transaction
                if (responseClass == ResponseClass.success)
                {
                    if (dialogState.isInvite())
                    {
                        // Same INVITE versus non-INVITE split as in the trying and proceeding
                        // states.
                        dialogState.setState(confirmedRetransmitAckState);
                        dialogState.updateResponseCSeq(response);
                    }
                    else
                    {
                        dialogState.setState(confirmedState);
                    }
                    delegate.confirmDialog(dialogState, response, clientTx);
                    // Returns early because confirmDialog has handled delivery of this response.
                    return;
                }
                else if (responseClass == ResponseClass.failure)
                {
                    dialogState.setState(terminatedState);
                    delegate.handleDialogSetupFailed(dialogState, response, clientTx);
                    // The dialog-setup failure is reported instead of a plain response event.
                    return;
                }
            }
            else
            {
                // Responses on other transactions in the early dialog are taken by CSeq method.
                final String method = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
                if (responseClass == ResponseClass.success && method.equals(Request.UPDATE))
                {
                    final ContactHeader contact = (ContactHeader)
                        response.getHeader(ContactHeader.NAME);
                    // Only a 2xx to UPDATE refreshes the remote target here.
                    updateRemoteTarget(dialogState, contact);
                }
                else
                if (delegate.isSubscribeOrRefer(method))
                {
                    if (responseClass == ResponseClass.success)
                    {
                        delegate.confirmPendingSubscription(dialogState, response);
                    }
                    else if (responseClass == ResponseClass.failure)
                    {
                        delegate.failPendingSubscription(dialogState, response);
                    }
                }
            }
            // Reached by all responses except the setup transaction's final ones.
            delegate.fireInDialogResponseEvent(dialogState.getDialogKey(), clientTx, response);
        }

        /**
         * Sends the request without dialog or transaction state change.
         */
        @Override
        protected void sendUnexpectedRequest(final DialogActivityHandler delegate,
                                   final AbstractDialogState dialogState,
                                   ClientTransactionActivity clientTx)
            throws SipException
        {
            // No method is refused and no state changes, unlike the UAS early state, which refuses
            // BYE.
            delegate.sendInDialogRequest(dialogState, clientTx);
        }

        /**
         * Sends the response.
         */
        @Override
        protected void sendUnexpectedResponse(final DialogActivityHandler delegate,
                                    final AbstractDialogState dialogState,
                                    final ServerTransactionActivity serverTx,
                                    Response response,
                                    ResponseClass responseClass)
            throws SipException
        {
            // if this is a response to a subscribe/refer request, we might be
            // confirming or failing the pending subscription
            final String method = serverTx != null ?
                serverTx.getRequest().getMethod() :
                ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
            // Only SUBSCRIBE and REFER responses affect subscription state; other outgoing
            // responses cause no change.
            if (delegate.isSubscribeOrRefer(method))
            {
                if (responseClass == ResponseClass.success)
                {
                    delegate.confirmPendingSubscription(dialogState, response);
                }
                else if (responseClass == ResponseClass.failure)
                {
                    delegate.failPendingSubscription(dialogState, response);
                }
            }
        }

        @Override
        protected void onRequestTimeout(final DialogActivityHandler delegate,
                             final AbstractDialogState dialogState,
                             final ClientTransactionActivity clientTx)
        {
            // A timeout of the setup transaction during the early dialog terminates it like a
            // failure.
            dialogState.setState(terminatedState);
            delegate.handleDialogSetupTimeout(dialogState, clientTx);
        }

        @Override
        public boolean isEarlyState() {return true;}

        @Override
        public DialogState getDialogState() {return DialogState.EARLY;}

        @Override
        public int getStateId() {return uacEarlyId;}

        @Override
        public String toString() {return "UAC_EARLY";}
    }

    private static class UasEarlyState
        extends SipDialogState
    {
        /**
         * Processes outgoing responses. Final responses to the dialog setup
         * transaction confirm or terminate the dialog; a 2xx to an INVITE may
         * not be sent while reliable responses containing SDP are
         * unacknowledged. Responses to SUBSCRIBE/REFER confirm or fail the
         * pending subscription.
         */
        @Override
        protected void sendUnexpectedResponse(final DialogActivityHandler delegate,
                                    final AbstractDialogState dialogState,
                                    final ServerTransactionActivity serverTx,
                                    final Response response,
                                    final ResponseClass responseClass)
            throws SipException
        {
            // Identity comparison against the server transaction stored as the setup transaction.
            if (serverTx == dialogState.getAppDialog())
            {
                // dialog setup transaction
                if (responseClass == ResponseClass.success)
                {
                    if (dialogState.isInvite())
                    {
                        // A 2xx to the INVITE is refused while a reliable provisional with SDP
                        // still awaits its PRACK; the throw comes before any CSeq, timer or state
                        // change.
                        if (dialogState.getReliableTracker(
                            ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber()
                        ).hasPending(true))
                        {
                            throw new SipException(
                                "dialog has unacknowledged reliable responses" +
                                    " containing SDP, may not send 2xx yet");
                        }

                        // Same order as in the earlier UAS states: record the CSeq, start 2xx
                        // retransmission, enter the await-ACK state.
                        dialogState.updateResponseCSeq(response);
                        delegate.getActivityTestScheduler().startRetransmit(dialogState.getDialogKey(), response);
                        dialogState.setState(confirmedAwaitAckState);
                    }
                    else
                    {
                        dialogState.setState(confirmedState);
                    }
                    delegate.recordConfirmedDialog(dialogState, response);
                }
                else if (responseClass == ResponseClass.failure)
                {
                    // A failure final response ends dialog setup on the UAS side.
                    dialogState.setState(terminatedState);
                    delegate.failDialogSetup(dialogState, response);
                }
            }
            else
            {
                // other transactions - track subscription state for SUBSCRIBE/REFER requests
                final String method = serverTx != null ?
                    serverTx.getRequest().getMethod() :
                    ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
                // Other server transactions matter here only for subscription tracking.
                if (delegate.isSubscribeOrRefer(method))
                {
                    if (responseClass == ResponseClass.success)
                    {
                        delegate.confirmPendingSubscription(dialogState, response);
                    }
                    else if (responseClass == ResponseClass.failure)
                    {
                        delegate.failPendingSubscription(dialogState, response);
                    }
                }
            }
        }

        /**
         * Processes outgoing requests. Rejects BYE, since we must send a
         * final response first.
         */
        @Override
        protected void sendUnexpectedRequest(final DialogActivityHandler delegate,
                                   final AbstractDialogState dialogState,
                                   final ClientTransactionActivity clientTx)
            throws SipException
        {
            final String method = clientTx.getRequest().getMethod();

            // The setup INVITE still needs a final response, so BYE is refused; all other requests
            // are sent.
            if (method.equals(Request.BYE))
            {
                throw new SipException("cannot send BYE in " + this + " state");
            }
            else
            {
                delegate.sendInDialogRequest(dialogState, clientTx);
            }
        }

        /**
         * Processes incoming requests other than ACK. BYE may move the dialog
         * to {@link TerminatingState}. UPDATE updates the remote target.
         * SUBSCRIBE/REFER are tracked. NOTIFY moves the dialog to {@link
         * TerminatingState} if the subscription is terminated.
         */
        @Override
        protected void handleUnexpectedRequest(final DialogActivityHandler delegate,
                                     final AbstractDialogState dialogState,
                                     final ServerTransaction tx,
                                     final Request request)
        {
            final String method = request.getMethod();
            boolean done = false;

            // Same BYE, UPDATE, SUBSCRIBE/REFER and NOTIFY handling as the UAC early state.
            if (method.equals(Request.BYE))
            {
                if (delegate.byeEndsDialog(dialogState, request, true))
                {
                    dialogState.setState(terminatingState);
                    done = true;
                }
            }
            else if (method.equals(Request.UPDATE))
            {
                final ContactHeader contact =
                        (ContactHeader) request.getHeader(ContactHeader.NAME);
                updateRemoteTarget(dialogState, contact);
            }
            else if (delegate.isSubscribeOrRefer(method))
            {
                delegate.trackSubscriptionRequest(dialogState, request);
            }
            else if (method.equals(Request.NOTIFY))
            {
                if (delegate.subscriptionTerminated(dialogState, request, true))
                {
                    dialogState.setState(terminatingState);
                    done = true;
                }
            }
            // Every incoming request is delivered, with done marking a dialog-ending request.
            delegate.fireInDialogRequestEvent(dialogState.getDialogKey(), tx, request, done);
        }

        /**
         * Processes incoming responses. Success responses to UPDATE/INVITE
         * update the remote target. Responses to REFER/SUBSCRIBE confirm or
         * fail the pending subscription. All responses are delivered to the
         * application.
         */
        @Override
        protected void handleUnexpectedResponse(final DialogActivityHandler delegate,
                                      final AbstractDialogState dialogState,
                                      final ClientTransactionActivity clientTx,
                                      final Response response,
                                      final ResponseClass responseClass)
        {
            final String method =
                ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
            // Unlike the UAC early state, a 2xx to INVITE on this side also refreshes the remote
            // target.
            if (responseClass == ResponseClass.success &&
                    (method.equals(Request.UPDATE) || method.equals(Request.INVITE)))
            {
                final ContactHeader contact = (ContactHeader)
                        response.getHeader(ContactHeader.NAME);
                updateRemoteTarget(dialogState, contact);
            }
            else
            if (delegate.isSubscribeOrRefer(method))
            {
                if (responseClass == ResponseClass.success)
                {
                    delegate.confirmPendingSubscription(dialogState, response);
                }
                else if (responseClass == ResponseClass.failure)
                {
                    delegate.failPendingSubscription(dialogState, response);
                }
            }
            // Every response is delivered after the updates above.
            delegate.fireInDialogResponseEvent(dialogState.getDialogKey(), clientTx, response);
        }

        @Override
        protected void sendUnexpectedReliableResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final Response response,
            final ResponseClass responseClass)
            throws SipException
        {
            // noop, no state change needed.
        }

        /**
         * Stays early until the setup transaction gets its final response.
         */
        @Override
        public boolean isEarlyState() {return true;}

        @Override
        public DialogState getDialogState() {return DialogState.EARLY;}

        @Override
        public int getStateId() {return uasEarlyId;}

        @Override
        public String toString() {return "UAS_EARLY";}
    }

    private static class ConfirmedState
        extends SipDialogState
    {
        /**
         * Flushes the stored reliable responses.
         */
        @Override
        void onEnter(final DialogActivityHandler delegate,
                     final AbstractDialogState dialogState)
        {
            // Reliable provisional tracking is no longer needed once confirmed; the confirmed
            // sub-states inherit this, and ConfirmedRetransmitAckState calls it through super.
            dialogState.flushReliableResponses();
        }

        /**
         * Processes incoming requests other than ACK. BYE may move the dialog
         * to {@link TerminatingState}. UPDATE updates the remote target.
         * INVITE changes the dialog state to {@link ConfirmedUasReinviteState}
         * and updates the remote target. SUBSCRIBE/REFER are tracked. NOTIFY
         * moves the dialog to {@link TerminatingState} if the subscription is
         * terminated.
         */
        @Override
        protected void handleUnexpectedRequest(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ServerTransaction tx,
            final Request request)
        {
            final String method = request.getMethod();
            boolean done = false;

            if (method.equals(Request.BYE))
            {
                // Only a BYE the delegate accepts as ending the dialog moves it to terminating.
                if (delegate.byeEndsDialog(dialogState, request, true))
                {
                    dialogState.setState(terminatingState);
                    done = true;
                }
            }
            else if (method.equals(Request.UPDATE))
            {
                final ContactHeader contact =
                        (ContactHeader) request.getHeader(ContactHeader.NAME);
                updateRemoteTarget(dialogState, contact);
            }
            else if (method.equals(Request.INVITE))
            {
                // The state changes before the re-INVITE is delivered, so any further INVITE gets
                // 491 until a final response is sent.
                dialogState.setState(confirmedUasReinviteState);

                final ContactHeader contact =
                        (ContactHeader) request.getHeader(ContactHeader.NAME);
                updateRemoteTarget(dialogState, contact);
            }
            else if (delegate.isSubscribeOrRefer(method))
            {
                delegate.trackSubscriptionRequest(dialogState, request);
            }
            else if (method.equals(Request.NOTIFY))
            {
                // A terminated last subscription can end the dialog here too.
                if (delegate.subscriptionTerminated(dialogState, request, true))
                {
                    dialogState.setState(terminatingState);
                    done = true;
                }
            }
            // Every request is delivered, with done marking a dialog-ending one.
            delegate.fireInDialogRequestEvent(dialogState.getDialogKey(), tx, request, done);
        }

        /**
         * Processes incoming responses. Success responses to UPDATE/INVITE
         * update the remote target. Responses to REFER/SUBSCRIBE confirm or
         * fail the pending subscription.
         */
        @Override
        protected void handleUnexpectedResponse(final DialogActivityHandler delegate,
                                      final AbstractDialogState dialogState,
                                      final ClientTransactionActivity clientTx,
                                      final Response response,
                                      final ResponseClass responseClass)
        {
            // The method comes from CSeq, so responses to any request in the dialog are routed the
            // same way.
            final String method =
                ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
            if (responseClass == ResponseClass.success &&
                    (method.equals(Request.UPDATE) || method.equals(Request.INVITE)))
            {
                // update remote target
                final ContactHeader contact = (ContactHeader)
                        response.getHeader(ContactHeader.NAME);
                updateRemoteTarget(dialogState, contact);
            }
            else
            if (delegate.isSubscribeOrRefer(method))
            {
                if (responseClass == ResponseClass.success)
                {
                    delegate.confirmPendingSubscription(dialogState, response);
                }
                else if (responseClass == ResponseClass.failure)
                {
                    delegate.failPendingSubscription(dialogState, response);
                }
            }
            // Every response is delivered after target and subscription updates.
            delegate.fireInDialogResponseEvent(dialogState.getDialogKey(), clientTx, response);
        }

        /**
         * Processes incoming retransmitted INVITE 2xx response. Re-sends
         * the remembered ACK, if any.
         */
        @Override
        protected void handleLateSuccess(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final Response response)
        {
            // The key is built the same way as when ConfirmedRetransmitAckState remembered the
            // ACK, from the dialog key and the message, so a 2xx retransmission finds the ACK sent
            // for it.
            final ResponseKey pendingAckKey = ResponseKey.of(dialogState.getDialogKey(), response);
            final Request pendingAck = delegate.getRememberedRequest(pendingAckKey);

            // Nothing remembered means no ACK was sent for this 2xx, so the response is only
            // traced.
            if (pendingAck != null)
            {
                dialogState.trace(
                    "received 2xx retransmit (cseq=" + pendingAckKey.getCSeq() +
                    "), retransmit ACK");
                // The same ACK is sent again instead of building a new one.
                delegate.retransmitAck(dialogState, pendingAck);
            }
            else
            {
                dialogState.trace(
                    "received 2xx retransmit (cseq=" + pendingAckKey.getCSeq() +
                    ") but no matching ACK, ignoring response");
            }
        }

        /**
         * Sends the request without dialog or transaction state change, except
         * for INVITE, which changes the state to
         * {@link ConfirmedUacReinviteState}.
         */
        @Override
        protected void sendUnexpectedRequest(final DialogActivityHandler delegate,
                                   final AbstractDialogState dialogState,
                                   final ClientTransactionActivity clientTx)
            throws SipException
        {
            final Request request = clientTx.getRequest();
            final String method = request.getMethod();
            // The state changes and the transaction is stored before sending, so a response
            // arriving during the send is already matched against this re-INVITE.
            if (method.equals(Request.INVITE))
            {
                dialogState.trace("sending re-INVITE");
                dialogState.setState(confirmedUacReinviteState);
                delegate.putTransaction(dialogState.getDialogKey(), clientTx);
            }
            else if (delegate.isSubscribeOrRefer(method))
            {
                delegate.trackSubscriptionRequest(dialogState, request);
            }
            try
            {
                delegate.sendInDialogRequest(dialogState, clientTx);
            }
            catch (final SipException e)
            {
                // On a failed send the dialog goes back to confirmed so another re-INVITE is
                // possible; sendRequest then ends the transaction activity.
                if (method.equals(Request.INVITE))
                {
                    dialogState.setState(confirmedState);
                }
                throw e;
            }
        }

        @Override
        protected void sendUnexpectedAck(final DialogActivityHandler delegate,
                                         final AbstractDialogState dialogState,
                                         final Request request)
            throws SipException
        {
            // No ACK is remembered here; only ConfirmedRetransmitAckState remembers ACKs before
            // calling this.
            delegate.sendAck(dialogState, request);
        }

        /**
         * Sends the response.
         */
        @Override
        protected void sendUnexpectedResponse(final DialogActivityHandler delegate,
                                    final AbstractDialogState dialogState,
                                    final ServerTransactionActivity serverTx,
                                    Response response,
                                    ResponseClass responseClass)
            throws SipException
        {
            // if this is a response to a subscribe/refer request, we might be
            // confirming or failing the pending subscription
            final String method = serverTx != null ?
                serverTx.getRequest().getMethod() :
                ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
            // Other outgoing responses cause no dialog change.
            if (delegate.isSubscribeOrRefer(method))
            {
                if (responseClass == ResponseClass.success)
                {
                    delegate.confirmPendingSubscription(dialogState, response);
                }
                else if (responseClass == ResponseClass.failure)
                {
                    delegate.failPendingSubscription(dialogState, response);
                }
            }
        }

        @Override
        public DialogState getDialogState() {return DialogState.CONFIRMED;}

        @Override
        public int getStateId() {return confirmedId;}

        @Override
        public String toString() {return "CONFIRMED";}
    }

    private static class ConfirmedRetransmitAckState
        extends ConfirmedState
    {
        /**
         * Starts the ACK timer.
         */
        @Override
        void onEnter(final DialogActivityHandler delegate,
                     final AbstractDialogState dialogState)
        {
            // super.onEnter flushes reliable responses before the ACK timer starts; when the timer
            // fires, onAckTimer moves the dialog back to confirmed.
            super.onEnter(delegate, dialogState);
            delegate.getActivityTestScheduler().startAckTimer(dialogState.getDialogKey());
        }

        /**
         * Cancels current AckTimer
         */
        @Override
        void onExit(final DialogActivityHandler delegate,
                          final AbstractDialogState dialogState)
        {
            // Cancelling on every exit stops an ACK timer from firing after the state has already
            // changed for another reason, such as an incoming re-INVITE.
            delegate.getActivityTestScheduler().cancelAckTimer(dialogState.getDialogKey());
        }

        /**
         * Remembers the ACK so it can be retransmitted, then sends it.
         */
        @Override
        protected void sendUnexpectedAck(final DialogActivityHandler delegate,
                               final AbstractDialogState dialogState,
                               final Request request)
            throws SipException
        {
            // rememberRequest's result only controls the trace; the ACK is sent either way.
            if (delegate.rememberRequest(
                    ResponseKey.of(dialogState.getDialogKey(), request), request))
            {
                dialogState.trace("sending ACK, saved it so it can be retransmitted");
            }
            super.sendUnexpectedAck(delegate, dialogState, request);
        }

        /**
         * INVITE 2xx responses are treated as retransmissions.
         */
        @Override
        protected void handleUnexpectedResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ClientTransactionActivity clientTx,
            final Response response,
            final ResponseClass responseClass)
        {
            final String method =
                ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
            // While the ACK timer runs, another INVITE 2xx is a retransmission, so the remembered
            // ACK is resent and the response is not delivered again.
            if (method.equals(Request.INVITE) && responseClass == ResponseClass.success)
            {
                handleLateSuccess(delegate, dialogState, response);
            }
            else
            {
                super.handleUnexpectedResponse(
                        delegate, dialogState, clientTx, response, responseClass);
            }
        }

        /**
         * Forces the transition to {@link ConfirmedState}.
         */
        @Override
        void onAckTimer(DialogActivityHandler delegate,
                        AbstractDialogState dialogState)
        {
            // Checked only with assertions enabled.
            assert dialogState.isValid();
            if (dialogState.isTraceEnabled()) dialogState.trace(
                    "ACK timer expired, return to " + confirmedState + " state");
            // The remembered ACK is no longer used for retransmissions once the dialog is plain
            // confirmed.
            dialogState.setState(confirmedState);
        }

        /**
         * If the dialog is recovered in this state, the state machine changes
         * to {@link ConfirmedState} immediately.
         */
        @Override
        protected void onDialogFailover(final DialogActivityHandler delegate,
                              final AbstractDialogState dialogState)
        {
            if (dialogState.isTraceEnabled()) dialogState.trace(
                "dialog failed over, returning to " + confirmedState + " state");

            // The ACK timer is not restarted after failover; the dialog simply continues as
            // confirmed.
            dialogState.setState(confirmedState);
        }

        @Override
        public int getStateId() {return confirmedRetransmitAckId;}

        @Override
        public String toString() {return "CONFIRMED(UAC_RETRANSMIT_ACK)";}
    }

    private static class ConfirmedAwaitAckState
        extends ConfirmedState
    {
        @Override
        void onExit(DialogActivityHandler delegate,
                          AbstractDialogState dialogState)
        {
            // The 2xx retransmission was started by whichever state sent the 2xx; cancelling it
            // here stops it on every exit, whether the ACK arrived or the ACK timeout fired.
            delegate.getActivityTestScheduler().cancelRetransmit(dialogState.getDialogKey());
        }

        /**
         * Rejects re-INVITE with 491 error response.
         */
        @Override
        protected void handleUnexpectedRequest(final DialogActivityHandler delegate,
                                     final AbstractDialogState dialogState,
                                     final ServerTransaction tx,
                                     final Request request)
        {
            // A re-INVITE before the ACK is answered with 491 and a Retry-After header of 2,
            // asking the peer to retry later.
            if (Request.INVITE.equals(request.getMethod()))
            {
                if (dialogState.isTraceEnabled()) dialogState.trace(
                    "received re-INVITE while waiting for ACK, send 491 response");
                try
                {
                    final RetryAfterHeader retryHeader =
                        delegate.getHeaderFactory()
                            .createRetryAfterHeader(2);
                    delegate.sendErrorResponseWithHeaders(
                        Response.REQUEST_PENDING,
                        tx,
                        retryHeader);
                }
                catch (InvalidArgumentException e)
                {
                    // cannot happen
                }
            }
            else
            {
                // Every other request gets the normal confirmed-state handling.
                super.handleUnexpectedRequest(delegate, dialogState, tx, request);
            }
        }

        /**
         * Processes incoming ACK. Checks the CSeq before changing the state to
         * {@link ConfirmedState}.
         */
        @Override
        protected void handleAck(final DialogActivityHandler delegate,
                                 final AbstractDialogState dialogState,
                                 final ServerTransaction tx,
                                 final Request request)
        {
            // An ACK with the wrong CSeq is dropped silently; the state and the 2xx retransmission
            // stay as they are.
            if (checkAckSequence(delegate, dialogState, request))
            {
                dialogState.trace("received ACK, stop 2xx retransmissions");
                // The state change comes before delivery; its onExit hook stops the 2xx
                // retransmission.
                dialogState.setState(confirmedState);
                // An ACK never ends the dialog, so done is false.
                delegate.fireInDialogRequestEvent(dialogState.getDialogKey(), tx, request, false);
            }
        }

        /**
         * Retransmits the 2xx response.
         */
        @Override
        void onRetransmitTimer(DialogActivityHandler delegate,
                         AbstractDialogState dialogState,
                         Response response)
        {
            // Checked only with assertions enabled.
            assert dialogState.isValid();
            dialogState.trace("2xx retransmit timer fired, retransmit last 2xx response");
            // The response comes from the timer call, which is the 2xx passed to startRetransmit.
            delegate.retransmit2xx(dialogState, response);
        }

        /**
         * No ACK was received; changes the state back to {@link ConfirmedState}.
         */
        @Override
        void onAckTimeout(DialogActivityHandler delegate,
                          AbstractDialogState dialogState)
        {
            assert dialogState.isValid();
            dialogState.trace("no ACK received, app should terminate dialog");
            // The dialog is not ended here; it returns to confirmed and ending it is left to the
            // application.
            dialogState.setState(confirmedState);
        }

        /**
         * If the dialog is recovered while still waiting for an ACK, the state
         * machine changes to {@link ConfirmedState} immediately.
         */
        @Override
        protected void onDialogFailover(final DialogActivityHandler delegate,
                              final AbstractDialogState dialogState)
        {
            if (dialogState.isTraceEnabled()) dialogState.trace(
                "dialog failed over, returning to " + confirmedState + " state");

            // The 2xx retransmission is not resumed after failover; the dialog is treated as if
            // the ACK had arrived.
            dialogState.setState(confirmedState);
        }

        @Override
        public int getStateId() {return confirmedAwaitAckId;}

        @Override
        public String toString() {return "CONFIRMED(UAS_AWAIT_ACK)";}
    }

    private static class ConfirmedUacReinviteState
        extends ConfirmedState
    {
        /**
         * Rejects an incoming re-INVITE with 491 until the response is
         * received.
         */
        @Override
        protected void handleUnexpectedRequest(final DialogActivityHandler delegate,
                                     final AbstractDialogState dialogState,
                                     final ServerTransaction tx,
                                     final Request request)
        {
            // Glare: an incoming INVITE while our re-INVITE is pending is answered with 491, here
            // without a Retry-After header.
            if (request.getMethod().equals(Request.INVITE))
            {
                if (dialogState.isTraceEnabled()) dialogState.trace(
                    "received INVITE while waiting for INVITE response, " +
                        "send 491 response");
                delegate.sendErrorResponse(Response.REQUEST_PENDING, tx);
            }
            else
            {
                // Non-INVITE requests get the normal confirmed handling.
                super.handleUnexpectedRequest(delegate, dialogState, tx, request);
            }
        }

        /**
         * Rejects outgoing re-INVITE.
         */
        @Override
        protected void sendUnexpectedRequest(final DialogActivityHandler delegate,
                                   final AbstractDialogState dialogState,
                                   final ClientTransactionActivity clientTx)
            throws SipException
        {
            final String method = clientTx.getRequest().getMethod();
            // Only one re-INVITE may be outstanding; the SipException makes sendRequest end this
            // transaction activity.
            if (method.equals(Request.INVITE))
            {
                throw new SipException("already waiting for re-INVITE response, may not send INVITE");
            }
            else
            {
                // Other requests go through ConfirmedState, which changes no state for non-INVITE
                // methods.
                super.sendUnexpectedRequest(delegate, dialogState, clientTx);
            }
        }

        /**
         * Processes re-INVITE responses. A success response for the current
         * re-INVITE moves to {@link ConfirmedRetransmitAckState}, a failure
         * response back to {@link ConfirmedState}. A success response for an
         * earlier INVITE transaction is handled as a late success.
         */
        @Override
        protected void handleUnexpectedResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ClientTransactionActivity clientTx,
            final Response response,
            final ResponseClass responseClass)
        {
            // Responses to non-INVITE requests skip straight to the confirmed handling below.
            if (clientTx.getRequest().getMethod().equals(Request.INVITE))
            {
                // Identity against the transaction stored by putTransaction picks out the current
                // re-INVITE from older INVITE transactions.
                if (delegate.getTransaction(dialogState.getDialogKey()) == clientTx)
                {
                    if (dialogState.isTraceEnabled()) dialogState.trace(
                        "received " + responseClass + " response for re-INVITE");

                    if (responseClass == ResponseClass.success)
                    {
                        // A re-INVITE 2xx needs an ACK, so the dialog enters the retransmit-ACK
                        // state with the response CSeq recorded, as after the first INVITE.
                        dialogState.setState(confirmedRetransmitAckState);
                        dialogState.updateResponseCSeq(response);
                    }
                    else if (responseClass == ResponseClass.failure)
                    {
                        // A failed re-INVITE leaves the dialog confirmed with its old session;
                        // provisional responses change nothing.
                        dialogState.setState(confirmedState);
                    }
                }
                else if (responseClass == ResponseClass.success)
                {
                    // A 2xx to an earlier INVITE only triggers an ACK resend and returns so it is
                    // not delivered again; failures and provisionals from older INVITEs fall
                    // through.
                    handleLateSuccess(delegate, dialogState, response);
                    return;
                }
            }

            // ConfirmedState refreshes the remote target on INVITE or UPDATE 2xx and delivers the
            // response.
            super.handleUnexpectedResponse(
                delegate, dialogState, clientTx, response, responseClass);
        }

        /**
         * If the dialog is recovered while waiting for the re-INVITE
         * response, the state machine changes to {@link TerminatedState} and
         * ends the activity immediately.
         */
        @Override
        protected void onDialogFailover(final DialogActivityHandler delegate,
                              final AbstractDialogState dialogState)
        {
            if (dialogState.isTraceEnabled()) dialogState.trace(
                "dialog failed over, cannot receive re-INVITE response, end " +
                    "dialog");

            // The re-INVITE response cannot be matched after failover, so the dialog is terminated
            // before its activity is ended.
            dialogState.setState(terminatedState);
            delegate.endActivity((ActivityHandle) dialogState.getDialogKey());
        }

        @Override
        public int getStateId() {return confirmedUacReinviteId;}

        @Override
        public String toString() {return "CONFIRMED(UAC_REINVITE)";}
    }

    private static class ConfirmedUasReinviteState
        extends ConfirmedState
    {
        /**
         * Rejects an incoming re-INVITE with 491 until the response is sent.
         */
        @Override
        protected void handleUnexpectedRequest(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ServerTransaction tx,
            final Request request)
        {
            // Glare on the UAS side: a second INVITE before the first is answered gets 491 without
            // a Retry-After header.
            if (request.getMethod().equals(Request.INVITE))
            {
                if (dialogState.isTraceEnabled()) dialogState.trace(
                    "received INVITE while processing INVITE request, " +
                        "send 491 response");
                delegate.sendErrorResponse(Response.REQUEST_PENDING, tx);
            }
            else
            {
                super.handleUnexpectedRequest(delegate, dialogState, tx, request);
            }
        }

        /**
         * Rejects outgoing re-INVITE.
         */
        @Override
        protected void sendUnexpectedRequest(final DialogActivityHandler delegate,
                                   final AbstractDialogState dialogState,
                                   final ClientTransactionActivity clientTx)
            throws SipException
        {
            final String method = clientTx.getRequest().getMethod();
            if (method.equals(Request.INVITE))
            {
                // Unlike the UAC re-INVITE case, which throws a plain SipException, this refusal
                // uses RequestPendingException so callers can tell the two apart.
                throw new RequestPendingException(
                    "already processing re-INVITE request, may not send INVITE");
            }
            else
            {
                // Non-INVITE requests are sent through ConfirmedState.
                super.sendUnexpectedRequest(delegate, dialogState, clientTx);
            }
        }

        /**
         * Processes the re-INVITE response before handing off to
         * ConfirmedState. A success response starts 2xx retransmission and
         * moves to {@link ConfirmedAwaitAckState}, a failure response changes
         * the state back to {@link ConfirmedState}.
         */
        @Override
        protected void sendUnexpectedResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ServerTransactionActivity serverTx,
            final Response response,
            final ResponseClass responseClass)
            throws SipException
        {
            // Only responses on the re-INVITE's own server transaction change state; a response
            // without a server transaction skips this.
            if (serverTx != null && Request.INVITE.equals(serverTx.getRequest().getMethod()))
            {
                if (dialogState.isTraceEnabled()) dialogState.trace(
                    "sending " + responseClass + " response for re-INVITE");

                if (responseClass == ResponseClass.success)
                {
                    // Same SDP gate as the first INVITE: no 2xx while a reliable provisional with
                    // SDP awaits its PRACK.
                    if (dialogState.getReliableTracker(
                        ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber()
                    ).hasPending(true))
                    {
                        throw new SipException(
                            "dialog has unacknowledged reliable responses" +
                                " containing SDP, may not send 2xx yet");
                    }

                    // Same sequence as for the first INVITE: record the CSeq, start 2xx
                    // retransmission, enter the await-ACK state.
                    dialogState.updateResponseCSeq(response);
                    delegate.getActivityTestScheduler().startRetransmit(dialogState.getDialogKey(), response);
                    dialogState.setState(confirmedAwaitAckState);
                }
                else if (responseClass == ResponseClass.failure)
                {
                    // A rejected re-INVITE returns the dialog to confirmed; provisional responses
                    // keep this state.
                    dialogState.setState(confirmedState);
                }
            }

            // Runs for every response, after any state change, so SUBSCRIBE and REFER responses
            // still update subscription state.
            super.sendUnexpectedResponse(delegate, dialogState, serverTx, response, responseClass);
        }

        /**
         * Reliable responses cause no state change.
         */
        @Override
        protected void sendUnexpectedReliableResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final Response response,
            final ResponseClass responseClass)
            throws SipException
        {
            // no state change
        }

        /**
         * If the dialog is recovered while answering the re-INVITE, the state
         * machine changes to {@link TerminatedState} and ends the activity
         * immediately.
         */
        @Override
        protected void onDialogFailover(final DialogActivityHandler delegate,
                              final AbstractDialogState dialogState)
        {
            // The re-INVITE can no longer be answered after failover.
            if (dialogState.isTraceEnabled()) dialogState.trace(
                "dialog failed over, cannot answer re-INVITE, end dialog" );

            // Terminated before the activity is ended, as in the UAC re-INVITE case.
            dialogState.setState(terminatedState);
            delegate.endActivity((ActivityHandle) dialogState.getDialogKey());
        }

        @Override
        public int getStateId() {return confirmedUasReinviteId;}

        @Override
        public String toString() {return "CONFIRMED(UAS_REINVITE)";}
    }

    private static class TerminatingState
        extends TerminatedState
    {
        @Override
        void onEnter(final DialogActivityHandler delegate,
                     final AbstractDialogState dialogState)
        {
            // This override does not call TerminatedState.onEnter, so reliable responses are
            // flushed only later, when terminated is entered.
            dialogState.touch();
        }

        @Override
        protected void handleUnexpectedRequest(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ServerTransaction tx,
            final Request request)
        {
            // A BYE from the peer while ending is answered with 200 at once and not delivered to
            // the application.
            if (Request.BYE.equals(request.getMethod()))
            {
                dialogState.trace(
                    "received BYE while terminating, send 200 immediately");
                delegate.sendErrorResponse(Response.OK, tx);
            }
            else
            {
                // Any other request gets TerminatedState's answer: 481, or nothing for ACK.
                super.handleUnexpectedRequest(delegate, dialogState, tx, request);
            }
        }

        @Override
        protected void sendUnexpectedRequest(final DialogActivityHandler delegate,
                                   final AbstractDialogState dialogState,
                                   final ClientTransactionActivity clientTx)
            throws SipException
        {
            // BYE stays allowed so that both sides sending BYE at once does not fail the local
            // one.
            if (Request.BYE.equals(clientTx.getRequest().getMethod()))
            {
                dialogState.trace(
                    "allowing sending of BYE while terminating, to avoid race with incoming BYE");
                delegate.sendInDialogRequest(dialogState, clientTx);
            }
            else
            {
                // Every other request is refused by the default hook.
                super.sendUnexpectedRequest(delegate, dialogState, clientTx);
            }
        }

        /**
         * Signals response receipt on the current activity. If the response
         * is final and responds to the dialog-terminating request, ends the
         * activity and changes the dialog state to {@link TerminatedState}.
         */
        @Override
        protected void handleUnexpectedResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ClientTransactionActivity clientTx,
            final Response response,
            final ResponseClass responseClass)
        {
            // The response is delivered before the activity ends, so the application always sees
            // the final response.
            delegate.fireInDialogResponseEvent(dialogState.getDialogKey(), clientTx, response);

            // Provisional responses (below 200) only get delivered; a final one on the
            // dialog-terminating transaction ends the dialog.
            if (clientTx.isDialogTerminating() && response.getStatusCode() >= 200)
            {
                dialogState.trace("received final response for dialog-terminating request");
                delegate.endActivity((ActivityHandle) dialogState.getDialogKey());
                dialogState.setState(terminatedState);
            }
        }

        /**
         * Delivers the timeout event to the current activity. If the timeout
         * is for the dialog-terminating request, ends the activity and changes
         * the dialog state to {@link TerminatedState}.
         */
        @Override
        protected void onMidDialogTimeout(final DialogActivityHandler delegate,
                              final AbstractDialogState dialogState,
                              final ClientTransactionActivity clientTx)
        {
            // The timeout is delivered first, then the dialog ends if it was the
            // dialog-terminating request that timed out.
            delegate.fireMidDialogTimeout(dialogState, clientTx);

            if (clientTx.isDialogTerminating())
            {
                dialogState.trace("dialog-terminating request timed out");
                delegate.endActivity((ActivityHandle) dialogState.getDialogKey());
                dialogState.setState(terminatedState);
            }
        }

        /**
         *  Ends the activity for the dialog-terminating request after sending
         *  the final response.
         */
        @Override
        protected void sendUnexpectedResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ServerTransactionActivity serverTx,
            final Response response,
            final ResponseClass responseClass)
            throws SipException
        {
            // The default hook does nothing; the check below decides whether the dialog ends.
            super.sendUnexpectedResponse(delegate, dialogState, serverTx, response, responseClass);
            // Responses without a server transaction, and provisional ones, leave the dialog
            // terminating.
            if (serverTx != null && serverTx.isDialogTerminating() && response.getStatusCode() >= 200)
            {
                dialogState.trace("sending final response for dialog-terminating request");
                delegate.endActivity((ActivityHandle) dialogState.getDialogKey());
                dialogState.setState(terminatedState);
            }
        }

        /**
         * Ending but not yet terminated: isEnding is true while isTerminated stays false.
         */
        @Override
        public boolean isEnding() {return true;}

        /**
         * Overrides TerminatedState so that a terminating dialog is not reported as terminated.
         */
        @Override
        public boolean isTerminated() {return false;}

        /**
         * Reported to JAIN SIP as terminated already while the dialog-terminating transaction
         * completes.
         */
        @Override
        public DialogState getDialogState() {return DialogState.TERMINATED;}

        @Override
        public int getStateId() {return terminatingId;}

        @Override
        public String toString() {return "TERMINATING";}
    }

    private static class TerminatedState
        extends SipDialogState
    {
        /**
         * Inherited by DeletedState; TerminatingState declares the same value itself.
         */
        @Override
        public DialogState getDialogState() {return DialogState.TERMINATED;}

        @Override
        public int getStateId() {return terminatedId;}

        /**
         * Flushes the stored reliable responses.
         */
        @Override
        void onEnter(final DialogActivityHandler delegate,
                     final AbstractDialogState dialogState)
        {
            // Entering terminated from any state discards reliable responses, including after
            // TerminatingState, whose onEnter skipped this.
            dialogState.flushReliableResponses();
        }

        @Override
        protected void handleUnexpectedRequest(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ServerTransaction tx,
            final Request request)
        {
            // ACK gets no response; every other request gets 481 because the dialog no longer
            // exists.
            if (Request.ACK.equals(request.getMethod()))
            {
                return;
            }
            delegate.sendErrorResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, tx);
        }

        /**
         * TerminatingState and DeletedState inherit or repeat this value.
         */
        @Override
        public boolean isEnding() {return true;}

        /**
         * DeletedState inherits true here; TerminatingState overrides it to false.
         */
        @Override
        public boolean isTerminated() {return true;}

        @Override
        public String toString() {return "TERMINATED";}
    }

    private static class DeletedState
        extends TerminatedState
    {
        /**
         * Quiet ignore.
         */
        @Override
        protected void handleUnexpectedResponse(
            final DialogActivityHandler delegate,
            final AbstractDialogState dialogState,
            final ClientTransactionActivity clientTx,
            final Response response,
            final ResponseClass responseClass)
        {
            // Unlike TerminatedState, which still delivers responses through the default hook,
            // responses here are only traced and never reach the application.
            if (dialogState.isTraceEnabled())
                dialogState.trace("incoming responses not expected in " +
                        dialogState.getState() + " state, ignore");
        }

        @Override
        public DialogState getDialogState() {return DialogState.TERMINATED;}

        /**
         * Requests still get TerminatedState's 481 handling, since only the response hook is
         * overridden.
         */
        @Override
        public int getStateId() {return deletedId;}

        @Override
        public String toString() {return "DELETED";}
    }
}
