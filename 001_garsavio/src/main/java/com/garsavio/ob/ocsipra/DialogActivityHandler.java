/*
 * Adds dialog handling to the SIP resource adaptor. Inbound requests, responses and timeouts are
 * matched to a registered dialog through the DialogManager registry and passed to that dialog's
 * current state object; anything that matches no dialog falls back to the base class's plain
 * transaction events. The dialog states call back into the package-private methods here to
 * register early and confirmed dialogs, fire in-dialog events, track subscriptions, and build,
 * forward and send messages carrying the dialog's Call-ID, tags, CSeq, Contact and route set. Work
 * on dialog state is bracketed by onDialogStart and onDialogStop, with the stop in a finally
 * block. Two concurrent maps, INVITE transactions by dialog handle and remembered requests by
 * response key, are emptied by timer tasks 32 seconds later; setDialogRegistry must be called
 * before traffic arrives.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.header.OCHeaderFactory;
import com.garsavio.javax.sip.header.RAckHeader;
import com.garsavio.slee.resources.sip.ra.CouldNotStartActivityException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.Timeout;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionState;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RequireHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.SupportedHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.FireEventException;
import javax.slee.resource.FireableEventType;

import net.java.slee.resource.sip.CancelRequestEvent;
import net.java.slee.resource.sip.DialogActivity;

/**
 * Resource adaptor that owns dialog activities. It routes SIP traffic into per-dialog state
 * machines, and those state machines drive message creation and event firing back through this
 * class.
 */
class DialogActivityHandler extends AbstractSipResourceAdaptor {

    /**
     * Builds the set of dialog-creating methods from INVITE, SUBSCRIBE and REFER plus any
     * configured extension methods; createDialogFor rejects transactions whose method is not in
     * that set. The registry is not set here and is supplied later through setDialogRegistry.
     */
    DialogActivityHandler(DialogResourceAdaptor config) throws SipException {
        super(config);

        // methods that create dialogs
        dialogCreatingMethods.add("INVITE");
        dialogCreatingMethods.add("SUBSCRIBE");
        dialogCreatingMethods.add("REFER");
        dialogCreatingMethods.addAll(config.getExtensionMethods());

        // The scheduler is created in every case, but the flag read next decides whether
        // queryLiveness sends OPTIONS activity tests.
        activityTestScheduler = new ActivityTestScheduler(this, config.getResourceAdaptorContext().getTimer());
        activityTestsEnabled = config.getEnableDialogActivityTests();
    }

    /**
     * Must be called before any request, response or API call reaches this handler, because almost
     * every routing path dereferences the registry without a null check.
     */
    public void setDialogRegistry(DialogManager dialogRegistry) {
        this.dialogRegistry = dialogRegistry;
    }

    DialogManager getDialogRegistry() {
        return dialogRegistry;
    }

    //------------------------------------------------------------------------
    // Lifecycle

    @Override
    void stop() {
        // The activity test scheduler is stopped before the base class stops, so no test fires
        // against a provider that is shutting down.
        activityTestScheduler.stop();
        super.stop();
    }

    //------------------------------------------------------------------------
    // Inbound SIP events

    @Override
    public void processRequest(RequestEvent event) {
        // Order matters here. CANCEL is matched to an INVITE transaction rather than to a dialog,
        // so it is handled first. An OPTIONS addressed to the adaptor itself is answered next.
        // Only then is a dialog key built and the request routed to a dialog. Anything left over
        // becomes a plain request event.
        Request request = event.getRequest();
        ServerTransaction serverTransaction = event.getServerTransaction();
        String method = request.getMethod();

        // handle CANCEL requests, route to cancelled INVITE transaction if possible
        if ("CANCEL".equals(method)) {
            // processCancel always consumes the request, even when no INVITE matches, so nothing
            // after this point sees a CANCEL.
            processCancel(event.getServerTransaction(), request);
            return;
        }

        // answer OPTIONS addressed to the RA itself
        if ("OPTIONS".equals(method) && handleOptionsToRA(serverTransaction, request)) {
            return;
        }

        // construct the DialogID key
        final HalfDialogKey key = HalfDialogKey.fromRequest(request, true);

        // try to fast forward, route request to dialog
        if (key.isInDialog()) {

            // find any matching dialog
            final DialogActivityHandle handle = dialogRegistry.getDialogHandle(key);
            // Both lookups must succeed: a handle registered for the key whose dialog object has
            // since been removed falls through to the plain request path below.
            final AbstractDialogState dialog = handle != null ? dialogRegistry.getDialogByHandle(handle) : null;

            // process inside registered dialog
            if (dialog != null) {
                if (tracer.isFinestEnabled()) tracer.finest("incoming " + request.getMethod() + " request, " + key
                        + ", matched dialog " + dialog + ":\n" + request);
                // The dialog's current state object decides how the request is handled, for
                // example firing an in-dialog event or answering it directly; onDialogStop runs
                // even if that handling throws.
                dialog.onDialogStart();
                try {
                    dialog.getState().receiveRequest(this, dialog, serverTransaction, request);
                } finally {
                    dialog.onDialogStop();
                }
                return;
            }
        }

        // request did not match any dialog, fire event
        if (tracer.isFinestEnabled()) tracer.finest("incoming " + request.getMethod() + " request, " + key
                + ", no dialog match:\n" + request);
        // Reached for requests outside any dialog (such as a new INVITE) and for in-dialog
        // requests whose dialog is no longer registered.
        fireRequestEvent(serverTransaction, request);
    }

    /**
     * Three kinds of response take separate paths: those without a transaction go to stray
     * handling; those whose transaction carries a ResponseListener go to that listener; the rest
     * belong to a ClientTransactionActivity. For the last kind, a dialog-initiating transaction is
     * checked for forking by the To tag, and the response is then passed to the chosen dialog's
     * state machine or fired as a plain response event.
     */
    @Override
    public void processResponse(ResponseEvent event) {
        final Response response = event.getResponse();
        final int statusCode = response.getStatusCode();
        final ClientTransaction clientTransaction = event.getClientTransaction();
        final boolean finestEnabled = tracer.isFinestEnabled();

        if (finestEnabled) tracer.finest("incoming " + response.getStatusCode() + " response:\n" + response);

        // Responses with no client transaction, such as retransmitted 2xx responses to an INVITE,
        // are handled by fireStrayResponse, which can still match them to a dialog or tear down a
        // late one.
        if (clientTransaction == null) {
            // no transaction, attempt to find a matching dialog, route to dialog or handle as a stray response
            fireStrayResponse(response);
            return;
        }

        final Object applicationData = clientTransaction.getApplicationData();
        // Requests the adaptor sends itself without a listener leave the application data empty,
        // so their responses are dropped here and never reach the SLEE.
        if (applicationData == null) {
            // transaction is being handled by RA, do not consider
            tracer.finest("response to RA-generated request, ignore");
            return;
        }

        // response to a request sent with a response listener
        if (applicationData instanceof ResponseListener) {
            ((ResponseListener)applicationData).onResponse(event);
            return;
        }

        // otherwise this is some response to a SLEE request
        final ClientTransactionActivity activity = (ClientTransactionActivity) applicationData;
        // Fork bookkeeping on the activity (tag-to-handle map, early dialog list) is read and
        // changed under the activity's monitor, so two responses for the same transaction cannot
        // both create a fork for one tag.
        synchronized (activity) {
            // A 1xx that arrives after the transaction has finished is dropped, so a late 180
            // cannot create or revive an early dialog.
            if (statusCode < 200 && isTransactionDone((Transaction)clientTransaction)) {
                // transaction already done, ignore late provisional responses
                return;
            }

            // the dialog the response is routed to
            DialogActivityHandle dialogActivityHandle;

            // if dialog was initiated by this transaction check for dialog forking
            if (activity.isDialogInitiating()) {
                // check to see if the response indicates a forked dialog
                final ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
                final String tag = toHeader.getTag();
                // Only responses from 101 to 299 that carry a To tag can identify a dialog. A 100
                // Trying is excluded, and usually has no tag; it falls to the last else branch and
                // is routed to the original dialog handle.
                if (tag != null && statusCode >= 101 && statusCode < 300) {
                    // this is a provisional response or 2xx response with a remote-tag
                    dialogActivityHandle = activity.getDialogActivityHandle(tag);
                    if (dialogActivityHandle == null) {
                        // this is a forked dialog, create fork
                        final DialogActivityHandle originalHandle = activity.getDialogActivityHandle();
                        // If the registry cannot create the fork and returns null, the handle
                        // stays null, the block below is skipped and the response is fired as a
                        // plain response event.
                        dialogActivityHandle = createForkedDialogHandle(originalHandle, activity, response, tag);
                        if (dialogActivityHandle != null) {
                            // Recording the tag first means a later response with the same tag,
                            // for example the 200 after a 183, finds this handle and takes the
                            // known-dialog branch instead of forking again.
                            activity.addDialog(tag, dialogActivityHandle);

                            if (finestEnabled) {
                                tracer.finest("forked dialog: original dialog: " + originalHandle + " tag " + activity.getInitialTag()
                                        + "; new dialog: " + dialogActivityHandle + " tag " + tag);
                            }

                            // if it is a 2xx, kill off the other forked dialogs
                            if (statusCode >= 200 && activity.hasForkedDialogs()) {
                                if (finestEnabled) tracer.finest("received " + statusCode + " response, end early dialogs, keep dialog " + dialogActivityHandle);
                                activity.stopEarlyDialogs(dialogActivityHandle);
                            }

                            // fire a Forked Dialog Event on the original dialog
                            fireForkedDialogResponseEvent(originalHandle, dialogActivityHandle,
                                    new ResponseEvent(context.getSipProvider(), activity, null, response),
                                    statusCode < 200, activity);
                            // A new fork is reported only through the forked-dialog event on the
                            // original dialog; the response is not also fed into the new dialog's
                            // state machine here.
                            return;
                        }
                    } else if (statusCode >= 200 && activity.hasForkedDialogs()) {
                        // known dialog, end the other early dialogs
                        if (finestEnabled) tracer.finest("received " + statusCode + " response, end early dialogs, keep dialog " + dialogActivityHandle);
                        // Example: forks with tags a and b are both early and the 200 carries tag
                        // b; stopEarlyDialogs keeps b's dialog and ends the rest.
                        activity.stopEarlyDialogs(dialogActivityHandle);
                    }
                } else if (statusCode >= 300 && activity.hasForkedDialogs()) {
                    // failure or redirect response, end all parallel forked dialogs
                    dialogActivityHandle = activity.getDialogActivityHandle();
                    if (finestEnabled) tracer.finest("received " + statusCode + " response, end early dialogs" + (dialogActivityHandle != null ? ", keep dialog " + dialogActivityHandle : ""));
                    // On a 3xx to 6xx the original handle, which may be null, is the one kept, and
                    // every other forked early dialog is ended.
                    activity.stopEarlyDialogs(dialogActivityHandle);
                } else {
                    // no dialog forking, at most one dialog
                    dialogActivityHandle = activity.getDialogActivityHandle();
                }
            } else {
                // most common case, no dialog forking
                dialogActivityHandle = activity.getDialogActivityHandle();
            }

            // try to fast forward, route response to dialog
            if (dialogActivityHandle != null) {

                // find any matching dialog
                final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(dialogActivityHandle);

                // process inside registered dialog
                if (dialog != null) {
                    // The activity is passed so the state machine can tie the response to its
                    // transaction; the null activity in fireStrayResponse marks the
                    // transactionless case.
                    dialog.onDialogStart();
                    try {
                        dialog.getState().receiveResponse(this, dialog, activity, response);
                    }
                    finally {
                        dialog.onDialogStop();
                    }
                    return;
                }
            }
        }

        // no matching dialog, fire response event as fall-back
        fireResponseEvent(response, activity);
    }

    /**
     * Timeouts on transactions that carry a ResponseListener, such as activity-test OPTIONS, go to
     * the listener; all others, including transactions with no client side, use the base class's
     * timeout handling.
     */
    @Override
    public void processTimeout(TimeoutEvent event) {
        final ClientTransaction clientTransaction = event.getClientTransaction();
        if (clientTransaction != null && clientTransaction.getApplicationData() instanceof ResponseListener) {
            ((ResponseListener)clientTransaction.getApplicationData()).onTimeout(event);
        }
        else {
            super.processTimeout(event);
        }
    }

    /**
     * Fires a dialog request event on the dialog's activity handle. A new
     * ServerTransactionActivity is created for each in-dialog request and linked to the dialog
     * handle, and finalRequest marks it as ending the dialog. If the SLEE rejects the event, the
     * request is answered with 503 and a stored INVITE is forgotten; ACKs are never answered.
     */
    void fireInDialogRequestEvent(DialogActivityHandle handle, ServerTransaction serverTransaction,
                                          Request request, boolean finalRequest) {

        final String method = request.getMethod();
        final FireableEventType eventType = getMethodEventType(method);

        // was this request filtered?
        if (isEventFiltered(eventType.getEventType())) {
            // A filtered ACK is simply dropped, while any other filtered method gets 501, so the
            // peer's transaction does not wait for a response that will never come.
            if (tracer.isFinestEnabled()) tracer.finest(method + " events are filtered, dropping request");
            if (method.equals("ACK")) {
                // ACKs do not have responses
                return;
            }
            // send 501, as we must send some kind of response
            sendErrorResponse(501, serverTransaction);
            return;
        }

        // create the activity
        final ServerTransactionActivity activity = new ServerTransactionActivity(this, null, (Transaction) serverTransaction);
        // Linking the handle lets a later CANCEL, matched through findInvite, see that this INVITE
        // belongs to a dialog and target the right activity.
        activity.setDialogActivityHandle(handle);
        if (finalRequest) {
            // no future in-dialog requests
            activity.setDialogTerminating();
        }

        // remember INVITE transactions for this dialog
        if ("INVITE".equals(method)) {
            // The stored activity is what createReliableResponse, sendReliableResponse and the
            // PRACK rewrite in createForwardedRequest later fetch with getTransaction for this
            // dialog.
            putTransaction(handle, activity);
        }

        // fire the event
        final InDialogRequestEvent event = new InDialogRequestEvent(this, activity, handle, request);
        try {
            // The request event is fired on the dialog handle, not on the new transaction
            // activity.
            fireEvent(handle, eventType, event, null, 96);

        } catch (FireEventException e) {
            if (tracer.isFinestEnabled()) tracer.finest("SLEE rejected in-dialog " + method + " request event", e);
            // Removing the INVITE key keeps a later CANCEL from matching a transaction the SLEE
            // never saw.
            if (method.equals("INVITE")) {
                // forget the INVITE
                removeInvite(activity.getInviteKey());
            }
            if (!method.equals("ACK")) {
                send503ServiceUnavailable(serverTransaction);
            }
        }
    }

    /**
     * For a transaction that is not a SLEE activity, such as one started through
     * startClientTransaction, the response is fired on the dialog handle as a DialogResponseEvent.
     * SLEE transaction activities and a null activity take the base class's plain response path
     * instead.
     */
    void fireInDialogResponseEvent(DialogActivityHandle handle, final ClientTransactionActivity activity,
                                           Response response) {
       // The activity is ended on any final response before the filter check, so a filtered 200
       // still completes the transaction activity.
       if (activity != null && !activity.isSleeActivity()) {
           // complete activity
           if (response.getStatusCode() >= 200) {
               activity.endActivity();
           }

           final int statusCode = response.getStatusCode();
           final FireableEventType eventType = context.getEventFacade().responseType(statusCode);

           // was this response filtered?
           if (isEventFiltered(eventType.getEventType())) {
               if (tracer.isFinestEnabled()) tracer.finest("fireInDialogResponseEvent: " + response.getStatusCode() + " responses are filtered, dropping response");
               return;
           }

           // fire response event
           final DialogResponseEvent event = new DialogResponseEvent(this, activity, handle, response);
           try {
               fireEvent(handle, eventType, event, null, 0);

           } catch (FireEventException e) {
               if (tracer.isFinestEnabled()) tracer.finest("SLEE rejected in-dialog " + response.getStatusCode() + " response event", e);
           }
           return;
       }

       // Also reached when activity is null, for example when the dialog state machine passes no
       // transaction for a stray response.
       super.fireResponseEvent(response, activity);
    }

    /**
     * Fires a forked-dialog event on the original dialog that carries the new fork's handle and
     * the response. For a final response (early false), the transaction activity is ended in the
     * finally block even if the SLEE rejects the event.
     */
    private void fireForkedDialogResponseEvent(DialogActivityHandle originalHandle,
                                               DialogActivityHandle forkedHandle,
                                               final ResponseEvent responseEvent, boolean early,
                                               ClientTransactionActivity activity) {

        final FireableEventType eventType = getForkedDialogEventType();
        final ForkedDialogResponseEvent forkedDialogEvent =
                new ForkedDialogResponseEvent(this, forkedHandle, responseEvent);
        try {
            fireEvent(originalHandle, eventType, forkedDialogEvent, null, 96);

        } catch (FireEventException e) {
            tracer.finest("SLEE rejected forked dialog event", e);
        }
        finally {
            // An early fork keeps the client transaction open so later responses, such as the 200
            // on that fork, can still arrive through it.
            if ( ! early) {
                activity.endActivity();
            }
        }
    }

    /**
     * Tries to match a response that has no client transaction to a dialog. A 2xx with no matching
     * registered dialog is checked against dialogs that are expiring; such a late dialog is torn
     * down with an ACK and a BYE. Anything else unmatched goes to the base class.
     */
    @Override
    protected void fireStrayResponse(Response response) {
        // test for DialogID match
        final ClonedHeader dialogIdKey = HalfDialogKey.fromResponse(response, false);
        final DialogActivityHandle handle = dialogRegistry.getDialogHandle(dialogIdKey);
        final int statusCode = response.getStatusCode();

        // Only 2xx responses get the expiring-dialog check; a stray 1xx or 3xx to 6xx with no
        // registered dialog goes straight to the base class.
        if (handle == null && statusCode >= 200 && statusCode < 300) {
            /*
             *  we could not find a dialog that is confirmed and registered. There's a chance the dialog has already
             *  been confirmed, but is still referenced as an expiring dialog.
             */
            String callId = ((CallIdHeader)response.getHeader(CallIdHeader.NAME)).getCallId();
            String localtag = ((FromHeader)response.getHeader(FromHeader.NAME)).getTag();
            String remotetag = ((ToHeader)response.getHeader(ToHeader.NAME)).getTag();
            // The key uses the Call-ID and the From tag, which is this side's tag for a response
            // to our own request; the remote To tag is read but not used in the lookup.
            DialogId lateDialogKey = HalfDialogKey.create(callId, localtag, /* we're receiving */ false);
            AbstractDialogState expiringDialog = dialogRegistry.getExpiringDialog(lateDialogKey);
            if (expiringDialog != null) {
                /* tear down the late dialog -- this dialog was confirmed already,
                 * send an ACK and a BYE to properly shut it down.
                 */
                tracer.finest("received late 2xx response, but dialog already confirmed, tear down late dialog");
                teardownLateDialog(expiringDialog, response);
                return;
            } else {
                tracer.finest("received late 2xx response, did not match any dialogs, process stray response");
            }
        }

        // route dialog state handling
        final AbstractDialogState dialog = handle != null ? dialogRegistry.getDialogByHandle(handle) : null;
        // Both a missing handle and a handle whose dialog was removed end up in the base class's
        // stray handling.
        if (dialog == null) {
            super.fireStrayResponse(response);
            return;
        }

        // process dialog state machine
        dialog.onDialogStart();
        try {
            // A null activity tells the state machine there is no transaction, as with a
            // retransmitted 2xx to an INVITE.
            dialog.getState().receiveResponse(this, dialog, null, response);
        }
        finally {
            dialog.onDialogStop();
        }
    }

    /**
     * Three cases. A dialog-initiating transaction ends its forks and sends the setup timeout to
     * its dialog. A mid-dialog transaction that is not a SLEE activity sends a request timeout to
     * its dialog. A SLEE transaction, or any case whose dialog cannot be found, gets the base
     * class's timeout event.
     */
    @Override
    protected void fireTransactionTimeout(ClientTransactionActivity activity) {

        if (activity.isDialogInitiating()) {
            // this was the initial transaction with the dialog

            // stop early dialogs
            final DialogActivityHandle dialogHandle = activity.getDialogActivityHandle();
            // Forks are ended before the dialog is looked up, so a timeout cleans up parallel
            // early dialogs even when the original dialog is gone.
            if (activity.hasForkedDialogs()) {
                if (tracer.isFinestEnabled()) tracer.finest("client transaction " + activity
                        + " timed out, end early dialogs" + (dialogHandle != null ? ", keep dialog " + dialogHandle : ""));
                activity.stopEarlyDialogs(dialogHandle);
            }

            if (dialogHandle != null) {

                final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(dialogHandle);
                if (dialog != null) {
                    dialog.onDialogStart();
                    try {
                        dialog.getState().onDialogSetupTimeout(this, dialog, activity);
                    }
                    finally {
                        dialog.onDialogStop();
                    }
                    return;
                }
            }
        }

        // mid-dialog transaction that is not a SLEE activity
        else if (!activity.isSleeActivity()) {
            // A mid-dialog transaction with no dialog handle produces no timeout event at all; it
            // returns here and never reaches the base class.
            final DialogActivityHandle dialogHandle = activity.getDialogActivityHandle();
            if (dialogHandle == null) {
                return;
            }
            final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(dialogHandle);
            if (dialog != null) {
                dialog.onDialogStart();
                try {
                    dialog.getState().onMidDialogRequestTimeout(this, dialog, activity);
                }
                finally {
                    dialog.onDialogStop();
                }
                return;
            }
        }

        // Reached for SLEE transaction activities, and for dialog-initiating or mid-dialog
        // transactions whose dialog is no longer registered.
        super.fireTransactionTimeout(activity);
    }

    //------------------------------------------------------------------------

    /**
     * Handle CANCEL requests.
     *
     *  > CANCEL does not match any INVITE transaction -> fire a plain request event
     *  > CANCEL matches an INVITE inside a dialog -> fire a CANCEL event on the dialog (re-INVITE)
     *    or on the INVITE transaction
     *  > CANCEL matches an INVITE without a dialog -> fire a CANCEL event on the INVITE transaction
     *
     * @param serverTransaction RA CANCEL transaction
     * @param request The CANCEL that started the transaction
     */
    protected void processCancel(ServerTransaction serverTransaction, final Request request) {
        // Finds the INVITE activity with findInvite, then picks where the CANCEL event is fired. A
        // re-INVITE, meaning an INVITE activity inside a dialog that is not a SLEE activity, gets
        // the event on the dialog handle. A SLEE INVITE transaction gets it on its own activity
        // handle. Only the dialog cases use SipCancelEvent, which also carries the dialog handle.
        final boolean finerEnabled = tracer.isFinerEnabled();

        if (finerEnabled) tracer.finest("incoming CANCEL request:\n" + request);

        // try to find the matching INVITE transaction
        final ServerTransactionActivity activity = findInvite(request);

        // no matching INVITE
        if (activity == null){
            // Also reached when the INVITE has already been answered and forgotten, so
            // applications see a plain CANCEL request event and must respond themselves.
            if (finerEnabled) tracer.finer("CANCEL did not match any INVITE transaction");
            // CANCEL did not match any INVITE, fire a "plain" Request event
            fireRequestEvent(serverTransaction, request);
            return;
        }

        final DialogActivityHandle dialogActivityHandle = activity.getDialogActivityHandle();
        ActivityHandle ah;
        CancelRequestEvent event;

        if (dialogActivityHandle != null) {
            // in the context of a dialog, may be re-INVITE request
            final boolean reInvite = ! activity.isSleeActivity();

            if (finerEnabled) tracer.finer("CANCEL matched " + (reInvite ? "re-INVITE" : "INVITE")
                    + " transaction " + activity.getActivityHandle() + " on dialog " + activity.getDialogActivityHandle());

            // A re-INVITE created by fireInDialogRequestEvent has no SLEE activity of its own, so
            // its CANCEL has to go on the dialog activity for a handler to receive it.
            ah = reInvite ? dialogActivityHandle : activity.getActivityHandle();
            event = new SipCancelEvent(this, serverTransaction, activity, dialogActivityHandle, request);
        }
        else {
            if (finerEnabled) tracer.finer("CANCEL matched INVITE transaction " + activity.getActivityHandle() + ", no dialog");
            ah = activity.getActivityHandle();
            event = new CancelRequestEvent(context.getSipProvider(), serverTransaction, activity, null, request);
        }

        final FireableEventType eventType = context.getEventFacade().requestType("CANCEL");
        try {
            // Flag value 96 is the same one used for the other inbound request and forked events
            // in this class.
            fireEvent(ah, eventType, event, null, 96);

        } catch (FireEventException e) {
            tracer.finest("SLEE rejected CANCEL request event", e);
            // A rejected CANCEL is answered 500 on the CANCEL transaction; the INVITE transaction
            // itself is left alone.
            sendErrorResponse(500, serverTransaction);
        }
    }

    //------------------------------------------------------------------------
    // dialog state interface

    void dialogCreatedEarly(AbstractDialogState dialog, Response response, final ClientTransactionActivity activity) {

        // Registers the early dialog with the registry before firing the provisional response, so
        // handlers that receive the event can already find the dialog by its key.
        if (dialog.isTraceEnabled()) dialog.trace("created EARLY dialog: " + dialog);

        dialogRegistry.onEarlyDialogCreated(dialog, response);
        fireInDialogResponseEvent(dialog.getDialogKey(), activity, response);
    }

    void confirmDialog(final AbstractDialogState dialog, final Response response,
                               final ClientTransactionActivity activity) {

        // Confirmation is deferred for one case only: a DialogImpl that is terminating and whose
        // activity is not open. There a task scheduled on the dialog registers the confirmation
        // and fires the response later. In every other case, including the empty branch for an
        // open activity, execution falls through the finally block to the inline registration
        // below.
        if (dialog instanceof DialogImpl) {
            if (dialog.isTerminating()) {
                dialog.onDialogStart();
                try {
                    // The finally block runs on the early return as well, so the dialog is stopped
                    // before the deferred task can run.
                    if (dialog.isOpen()) {
                        // activity already started
                    } else {
                        if (dialog.isTraceEnabled()) dialog.trace("activity not started, deferring creation of CONFIRMED dialog");
                        // The task captures the response and activity by final reference and
                        // repeats the inline steps below: register confirmation, then fire the
                        // response on the dialog key.
                        dialog.scheduleTask(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.isTraceEnabled()) dialog.trace("created CONFIRMED dialog: " + dialog);
                                dialogRegistry.onDialogConfirmed(dialog, response);
                                fireInDialogResponseEvent(dialog.getDialogKey(), activity, response);
                            }
                        });
                        return;
                    }
                }
                finally {
                    dialog.onDialogStop();
                }
            }
        }

        // Registration comes before firing, so a handler reacting to the 2xx finds the dialog
        // confirmed in the registry.
        if (dialog.isTraceEnabled()) dialog.trace("created CONFIRMED dialog: " + dialog);
        dialogRegistry.onDialogConfirmed(dialog, response);
        fireInDialogResponseEvent(dialog.getDialogKey(), activity, response);
    }

    void handleDialogSetupFailed(AbstractDialogState dialog, Response response,
                                 ClientTransactionActivity activity) {

        // Used when the dialog-setup request gets a final failure. A pending SUBSCRIBE or REFER
        // entry is dropped, the response is fired on the dialog, and the dialog activity is ended.
        // Firing comes before ending so the failure event reaches a still-live activity.
        dialog.trace("dialog setup failed");

        // fail any pending subscription
        if (isSubscribeOrRefer(((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod())) {
            // The method is taken from the response's CSeq, so a failed INVITE skips this and only
            // the SUBSCRIBE and REFER cases clear their CSeq entry.
            failPendingSubscription(dialog, response);
        }

        // remember the handle to end the activity after the event is fired
        final DialogActivityHandle handle = dialog.getDialogKey();

        // fire the response event
        fireInDialogResponseEvent(dialog.getDialogKey(), activity, response);

        // end the activity
        endActivity(handle);
    }

    void handleDialogSetupTimeout(AbstractDialogState dialog, ClientTransactionActivity activity) {

        // A SLEE transaction activity gets its own transaction timeout event. Otherwise the
        // transaction activity is ended and the timeout is fired on the dialog handle. Either way
        // the finally block ends the dialog activity, even when firing is rejected.
        dialog.trace("dialog setup failed - timeout");

        final DialogActivityHandle handle = dialog.getDialogKey();
        try {
            // The cast to ClientTransaction in the else branch relies on the activity object also
            // being the client transaction, as elsewhere in this class.
            if (activity.isSleeActivity()) {
                // fire a transaction timeout event to the activity
                super.fireTransactionTimeout(activity);
            }
            else {
                // end the activity
                activity.endActivity();
                // fire a transaction timeout event on the dialog
                fireEvent(handle, context.getEventFacade().transactionTimeoutType(),
                        new TimeoutEvent(context.getSipProvider(), (ClientTransaction) activity, Timeout.TRANSACTION), null, 0);
            }

        } catch (FireEventException e) {
            tracer.finest("SLEE rejected dialog setup timeout event", e);
        }
        finally {
            endActivity(handle);
        }
    }

    void recordEarlyDialog(AbstractDialogState dialog, Response response) {
        // Registry-only counterpart of dialogCreatedEarly: registers the early dialog but fires no
        // response event.
        if (dialog.isTraceEnabled()) dialog.trace("created EARLY dialog: " + dialog);
        dialogRegistry.onEarlyDialogCreated(dialog, response);
    }

    void recordConfirmedDialog(AbstractDialogState dialog, Response response) {
        // Registry-only counterpart of confirmDialog: it never defers and fires no response event.
        if (dialog.isTraceEnabled()) dialog.trace("created CONFIRMED dialog: " + dialog);
        dialogRegistry.onDialogConfirmed(dialog, response);
    }

    void failDialogSetup(final AbstractDialogState dialog, Response response) {
        // Same cleanup as handleDialogSetupFailed but without firing the response event: the
        // pending subscription entry is dropped and the dialog activity ended.
        dialog.trace("dialog setup failed");

        // fail any pending subscription
        if (isSubscribeOrRefer(((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod())) {
            failPendingSubscription(dialog, response);
        }

        // end the activity
        endActivity(dialog.getDialogKey());
    }

    //------------------------------------------------------------------------
    // Forked Dialog handling

    DialogActivityHandle createForkedDialogHandle(DialogActivityHandle originalHandle,
                                                  ClientTransactionActivity activity,
                                                  Response response, String toTag) {
        // Returns null when the registry declines to create the fork, which processResponse treats
        // as a plain response with no dialog.
        final AbstractDialogState forkedDialog = dialogRegistry.createDialogFromHandle(originalHandle, activity, response, toTag);
        return forkedDialog == null ? null : forkedDialog.getDialogKey();
    }

    //------------------------------------------------------------------------
    // pending subscriptions

    void trackSubscriptionRequest(AbstractDialogState dialog, Request request) {

        // locate the pending subscription key (if any)
        SubscriptionKey key = null;

        // Records which subscription an outgoing or incoming SUBSCRIBE or REFER refers to, keyed
        // by its CSeq number, so the response can later confirm or fail it. SUBSCRIBE is keyed by
        // its Event header and needs one to be tracked. REFER is keyed by "refer" plus the CSeq,
        // for example CSeq 5 gives the key ("refer", "5") and the entry 5 maps to that key.
        final long requestCSeq = ((CSeqHeader)request.getHeader(CSeqHeader.NAME)).getSeqNumber();
        if ("SUBSCRIBE".equals(request.getMethod())) {
            // need the event ID
            final EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);
            if (eventHeader != null) {
                key = new SubscriptionKey(eventHeader);
            }
        }
        else if ("REFER".equals(request.getMethod())) {
            // REFER subscriptions are keyed by sequence number
            key = new SubscriptionKey("refer", Long.toString(requestCSeq));
        }

        if (key == null) {
            // do nothing
            return;
        }

        // Both branches only trace; a refresh and a new subscription are recorded the same way by
        // putEntry below.
        if (dialog.containsPending(key)) {
            if (dialog.isTraceEnabled()) dialog.trace("refresh subscription: " + key + ", cseq=" + requestCSeq);
        }
        else {
            if (dialog.isTraceEnabled()) dialog.trace("add pending subscription: " + key + ", cseq=" + requestCSeq);
        }

        // A second request with the same CSeq number replaces the earlier entry, if putEntry keeps
        // one key per number.
        dialog.putEntry(requestCSeq, key);
    }

    void confirmPendingSubscription(AbstractDialogState dialog, Response response) {
        // get the CSeq header
        final long responseCSeq = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber();

        // locate subscription by CSeq
        final SubscriptionKey key = dialog.removeEntry(responseCSeq);
        // confirmPendingSubscription removes the CSeq entry the response answers, so each CSeq is
        // confirmed at most once. Example: a 202 to REFER CSeq 5 removes entry 5, gets ("refer",
        // "5"), adds it to the pending set if absent and calls onRefresh. A response with an
        // unknown CSeq, or for a subscription already in the pending set, changes nothing further.
        if (key == null) {
            // do nothing
            if (dialog.isTraceEnabled()) dialog.trace("no pending subscriptions matched cseq=" + responseCSeq);
            return;
        }

        // do nothing if already confirmed
        if (dialog.containsPending(key)) {
            return;
        }

        if (dialog.isTraceEnabled()) dialog.trace("pending subscription " + key + " confirmed");
        dialog.addPending(key);
        dialog.onRefresh();
    }

    void failPendingSubscription(AbstractDialogState dialog, Response response) {
        // get the CSeq header
        final long responseCSeq = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber();

        // locate subscription by CSeq
        final SubscriptionKey key = dialog.removeEntry(responseCSeq);
        // failPendingSubscription only drops the CSeq entry and traces; a subscription already in
        // the pending set stays there, so a failed refresh does not end an existing subscription.
        if (key == null) {
            // do nothing
            if (dialog.isTraceEnabled()) dialog.trace("no pending subscriptions matched cseq=" + responseCSeq);
            return;
        }

        // do nothing if already confirmed
        if (dialog.containsPending(key)) {
            return;
        }

        if (dialog.isTraceEnabled()) dialog.trace("pending subscription " + key + " failed, status=" + response.getStatusCode());
    }

    boolean subscriptionTerminated(AbstractDialogState dialog, Request request, boolean receiving) {

        // Returns true only when a NOTIFY carries Subscription-State "terminated" (any letter
        // case) and an Event header, and terminateSubscription then decides the dialog should end.
        // A missing header or any other state returns false without touching the dialog.
        final SubscriptionStateHeader subscriptionState = (SubscriptionStateHeader) request.getHeader(SubscriptionStateHeader.NAME);
        if (subscriptionState == null || !subscriptionState.getState().equalsIgnoreCase("Terminated")) {
            // not terminating subscription
            return false;
        }

        if (dialog.isTraceEnabled()) dialog.trace((receiving ? "received" : "sent") + " NOTIFY with Subscription-State: terminated");

        // get the EventHeader
        final EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);
        if (eventHeader == null) {
            return false;
        }

        // The key is rebuilt from the Event header, so it matches the one trackSubscriptionRequest
        // stored for the SUBSCRIBE with the same Event header.
        return terminateSubscription(dialog, new SubscriptionKey(eventHeader));
    }

    boolean terminateSubscription(AbstractDialogState dialog, SubscriptionKey key) {

        // Returns true, meaning the caller should move the dialog to terminating, only if the key
        // was in the pending set, the dialog is not already ending and dialog.getRetryCount() is
        // zero afterwards. The key is removed even when the dialog is already ending.
        if (dialog.isTraceEnabled()) dialog.trace("terminate subscription " + key);

        // remove the pending entry
        if (!dialog.removePending(key)) {
            // not a known subscription, ignore
            if (dialog.isTraceEnabled()) dialog.trace("unknown subscription " + key + ", no change");
            return false;
        }

        // Checked after the removal, so the subscription is still forgotten when the dialog is
        // already on its way down.
        if (dialog.getState().isEnding()) {
            // do nothing (already terminating)
            if (dialog.isTraceEnabled()) dialog.trace("removed subscription " + key + ", dialog already ending, nothing to do");
            return false;
        }

        // if no subscriptions, end the dialog
        final boolean endDialog = dialog.getRetryCount() == 0;

        if (dialog.isTraceEnabled()) dialog.trace("removed subscription " + key + ", "
                + (endDialog ? "ending dialog" : "NOT ending dialog"));

        return endDialog;
    }

    boolean byeEndsDialog(AbstractDialogState dialog, Request request, boolean receiving) {

        // Like terminateSubscription without a key: a BYE ends the dialog only when it is not
        // already ending and dialog.getRetryCount() is zero. Otherwise the BYE is sent or received
        // but the dialog stays up.
        if (dialog.getState().isEnding()) {
            // do nothing (already terminating)
            if (dialog.isTraceEnabled()) dialog.trace((receiving ? "received" : "sent") + " BYE, dialog already ending, nothing to do");
            return false;
        }

        // if no subscriptions, end the dialog
        if (dialog.getRetryCount() == 0) {
            if (dialog.isTraceEnabled()) dialog.trace((receiving ? "received" : "sent") + " BYE, ending dialog");
            return true;
        }

        if (dialog.isTraceEnabled()) dialog.trace((receiving ? "received" : "sent") + " BYE, subscriptions active,"
                + " NOT ending dialog");

        return false;
    }

    //------------------------------------------------------------------------
    // Outgoing message handling


    Request createRequest(AbstractDialogState dialog, String method) throws SipException {
        // Obtains a blank request from the message factory, sets the method, then prepareRequest
        // fills Via, dialog headers, CSeq, Contact and routing. Any failure, including in
        // preparation, is wrapped in a single SipException.
        try {
            final Request request = sipProvider.getMessageFactory().createRequest(null);
            request.setMethod(method);
            return prepareRequest(dialog, request);
        } catch (Exception e) {
            throw new SipException("failed to create request", e);
        }
    }

    Request createForwardedRequest(AbstractDialogState dialog, Request request) throws SipException {
        try {
            // The incoming request is cloned so the original stays intact; Via, CSeq, Record-Route
            // and Contact are then stripped so prepareRequest regenerates them for this leg.
            request = (Request) request.clone();

            // strip headers
            request.removeHeader(ViaHeader.NAME);
            request.removeHeader(CSeqHeader.NAME);
            request.removeHeader(RecordRouteHeader.NAME);
            request.removeHeader(ContactHeader.NAME);

            // deal with ingress dialog routing
            if (SipDialogState.uacInitState == dialog.getState()) {
                // Only a dialog still in its initial UAC state keeps the received Route headers,
                // adjusted below; every later state drops them and setRouting rebuilds the routing
                // from the dialog.
                final URI requestUri = request.getRequestURI();
                final RouteHeader routeHeader = (RouteHeader) request.getHeader(RouteHeader.NAME);
                if (routeHeader != null) {
                    if (requestUri.isSipURI()
                            && !"phone".equalsIgnoreCase(((SipURI)requestUri).getUserParam())
                            && sipProvider.isLocalSipURI((SipURI)requestUri)) {
                        // request URI is ours, move the last Route into the request URI
                        final Iterator iter = request.getHeaders(RouteHeader.NAME);
                        // Walks to the last Route, removes it and makes its URI the request URI.
                        // Example: Route <sip:p1>, <sip:p2> with a local request URI leaves Route
                        // <sip:p1> and request URI sip:p2.
                        while (iter.hasNext()) {
                            final RouteHeader header = (RouteHeader) iter.next();
                            if (!iter.hasNext()) {
                                iter.remove();
                                request.setRequestURI(header.getAddress().getURI());
                            }
                        }
                    }
                    else if (sipProvider.isLocalSipURI((SipURI)routeHeader.getAddress().getURI())) {
                        // When the request URI is not local (or has user=phone), a top Route that
                        // points at this adaptor is removed so the request does not loop back
                        // here.
                        request.removeFirst(RouteHeader.NAME);
                    }
                }
            }
            else {
                request.removeHeader(RouteHeader.NAME);
            }

            // patch RAckHeader
            if ("PRACK".equals(request.getMethod())) {
                // set the RAckHeader correctly
                final RAckHeader rAckHeader = (RAckHeader) request.getHeader("RAck");
                if (rAckHeader == null) {
                    throw new SipException("PRACK missing mandatory RAck header");
                }

                // The RAck is rewritten to the CSeq of this side's stored INVITE client
                // transaction and the RSeq its tracker holds. If no client transaction is stored,
                // the RAck is forwarded unchanged.
                final Transaction transaction = getTransaction(dialog.getDialogKey());
                if (transaction != null && transaction instanceof ClientTransaction) {
                    final long ourCSeq = ((CSeqHeader)transaction.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
                    rAckHeader.setCSeq(ourCSeq);
                    rAckHeader.setRSeq(dialog.getRel100Tracker(ourCSeq).getRSeq());
                    if (dialog.isTraceEnabled()) dialog.trace("updated RAck header in forwarded PRACK: " + rAckHeader);
                }
            }

            // SipExceptions from the PRACK check are rethrown as they are by the first catch; only
            // other exceptions are wrapped.
            return prepareRequest(dialog, request);

        } catch (SipException e) {
            throw e;

        } catch (Exception e) {
            throw new SipException("failed to create request", e);
        }
    }

    Response createForwardedResponse(AbstractDialogState dialog, ServerTransaction serverTransaction,
                                            Response response) throws SipException {

        // Builds a response for the server transaction from a response received on another leg.
        // Via, Call-ID, From, CSeq and Record-Route come from this transaction's request, while
        // the status line and the rest of the message come from the forwarded response. The To
        // header comes from the request with a tag added when it has none.
        try {
            final Response original = response;
            response = (Response) response.clone();
            final Request request = serverTransaction.getRequest();

            // need to copy Via from the request
            response.removeHeader(ViaHeader.NAME);
            // Vias are copied in request order, so the response follows the request's path back
            // hop by hop.
            final Iterator iter = request.getHeaders(ViaHeader.NAME);
            while (iter.hasNext()) {
                response.addLast((ViaHeader) ((ViaHeader)iter.next()).clone());
            }

            // copy From, To, Call-ID and CSeq from the request
            response.setHeader((CallIdHeader)request.getHeader(CallIdHeader.NAME).clone());
            response.setHeader((FromHeader)request.getHeader(FromHeader.NAME).clone());

            // The tag is taken from the dialog's local tag first, then from the forwarded
            // response's To tag; if both are null the To header stays untagged.
            ToHeader to = (ToHeader) request.getHeader(ToHeader.NAME).clone();
            if (to.getTag() == null) {
                String tag = dialog.getLocalTag();        // try dialog local tag
                if (tag == null) {
                    // try forwarded response tag
                    tag = ((ToHeader)original.getHeader(ToHeader.NAME)).getTag();
                }
                if (tag != null) {
                    to.setTag(tag);            // update To/tag
                }
            }
            response.setHeader(to);
            response.setHeader((CSeqHeader) request.getHeader(CSeqHeader.NAME).clone());

            // need to copy Record-Route from the request
            response.removeHeader(RecordRouteHeader.NAME);
            // The null check on the iterator only skips the copy; an empty iterator likewise
            // leaves the response without Record-Route.
            final Iterator iter2 = request.getHeaders(RecordRouteHeader.NAME);
            if (iter2 != null) {
                while (iter2.hasNext()) {
                    response.addLast((RecordRouteHeader) ((RecordRouteHeader)iter2.next()).clone());
                }
            }

            // need to rewrite Contact in the response
            if (original.getStatusCode() < 300 && !((SipMessage)original).isReplaced(ContactHeader.NAME)) {
                // For 1xx and 2xx the other leg's Contact is removed unless the SipMessage marks
                // it replaced. The send paths (sendReliableResponseOn, sendServerResponse) then
                // add a local Contact where responseRequiresContact asks for one.
                response.removeHeader(ContactHeader.NAME);
            }

            return response;
        } catch (Exception e) {
            throw new SipException("failed to create response", e);
        }
    }

    Request createAckRequest(AbstractDialogState dialog) throws SipException {

        try {
            final Request request = sipProvider.getMessageFactory().createRequest(null);
            request.setMethod("ACK");
            return prepareRequest(dialog, request);
        } catch (Exception e) {
            throw new SipException("failed to create request", e);
        }
    }

    Response createReliableResponse(AbstractDialogState dialog, int status) throws SipException {

        // A reliable provisional can only be built on the INVITE server transaction stored for
        // this dialog with putTransaction; a missing entry or a client transaction is rejected.
        final Transaction tx = getTransaction(dialog.getDialogKey());
        if (tx == null || !(tx instanceof ServerTransaction)) {
            throw new SipException("cannot create reliable response, no previous INVITE server transaction");
        }

        // Check if UAC supports or requires 100rel in Request
        boolean supports100rel = false;
        final Request request = tx.getRequest();

        // The request must list 100rel in either Supported or Require, compared without regard to
        // case; one match in either header is enough.
        final Iterator iter = request.getHeaders(SupportedHeader.NAME);
        while (iter.hasNext()) {
            if (((SupportedHeader) iter.next()).getOptionTag().equalsIgnoreCase("100rel")) {
                supports100rel = true;
                break;
            }
        }

        boolean requires100rel = false;
        Iterator iter2 = request.getHeaders(RequireHeader.NAME);
        while (iter2.hasNext()) {
            if (((RequireHeader) iter2.next()).getOptionTag().equalsIgnoreCase("100rel")) {
                requires100rel = true;
                break;
            }
        }

        if (!supports100rel && !requires100rel) {
            throw new SipException("INVITE does not indicate support for 100rel extension");
        }

        try {
            final Response response = sipProvider.getMessageFactory().createResponse(status, request);
            // Adds Require: 100rel and, through setRSeqHeader, records the response with the
            // dialog's tracker and adds its RSeq header.
            response.setHeader(sipProvider.getHeaderFactory().createRequireHeader("100rel"));

            setRSeqHeader(dialog, response);

            return response;

        } catch (Exception e) {
            throw new SipException("failed to create reliable response", e);
        }
    }

    /**
     * prepareRequest rewrites the request already held by the transaction and the local sequence
     * number is advanced before sending. BYE and NOTIFY are then checked in the finally block, so
     * the dialog moves to terminating even when sendRequest throws.
     */
    void sendInDialogRequest(AbstractDialogState dialog, ClientTransactionActivity activity) throws SipException {
        final Request request = ((ClientTransaction)activity.getClientTransaction()).getRequest();
        prepareRequest(dialog, request);
        dialog.advanceLocalSeq();

        if (dialog.isTraceEnabled()) dialog.trace("sending request:\n" + request);

        try {
            activity.sendRequest();
        }
        finally {
            // test for termination events
            final String method = request.getMethod();
            // A BYE ends the dialog only when byeEndsDialog allows it; a NOTIFY only when it
            // terminates the last subscription the dialog tracks.
            if (method.equals("BYE")) {
                final boolean endDialog = byeEndsDialog(dialog, request, false);
                if (endDialog) {
                    dialog.setState(SipDialogState.terminatingState);
                    activity.setDialogTerminating();
                }
            }
            else if (method.equals("NOTIFY")) {
                final boolean endDialog = subscriptionTerminated(dialog, request, false);
                if (endDialog) {
                    dialog.setState(SipDialogState.terminatingState);
                    activity.setDialogTerminating();
                }
            }
        }
    }

    ClientTransactionActivity startClientTransaction(AbstractDialogState dialog, Request request) throws SipException {
        // The request is prepared before the client transaction is created, so the transaction
        // holds the final headers. The dialog state object then decides whether and how the
        // request is sent.
        prepareRequest(dialog, request);

        final ClientTransaction transaction = sipProvider.getNewClientTransaction(request);

        final ClientTransactionActivity activity = new ClientTransactionActivity(this, null, (Transaction) transaction);
        activity.setDialogActivityHandle(dialog.getDialogKey());

        // The activity is linked to the dialog first, so responses and timeouts on it are routed
        // back to this dialog by processResponse and fireTransactionTimeout.
        dialog.getState().sendRequest(this, dialog, activity);
        return activity;
    }

    void sendAck(AbstractDialogState dialog, Request request) throws SipException {
        // An ACK to a 2xx is sent without a transaction; setCSeq gives it the CSeq of the last 2xx
        // and throws if there is none.
        prepareRequest(dialog, request);

        if (dialog.isTraceEnabled()) dialog.trace("sending ACK:\n" + request);

        sendRequest(request);
    }

    ClientTransaction sendCancel(AbstractDialogState dialog) throws SipException {

        // Only an INVITE client transaction stored for this dialog can be cancelled, and only
        // while PROCEEDING, that is after a provisional response; in any other state a
        // SipException is thrown.
        final Transaction transaction = getTransaction(dialog.getDialogKey());
        if (transaction == null || !(transaction instanceof ClientTransaction)) {
            throw new SipException("no active INVITE client transaction to cancel");
        }

        // test to ensure that transaction is in the PROCEEDING state
        final TransactionState state = transaction.getState();
        if (state != TransactionState.PROCEEDING) {
            throw new SipException("cannot cancel INVITE client transaction in "
                    + state + " state");
        }

        final Request request = ((ClientTransaction)transaction).createCancel();

        if (dialog.isTraceEnabled())
            dialog.trace("sending CANCEL for INVITE client transaction "
                    + transaction + ":\n" + request);

        final ClientTransaction cancelTransaction = startClientTransaction(request);
        cancelTransaction.sendRequest();
        return cancelTransaction;
    }

    void sendReliableResponse(AbstractDialogState dialog, Response response) throws SipException {

        // Looks up the INVITE server transaction stored with putTransaction; a missing entry or a
        // client-side entry is reported as not found.
        final TransactionActivity tx = getTransaction(dialog.getDialogKey());
        if (tx instanceof ServerTransactionActivity) {
            sendReliableResponseOn(dialog, (ServerTransactionActivity)tx, response);
            return;
        }

        throw new SipException("failed to send reliable response, invite transaction not found");
    }

    void sendReliableResponseOn(AbstractDialogState dialog, ServerTransactionActivity activity, Response response)
            throws SipException {

        // add Contact if needed
        if (responseRequiresContact(response)) {
            setContactHeader(response);
        }

        // record in RSeq tracking
        setRSeqHeader(dialog, response);

        if (dialog.isTraceEnabled()) dialog.trace("sending reliable response:\n" + response);

        // setRSeqHeader has already stamped the tracker's current RSeq, and advancing the tracker
        // afterwards means the next reliable provisional on this CSeq gets a new value.
        final long responseCSeq = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber();
        final ReliableResponseState seqTracker = dialog.getReliableTracker(responseCSeq);

        seqTracker.advanceRSeq();

        // send
        try {
            activity.sendResponse(response, true);

        } catch (InvalidArgumentException e) {
            throw new SipException(e.getMessage(), e);
        }
    }

    /**
     * Resends the stored reliable provisional without changing its headers, through the base
     * class's sendResponse.
     */
    void retransmitReliableResponse(AbstractDialogState dialog, Response response) throws SipException {

        if (dialog.isTraceEnabled()) dialog.trace("retransmit reliable response:\n" + response);

        sendResponse(response);
    }

    /**
     * A failed ACK retransmission is logged as a warning on the dialog and not rethrown, so the
     * caller carries on.
     */
    void retransmitAck(AbstractDialogState dialog, Request ack) {
        if (dialog.isTraceEnabled()) dialog.trace("retransmit ACK:\n" + ack);

        try {
            sendRequest(ack);

        } catch (SipException e) {
            dialog.warnWithCause("failed to retransmit ACK", e);
        }
    }

    /**
     * A 2xx retransmission goes straight to the provider outside any transaction; a failure is
     * logged on the dialog and not rethrown.
     */
    void retransmit2xx(AbstractDialogState dialog, Response response) {
        if (dialog.isTraceEnabled()) dialog.trace("retransmit 2xx:\n" + response);

        try {
            sipProvider.sendResponse(response);

        } catch (SipException e) {
            dialog.warnWithCause("failed to retransmit 2xx", e);
        }
    }

    void handleDialogTermination(DialogActivityHandle handle) {
        // Entry point for callers that only hold a dialog handle. It looks up the dialog, does
        // nothing if it was removed, and passes the ACK timer to the dialog state under the start
        // and stop bracket. processDialogResponse, endDialogActivity, retransmitDialogResponse and
        // processPrack below follow the same pattern.
        final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(handle);
        if (dialog == null) {
            return;
        }

        dialog.onDialogStart();
        try {
            dialog.getState().onAckTimer(this, dialog);
        }
        finally {
            dialog.onDialogStop();
        }
    }

    //------------------------------------------------------------------------

    boolean rememberRequest(final ResponseKey key, final Request request) {

        // Returns true only for the first request stored under a key; a duplicate returns false
        // and leaves the first in place. Only the first store schedules the 32-second removal.
        if (rememberedRequests.putIfAbsent(key, request) == null) {
            // forget the request after 32 seconds
            context.getResourceAdaptorContext().getTimer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The two-argument remove deletes the entry only while it still maps
                            // to this same request, so a newer request stored under the key after
                            // a removal is not dropped by an older timer.
                            rememberedRequests.remove(key, request);
                        }
            }, 32000L);
            return true;
        }

        return false;
    }

    Request getRememberedRequest(final ResponseKey key) {
        // Returns null once the 32-second timer has removed the entry or if none was stored.
        return rememberedRequests.get(key);
    }

    void putTransaction(final DialogActivityHandle handle, final TransactionActivity activity) {
        // One INVITE transaction is kept per dialog handle; a later re-INVITE overwrites the
        // entry, so reliable responses, CANCEL and the PRACK rewrite act on the latest INVITE.
        transactionsByHandle.put(handle, activity);
        // removed 32 seconds after the transaction activity has been cleaned up
        activity.addCleanupTask(new Runnable() {
            @Override
            public void run() {
                // Removal is scheduled 32 seconds after the transaction activity's own cleanup,
                // not at the time it is stored.
                scheduleTransactionRemoval(handle, activity);
            }
        });
    }

    private void scheduleTransactionRemoval(final DialogActivityHandle handle, final TransactionActivity activity) {
        context.getResourceAdaptorContext().getTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Conditional removal keeps a newer transaction that replaced this one under
                    // the same handle; anything thrown is logged so the shared timer thread is not
                    // lost.
                    transactionsByHandle.remove(handle, activity);
                } catch (Throwable e) {
                    tracer.warning("unexpected exception in timer task: " + e.getMessage(), e);
                }
            }
        }, 32000L);
    }

    TransactionActivity getTransaction(DialogActivityHandle handle) {
        // Returns null when no INVITE was stored for the handle or its removal timer has already
        // run.
        return transactionsByHandle.get(handle);
    }

    void processDialogResponse(DialogActivityHandle handle, Response response) {
        // Hands a retransmit timer expiry for the given response to the dialog's state; a dialog
        // that is already gone is ignored.
        final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(handle);
        if (dialog == null) {
            return;
        }

        dialog.onDialogStart();
        try {
            dialog.getState().onRetransmitTimer(this, dialog, response);
        }
        finally {
            dialog.onDialogStop();
        }
    }

    void endDialogActivity(DialogActivityHandle handle) {
        // Despite the method name, the dialog state gets onAckTimeout, which decides whether and
        // how the dialog ends.
        final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(handle);
        if (dialog == null) {
            return;
        }

        dialog.onDialogStart();
        try {
            dialog.getState().onAckTimeout(this, dialog);
        }
        finally {
            dialog.onDialogStop();
        }
    }

    void retransmitDialogResponse(DialogActivityHandle handle, Response response) {
        // Retransmission failures are only traced on the dialog, so a repeating timer is not
        // stopped by an exception.
        final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(handle);
        if (dialog == null) {
            return;
        }

        dialog.onDialogStart();
        try {
            retransmitReliableResponse(dialog, response);
        }
        catch (SipException e) {
            if (dialog.isTraceEnabled()) dialog.traceWithCause("failed to retransmit reliable response", e);
        }
        finally {
            dialog.onDialogStop();
        }
    }

    void processPrack(DialogActivityHandle handle, RAckInfo prack) {
        // Finds the reliable-response tracker by the PRACK's CSeq and lets it expire the matching
        // provisional, which stops its retransmission.
        final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(handle);
        if (dialog == null) {
            return;
        }

        dialog.onDialogStart();
        try {
            dialog.getReliableTracker(prack.getCSeq()).expireResponse(prack);
        }
        finally {
            dialog.onDialogStop();
        }
    }

    void fireMidDialogTimeout(AbstractDialogState dialog, ClientTransactionActivity activity) {
        try {
            // Fires a transaction timeout on the dialog handle; the activity must also be the
            // ClientTransaction for the cast in the TimeoutEvent.
            fireEvent(dialog.getDialogKey(), context.getEventFacade().transactionTimeoutType(),
                    new TimeoutEvent(context.getSipProvider(), (ClientTransaction) activity, Timeout.TRANSACTION), null, 0);

        } catch (FireEventException e) {
            if (tracer.isFinestEnabled()) tracer.finest("SLEE rejected in-dialog transaction timeout event", e);
        }
    }


    protected void sendActivityTest(final AbstractDialogState dialog) {

        // Sends an in-dialog OPTIONS whose result comes back through the listener attached here:
        // processResponse hands the response to onResponse, and processTimeout hands a timeout to
        // onTimeout. Any failure while building or sending is only traced, and the dialog is left
        // as it is.
        final boolean traceEnabled = dialog.isTraceEnabled();
        try {
            final Request request = createRequest(dialog, "OPTIONS");
            if (traceEnabled) dialog.trace("sending activity test");

            final AbstractDialogState target = dialog;
            sendRequestInDialog(request, dialog, new ResponseListener() {

                @Override
                public void onResponse(ResponseEvent responseEvent) {
                    // The dialog key is read when the result arrives; the status decides whether
                    // the dialog activity survives.
                    handleActivityTestResult(responseEvent.getResponse().getStatusCode(), target.getDialogKey());
                }

                @Override
                public void onTimeout(TimeoutEvent timeoutEvent) {
                    // A timeout is treated as 408 Request Timeout, so an unresponsive peer ends
                    // the activity just like a failure response.
                    handleActivityTestResult(Response.REQUEST_TIMEOUT, target.getDialogKey());
                }
            });

        } catch (Exception e) {
            if (traceEnabled) dialog.traceWithCause("activity test failed", e);
        }
    }

    private void handleActivityTestResult(int statusCode, final DialogActivityHandle handle) {
        // Any status from 300 up ends the dialog activity. Example: 200 or 180 keeps it, 481 or a
        // timed-out 408 ends it.
        if (statusCode >= 300) {
            if (tracer.isFinestEnabled()) tracer.finest(handle + ": activity test failed, sc=" + statusCode + ", end activity");
            endActivity(handle);
        }
        else {
            if (tracer.isFinestEnabled()) tracer.finest(handle + ": activity test successful, sc=" + statusCode);
        }
    }

    //------------------------------------------------------------------------
    // RA-Triggered outgoing requests

    public ClientTransaction sendRequestWithCallback(Request request, ResponseListener responseListener)
            throws SipException {

        // Sends a request outside any dialog. Because the listener is stored as the transaction's
        // application data, processResponse and processTimeout deliver the outcome to it instead
        // of firing SLEE events.
        final ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(request);
        setRportParameter(request);
        clientTransaction.setApplicationData(responseListener);
        clientTransaction.sendRequest();
        return clientTransaction;
    }

    /**
     * Sends a request on a dialog, passing the response or timeout to the given listener.
     */
    public void sendRequestInDialog(Request request, AbstractDialogState dialog, ResponseListener responseListener)
            throws SipException {

        // The transaction is created and the listener attached before prepareRequest fills the
        // dialog headers and CSeq on the same request object. The local sequence number is
        // advanced before sending, as in sendInDialogRequest.
        final ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(request);
        setRportParameter(request);
        clientTransaction.setApplicationData(responseListener);

        prepareRequest(dialog, request);
        dialog.advanceLocalSeq();

        if (dialog.isTraceEnabled()) dialog.trace("sending request:\n" + request);

        clientTransaction.sendRequest();
    }

    //------------------------------------------------------------------------
    // Location-dependent helper methods

    private Request prepareRequest(AbstractDialogState dialog, Request request) throws SipException {

        // set Via header
        setViaHeader(dialog, request);

        // set Call-ID, From, To tags
        setDialogHeaders(dialog, request);

        // set Cseq
        setCSeq(dialog, request);

        // set Contact if absent
        if (requiresContact(request)) {
            // Via is set first because setContactHeader reads the transport from the top Via; the
            // CSeq step comes after the dialog headers, and routing goes last so it can overwrite
            // the request URI.
            setContactHeader(request);
        }

        // set request URI/Route headers
        setRouting(dialog, request);

        return request;
    }

    private void setDialogHeaders(AbstractDialogState dialog, Request request) throws SipException {
        // A From header is created from the local party and local tag when absent; an existing
        // From keeps its address but gets the dialog's local tag. The To tag is overwritten only
        // when the dialog knows the remote tag, and the Call-ID is always replaced with the
        // dialog's.
        final HalfDialogKey key = dialog.getDialogId();
        try {
            // get From header
            FromHeader from = (FromHeader)request.getHeader(FromHeader.NAME);
            if (from == null) {
                // set From header, including tag
                request.setHeader(sipProvider.getHeaderFactory().createFromHeader(
                        (Address) dialog.getLocalParty().clone(), key.getLocalTag()));
            }
            else {
                // set From tag only
                from.setTag(key.getLocalTag());
            }

            // get To header
            ToHeader to = (ToHeader)request.getHeader(ToHeader.NAME);
            if (to == null) {
                // set To header, including tag (if present)
                request.setHeader(sipProvider.getHeaderFactory().createToHeader(
                        (Address) dialog.getRemoteParty().clone(), key.getRemoteTag()));
            }
            else {
                // set To tag if known
                if (key.hasRemoteTag()) {
                    // Before the remote tag is known, for example on the initial request, any To
                    // tag already on the request is left as it is.
                    to.setTag(key.getRemoteTag());
                }
            }

            // set ID header
            request.setHeader(sipProvider.getHeaderFactory().createCallIdHeader(
                    key.getCallId()));
        } catch (Exception e) {
            throw new SipException("failed to set request Dialog ID", e);
        }
    }

    private void setCSeq(AbstractDialogState dialog, Request request) throws SipException {
        // for an ACK use the seq number of the last 2xx response
        long seqNumber;
        // An ACK reuses the CSeq number of the last 2xx, where -1 means none was recorded. Every
        // other method updates the local sequence from the request and then uses the dialog's
        // current local number.
        if ("ACK".equals(request.getMethod())) {
            seqNumber = dialog.getResponseCSeq();
            if (seqNumber == -1) {
                throw new SipException("failed to set ACK sequence number, no previous 2xx response");
            }
        } else {
            dialog.updateLocalSeq(request);
            seqNumber = dialog.getLocalSeqNumber();
        }
        try {
            request.setHeader(sipProvider.getHeaderFactory()
                    .createCSeqHeader(seqNumber, request.getMethod()));
        } catch (Exception e) {
            throw new SipException("failed to set request sequence number", e);
        }
    }

    private void setRouting(AbstractDialogState dialog, Request request) {
        // this branch runs only when the dialog has a route set and the request has no Route yet;
        // entry 0 is read unconditionally.
        if (dialog.hasRouteSet() && request.getHeader(RouteHeader.NAME) == null) {
            final RouteHeader[] routeSet = dialog.getRouteSet();

            // With a route set the request URI is the remote target, and the dialog's Route
            // headers are added in stored order, each as its own clone.
            request.setRequestURI((URI) dialog.getRemoteTarget().getURI().clone());

            request.addHeader((RouteHeader)routeSet[0].clone());
            for (int i = 1; i < routeSet.length; i++) {
                request.addHeader((RouteHeader)routeSet[i].clone());
            }
        }
        else {
            // Without a route set, or when the request already has Route headers, the remote
            // target wins if known. Otherwise an existing request URI is kept, and only a missing
            // one falls back to the remote party's URI.
            final Address remoteTarget = dialog.getRemoteTarget();
            if (remoteTarget != null) {
                request.setRequestURI((URI) remoteTarget.getURI().clone());
            } else {
                if (request.getRequestURI() == null) {
                    request.setRequestURI((URI)dialog.getRemoteParty().getURI().clone());
                }
            }
        }
    }

    private void setViaHeader(AbstractDialogState dialog, Request request) throws SipException {
        // An existing Via is kept; otherwise the provider's default Via is added, its secure flag
        // taken from the dialog.
        if (request.getHeader(ViaHeader.NAME) == null) {
            request.setHeader(sipProvider.getDefaultVia(dialog.isSecure()));
        }
    }

    private void setRSeqHeader(AbstractDialogState dialog, Response response) throws SipException {
        // The response is recorded with the tracker for its CSeq before the RSeq header is
        // written, so a PRACK for it can be matched through processPrack.
        final long seq = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber();
        final ReliableResponseState seqTracker = dialog.getReliableTracker(seq);

        // record the response for tracking
        seqTracker.recordRSeq(response);

        try {
            // RSeq is not part of the standard header factory, so the factory is cast to
            // OCHeaderFactory to create it.
            response.setHeader(((OCHeaderFactory) sipProvider.getHeaderFactory())
                    .createRSeqHeader(seqTracker.getRSeq()));
        } catch (InvalidArgumentException e) {
            throw new SipException("failed to set response RSeq", e);
        }
    }

    // request methods that need a Contact header
    private final static String[] requireContact = { "INVITE", "UPDATE", "SUBSCRIBE", "NOTIFY", "REFER" };

    /**
     * Returns true only when the request has no Contact and its method is INVITE, UPDATE,
     * SUBSCRIBE, NOTIFY or REFER; an existing Contact is never replaced.
     */
    private boolean requiresContact(Request request) {
        // do they already have the contact header?
        if (request.getHeader(ContactHeader.NAME) != null) {
            return false;
        }
        // compare against the methods that need the contact
        final String method = request.getMethod();
        for (int loop = 0; loop < requireContact.length; loop++) {
            if (requireContact[loop].equals(method)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: 183 to INVITE gives true, 100 to INVITE false, 200 to NOTIFY true, 180 to SUBSCRIBE
     * false, and any 3xx or higher false. A response that already has a Contact gives false.
     */
    private boolean responseRequiresContact(Response response) {
        // do they already have the contact header?
        if (response.getHeader(ContactHeader.NAME) != null) {
            return false;
        }

        // 101-299 to INVITE, 2xx to UPDATE, SUBSCRIBE, NOTIFY or REFER
        final int responseCode = response.getStatusCode();
        final String method = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
        if (responseCode >= 300) {
            // redirection or failure, no requirement to have Contact
            return false;
        }
        // else is 1xx or 2xx
        else if (responseCode >= 101 && responseCode < 300 && "INVITE".equals(method)) {
            return true;
        }
        else if (responseCode >= 200 && ("UPDATE".equals(method)
                || "SUBSCRIBE".equals(method) || "NOTIFY".equals(method) || "REFER".equals(method))) {
            return true;
        }

        return false;
    }

    /**
     * Uses the transport of the top Via, so the message must already carry a Via or the cast
     * header is null and the call fails.
     */
    private void setContactHeader(Message message) {
        // Contact is the local address for the transport of the top Via
        final String transport = ((ViaHeader) message.getHeader(ViaHeader.NAME)).getTransport();
        message.setHeader(sipProvider.getHeaderFactory().createContactHeader(createLocalAddress(transport)));
    }

    /**
     * Sends an ACK and then a BYE for a 2xx that arrived after its dialog was already confirmed
     * with another fork. Both are built by hand from the response: its From and To, Call-ID,
     * Contact or To URI as the request URI, and its Record-Route reversed into a route set. Any
     * failure is only traced.
     */
    private void teardownLateDialog(final AbstractDialogState dialog, final Response response) {
        HeaderFactory headerFactory = sipProvider.getHeaderFactory();
        MessageFactory messageFactory = sipProvider.getMessageFactory();
        boolean finestEnabled = tracer.isFinestEnabled();

        FromHeader responseFrom = (FromHeader)response.getHeader(FromHeader.NAME);
        ToHeader responseTo = (ToHeader)response.getHeader(ToHeader.NAME);
        final CallIdHeader callIdHeader = (CallIdHeader)response.getHeader(CallIdHeader.NAME);

        List<RouteHeader> routeHeaders = new LinkedList<RouteHeader>();
        Iterator iter = response.getHeaders(RecordRouteHeader.NAME);
        while (iter.hasNext()) {
            RecordRouteHeader r = (RecordRouteHeader)iter.next();
            // Inserting at the front reverses the order. Example: Record-Route A, B becomes Route
            // B, A, as needed for a request sent by the side that received the 2xx.
            routeHeaders.add(0, dialogRegistry.toRouteHeader(r));
        }

        Request ackRequest;
        Request byeRequest;
        try {
            // The ACK reuses the 2xx's CSeq number with method ACK, which is how an ACK for a 2xx
            // has to be numbered.
            CSeqHeader ackCSeq = (CSeqHeader)response.getHeader(CSeqHeader.NAME).clone();
            ackCSeq.setMethod("ACK");
            CSeqHeader byeCSeq;
            dialog.onDialogStart();
            try {
                // The BYE takes the next number after the dialog's local sequence and reads it
                // inside the start and stop bracket; the dialog's counter itself is not advanced.
                byeCSeq = headerFactory.createCSeqHeader(dialog.getLocalSeqNumber() + 1, "BYE");
            }
            finally {
                dialog.onDialogStop();
            }

            URI reqUri = null;
            // The remote Contact is preferred as the target; without one the To URI is used.
            ContactHeader c = (ContactHeader)response.getHeader(ContactHeader.NAME);
            if (c != null) {
                reqUri = c.getAddress().getURI();
            }
            else {
                reqUri = responseTo.getAddress().getURI();
            }
            ViaHeader responseViaHeader = (ViaHeader)response.getHeader(ViaHeader.NAME);
            // Each request gets its own Via built from the response's top Via host, port and
            // transport, with no branch given here.
            ViaHeader ackViaHeader = headerFactory.createViaHeader(
                    responseViaHeader.getHost(),
                    responseViaHeader.getPort(),
                    responseViaHeader.getTransport(),
                    null);
            ViaHeader byeViaHeader = headerFactory.createViaHeader(
                    responseViaHeader.getHost(),
                    responseViaHeader.getPort(),
                    responseViaHeader.getTransport(),
                    null);
            ackRequest = messageFactory.createRequest(reqUri, "ACK", callIdHeader, ackCSeq,
                    responseFrom, responseTo, Collections.singletonList(ackViaHeader),
                    headerFactory.createMaxForwardsHeader(70));
            byeRequest = messageFactory.createRequest(reqUri, "BYE", callIdHeader, byeCSeq,
                    responseFrom, responseTo, Collections.singletonList(byeViaHeader),
                    headerFactory.createMaxForwardsHeader(70));
            for (RouteHeader r : routeHeaders) {
                ackRequest.addHeader(r);
                byeRequest.addHeader(r);
            }

            if (finestEnabled)
                tracer.finest("teardownLateDialog: sending ACK to stop late 2xx retransmits:\n" + ackRequest);
            // The ACK goes out without a transaction, which stops the far end from retransmitting
            // the 2xx.
            sipProvider.sendRequest(ackRequest);

            if (finestEnabled)
                tracer.finest("teardownLateDialog: sending BYE to tear down the late dialog:\n" + byeRequest);
            // The BYE uses a client transaction with no application data, so processResponse drops
            // its response as one to an adaptor-generated request.
            sipProvider.getNewClientTransaction(byeRequest).sendRequest();
        }
        catch (Exception e) {
            if (finestEnabled)
                tracer.finest("failed to tear down late dialog", e);
        }
    }

    /**
     * Returns true only when automatic OPTIONS responses are enabled and the request has no To
     * tag, no user part in a SIP request URI, no Route, and a request URI that is local. Any other
     * OPTIONS continues through normal routing.
     */
    private boolean handleOptionsToRA(ServerTransaction transaction, Request request) {
        // With automatic responses enabled, an out-of-dialog OPTIONS addressed to the RA itself
        // (no user part, no Route, local request URI) is answered with 200 OK.
        if (context.getAutomaticOptionsResponses()) {
            final URI uri = request.getRequestURI();
            if (((ToHeader) request.getHeader(ToHeader.NAME)).getTag() == null
                    && uri.isSipURI() && ((SipURI)uri).getUser() == null
                    && request.getHeader(RouteHeader.NAME) == null
                    && sipProvider.isLocalSipURI((SipURI) uri)) {
                if (tracer.isFinestEnabled()) tracer.finest("received " + request.getMethod() + " request directed to RA, generate OK response");
                // sendErrorResponse is used here with status 200 to send the success reply.
                sendErrorResponse(200, transaction);
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------------------
    // Java API methods

    public DialogActivity createDialog(Address localParty, Address remoteParty) throws SipException {
        // Delegates with null local tag and Call-ID, leaving them for the registry to choose.
        return createDialog(localParty, remoteParty, null, null);
    }

    public DialogActivity createDialog(Address localParty, Address remoteParty, String localTag,
                                                String callId) throws SipException {

        // The exception messages say from and to for the local and remote party respectively.
        if (localParty == null) {
            throw new NullPointerException("from");
        }

        if (remoteParty == null) {
            throw new NullPointerException("to");
        }

        // The registry creates and registers the dialog state; startDialog then starts its
        // activity or deletes it again.
        final AbstractDialogState dialog = dialogRegistry.createDialogFromAddresses(localParty, remoteParty, localTag, callId);
        startDialog(dialog);
        return dialog.getSession();
    }

    /**
     * Creates a dialog copied from an incoming dialog activity and starts it; the emulate flag is
     * passed to the registry's copy unchanged.
     */
    public DialogActivity acceptIncomingDialog(DialogActivity incomingDialog, boolean emulate)
            throws SipException {

        if (incomingDialog == null) {
            throw new NullPointerException("incomingDialog");
        }

        // The cast assumes the DialogActivity is a SipDialogActivity created by this adaptor; any
        // other kind fails with ClassCastException.
        final AbstractDialogState dialog = dialogRegistry.copyDialog(
                ((SipDialogActivity)incomingDialog).getDialogStateObject(), emulate);
        startDialog(dialog);
        return dialog.getSession();
    }

    /**
     * Like the two-argument variant, but the copy takes the given local and remote tags.
     */
    public DialogActivity acceptIncomingDialog(DialogActivity originalDialog,
            String localTag, String remoteTag)
            throws SipException {
        if (originalDialog == null) {
            throw new NullPointerException("incomingDialog");
        }

        final AbstractDialogState dialog = dialogRegistry.copyDialogWithTags(
                ((SipDialogActivity)originalDialog).getDialogStateObject(), localTag, remoteTag);
        startDialog(dialog);
        return dialog.getSession();
    }

    /**
     * If the SLEE refuses the activity, the dialog is deleted from the registry, so a failed start
     * does not leave an orphaned registry entry.
     */
    private void startDialog(AbstractDialogState dialog) throws SipException {
        // try to start the activity

        try {
            startDialogActivity(dialog);
        }
        catch (CouldNotStartActivityException e) {
            dialogRegistry.deleteDialog(dialog);
            throw new SipException("failed to create dialog", e);
        }
    }

    /**
     * Creates a dialog from an existing server transaction and sends the given response on it. The
     * dialog activity is started first; the response is then forwarded onto the server transaction
     * inside the context's transaction utility. If sending fails, the finally block ends the new
     * dialog activity.
     */
    public DialogActivity createServerDialog(final ServerTransaction origServerTransaction, final Response response)
            throws SipException {

        if (origServerTransaction == null) {
            throw new NullPointerException("origServerTransaction");
        }

        if (response == null) {
            throw new NullPointerException("response");
        }

        final AbstractDialogState dialog =
                dialogRegistry.createDialogForServerTransaction(
                        (ServerTransactionActivity)origServerTransaction, response);
        startDialog(dialog);

        // The callable runs through context.getTxUtil().execute with SipException declared as the
        // exception type passed through to the caller.
        return context.getTxUtil().execute(
            new Callable<SipDialogActivity>() {
                @Override
                public SipDialogActivity call() throws SipException {
                    dialog.onDialogStart();

                    boolean sent = false;
                    try {
                        // createForwardedResponse copies the headers of this transaction's request
                        // into the response and fills in the dialog's local tag.
                        final Response fwdResponse = createForwardedResponse(dialog, origServerTransaction, response);
                        // A reliable provisional goes through sendReliableResponseOn for RSeq and
                        // tracker handling; any other response is sent plainly with the reliable
                        // flag false.
                        if (AbstractSipResourceAdaptor.isReliableProvisional(fwdResponse)) {
                            sendReliableResponseOn(dialog, (ServerTransactionActivity)origServerTransaction,
                                    fwdResponse);
                        }
                        else {
                            ((ServerTransactionActivity)origServerTransaction).sendResponse(fwdResponse, false);
                        }
                        sent = true;
                        return dialog.getSession();
                    }
                    catch (InvalidArgumentException e) {
                        throw new SipException(e.getMessage(), e);
                    }
                    finally {
                        dialog.onDialogStop();
                        // sent is set only after the send returned, so any exception, including a
                        // wrapped InvalidArgumentException, ends the activity just created.
                        if (!sent) {
                            // end the activity
                            endActivity(dialog.getDialogKey());
                        }
                    }
                }

            }, SipException.class);
    }

    /**
     * Answers a CANCEL for an application and returns whether it matched an INVITE. As a proxy,
     * only a matched CANCEL gets 200. As a UAS, a match gets 200 on the CANCEL and 487 on the
     * INVITE, while no match gets 481.
     */
    public boolean acceptCancel(CancelRequestEvent cancelEvent, boolean proxy) {

        final ServerTransaction stx = cancelEvent.getServerTransaction();
        final ServerTransaction otx = cancelEvent.getCancelledInviteTransaction();
        final boolean cancelMatched = otx != null;
        if (proxy) {
            if (cancelMatched) {
                tracer.finest("acceptCancel(proxy): CANCEL matched INVITE, send 200 OK");
                sendErrorResponse(200, stx);
            }
            else {
                tracer.finest("acceptCancel(proxy): CANCEL did not match INVITE, no action");
            }
        }
        else {
            if (cancelMatched) {
                tracer.finest("acceptCancel(UAS): CANCEL matched INVITE, send 200 OK and 487 Request Terminated");
                // Both responses carry the same To tag: the INVITE transaction's initial tag if it
                // has one, otherwise a newly generated tag.
                String toTag = ((ServerTransactionActivity)otx).getInitialTag();
                if (toTag == null) {
                    toTag = getNewTag();
                }
                sendErrorResponseWithReason(200, stx, toTag);
                sendErrorResponseWithReason(487, otx, toTag);
            }
            else {
                tracer.finest("acceptCancel(UAS): CANCEL did not match INVITE, send 481 Transaction Does Not Exist");
                sendErrorResponse(481, stx);
            }
        }

        return cancelMatched;
    }

    /**
     * Picks the dialog the response belongs to and, for a dialog-initiating transaction, ends
     * other forked early dialogs on a final response. It lets that dialog's state see the
     * response, then always sends through the base class. Example: an INVITE forked into dialogs
     * with tags x and y sends 200 with To tag y, so y is kept and x is ended.
     */
    @Override
    void sendServerResponse(ServerTransactionActivity activity, Response response, boolean sendReliable,
            boolean recordOnly)
            throws SipException, InvalidArgumentException {

        // find the dialog to keep, ending other early dialogs on a final response
        final DialogActivityHandle keep;
        synchronized (activity) {
            if (activity.isDialogInitiating()) {
                // For a dialog-initiating transaction the kept dialog is found by the response's
                // To tag; an unknown tag yields null, and then every early dialog is ended on a
                // final response.
                keep = activity.getDialogActivityHandle(((ToHeader)response.getHeader(ToHeader.NAME)).getTag());
                if (response.getStatusCode() >= 200 && activity.hasForkedDialogs()) {
                    if (tracer.isFinestEnabled()) tracer.finest("sending " + response.getStatusCode()
                            + " response, end early dialogs"
                            + (keep != null ? ", keep dialog " + keep : ""));
                    activity.stopEarlyDialogs(keep);
                }
            }
            else {
                keep = activity.getDialogActivityHandle();
            }
        }

        // With no dialog to keep, or one no longer in the registry, only the base class send below
        // happens.
        if (keep != null) {
            final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(keep);
            if (dialog != null) {
                // ensure that the Contact is present
                if (responseRequiresContact(response)) {
                    setContactHeader(response);
                }

                dialog.onDialogStart();
                try {
                    // With recordOnly the dialog state only records the reliable response;
                    // otherwise it sees the response with its transaction, for example to register
                    // an early or confirmed dialog.
                    if (recordOnly)
                        dialog.getState().sendReliableResponse(this, dialog, response);
                    else
                        dialog.getState().sendResponse(this, dialog, activity, response);
                }
                finally {
                    dialog.onDialogStop();
                }
            }
        }

        // Runs in every case, so the response is sent by the base class even when no dialog
        // matched.
        super.sendServerResponse(activity, response, sendReliable, recordOnly);
    }

    /**
     * Creates a dialog from a SLEE transaction whose method is dialog-creating and that has no
     * dialog yet. The dialog activity is started and the transaction is then marked
     * dialog-initiating, so processResponse applies fork handling to its responses.
     */
    public Dialog createDialogFor(Transaction initiatingTransaction) throws SipException {

        if (initiatingTransaction == null) {
            throw new NullPointerException("initiatingTransaction");
        }

        // A transaction already linked to a dialog cannot start a second one.
        if (((TransactionActivity)initiatingTransaction).getDialogActivityHandle() != null) {
            throw new SipException("dialog already associated with txn");
        }

        if (!isDialogCreatingMethod(initiatingTransaction.getRequest().getMethod())) {
            throw new SipException("not a dialog-creating transaction");
        }

        final AbstractDialogState dialog = dialogRegistry.createDialogFromRequest((TransactionActivity)initiatingTransaction);

        // A failed start deletes the new dialog from the registry, and the transaction is not
        // marked dialog-initiating.
        try {
            startDialogActivity(dialog);

        } catch (CouldNotStartActivityException e) {
            dialogRegistry.deleteDialog(dialog);
            throw new SipException("failed to create dialog", e);
        }

        ((TransactionActivity)initiatingTransaction).setDialogInitiating(true);

        return dialog.getSession();
    }

    /**
     * Starts a SLEE activity for the dialog's key and session with the default flags used by
     * startActivity.
     */
    public void startDialogActivity(AbstractDialogState dialog) throws CouldNotStartActivityException {
        startActivity(dialog.getDialogKey(), dialog.getSession());
    }

    public void startActivity(DialogActivityHandle activityHandle, SipDialogActivity activityObject)
            throws CouldNotStartActivityException {
        startActivity(activityHandle, activityObject, true, 2);
    }

    /**
     * Differs from startDialogActivity only in passing false as the third argument to
     * startActivity.
     */
    public void activateDialog(AbstractDialogState dialog) throws CouldNotStartActivityException {
        startActivity(dialog.getDialogKey(), dialog.getSession(), false, 2);
    }

    //------------------------------------------------------------------------
    // AbstractSipResourceAdaptor methods

    @Override
    void queryLiveness(ActivityHandle handle) {

        // Called for activities the SLEE asks about. For a dialog the checks run in order: an
        // unregistered dialog ends the activity; so do a terminated state, an ending state that
        // has expired, and an early state. A dialog that passes all of these gets an OPTIONS
        // activity test only when tests are enabled.
        if (handle instanceof DialogActivityHandle) {
            final boolean fineEnabled = tracer.isFineEnabled();
            final DialogActivityHandle dha = (DialogActivityHandle)handle;
            final AbstractDialogState dialog = dialogRegistry.getDialogByHandle(dha);
            // endActivity is called with the handle as given, since there is no dialog object to
            // take a key from.
            if (dialog == null) {
                if (fineEnabled) tracer.fine("queryLiveness: no dialog state found for ah=" + handle + ", will try to end activity");
                endActivity(handle);
                return;
            }

            dialog.onDialogStart();
            try {
                final SipDialogState state = dialog.getState();
                final DialogActivityHandle dah = dialog.getDialogKey();
                if (state.isTerminated()) {
                    if (fineEnabled) tracer.fine("queryLiveness: dialog ah=" + dah
                            + " finished, ending activity");
                    endActivity(dah);
                }
                else if (state.isEnding() && dialog.isExpired()) {
                    if (fineEnabled) tracer.fine("queryLiveness: dialog ah=" + dah
                            + " termination timed out, ending activity");
                    endActivity(dah);
                }
                else if (state.isEarlyState()) {
                    if (fineEnabled) tracer.fine("queryLiveness: dialog ah=" + dah
                            + " dialog establishment timed out, ending activity");
                    endActivity(dah);
                }
                else if (activityTestsEnabled) {
                    if (fineEnabled) tracer.fine("queryLiveness: dialog ah=" + dah + " still active, start activity test");
                    sendActivityTest(dialog);
                }
                else {
                    if (fineEnabled) tracer.fine("queryLiveness: dialog ah=" + dah + " still active");
                }
            }
            finally {
                dialog.onDialogStop();
            }
        }
        else {
            super.queryLiveness(handle);
        }
    }

    @Override
    void cleanupActivity(ActivityHandle handle) {
        // A dialog activity is cleaned up by removing its dialog from the registry; other activity
        // types use the base class's cleanup.
        if (handle instanceof DialogActivityHandle) {
            dialogRegistry.removeDialog(handle);
        }
        else {
            super.cleanupActivity(handle);
        }
    }

    @Override
    Object resolveActivityObject(ActivityHandle handle) {

        // only support DialogActivity objects
        if (handle instanceof DialogActivityHandle) {
            // A null result means the dialog is gone from the registry, so the SLEE gets no
            // activity object for the handle.
            final AbstractDialogState dialog = dialogRegistry.getDialogByHandle((DialogActivityHandle)handle);
            if (dialog == null) {
                return null;
            }
            // acquire and release the dialog before returning its activity
            dialog.onDialogStart();
            dialog.onDialogStop();
            return dialog.getSession();
        }

        return super.resolveActivityObject(handle);
    }

    @Override
    public ActivityHandle toActivityHandle(Object activityObject) {
        // only support DialogActivity objects
        if (activityObject instanceof SipDialogActivity) {
            // A SipDialogActivity whose controller is another adaptor instance maps to null rather
            // than to the base class's handling.
            if (this == ((SipDialogActivity)activityObject).getController()) {
                return ((SipDialogActivity)activityObject).getActivityHandle();
            }
            // not from this RA
            return null;
        }

        // not a Dialog
        return super.toActivityHandle(activityObject);
    }

    //------------------------------------------------------------------------
    // Event type accessors

    FireableEventType getMethodEventType(String method) {
        // Event types for in-dialog requests come from the facade's dialog type for the method,
        // not from the plain request types used outside dialogs.
        return context.getEventFacade().dialogType(method);
    }

    ActivityTestScheduler getActivityTestScheduler() {
        return activityTestScheduler;
    }

    FireableEventType getTimeoutEventType() {
        return context.getEventFacade().dialogTimeoutType();
    }

    FireableEventType getForkedDialogEventType() {
        return context.getEventFacade().dialogForkedType();
    }

    /**
     * Builds the local Address for the given transport; setContactHeader uses it for Contact
     * headers.
     */
    Address createLocalAddress(String transport) {
        return sipProvider.getAddressFactory().createAddress(sipProvider.getLocalSipURI(transport));
    }

    /**
     * True only for INVITE, SUBSCRIBE, REFER and the configured extension methods added in the
     * constructor; the set is case sensitive.
     */
    boolean isDialogCreatingMethod(String method) {
        return dialogCreatingMethods.contains(method);
    }

    //------------------------------------------------------------------------
    // Object state

    private DialogManager dialogRegistry;

    // methods that create subscriptions
    protected boolean isSubscribeOrRefer(String method) {
        // SUBSCRIBE and REFER are the methods whose responses confirm or fail a tracked
        // subscription.
        return "SUBSCRIBE".equals(method) || "REFER".equals(method);
    }

    /**
     * Filled once in the constructor and only read afterwards, by isDialogCreatingMethod.
     */
    private final Set<String> dialogCreatingMethods = new HashSet<String>();

    private final ActivityTestScheduler activityTestScheduler;

    /**
     * Read once from configuration in the constructor; when false, queryLiveness leaves a live
     * dialog alone instead of testing it.
     */
    private final boolean activityTestsEnabled;

    // remembered requests by response key
    private final ConcurrentHashMap<ResponseKey, Request> rememberedRequests =
            new ConcurrentHashMap<ResponseKey, Request>();

    /**
     * Latest INVITE transaction per dialog handle, written by putTransaction and read by
     * getTransaction from any thread; each entry is removed 32 seconds after its activity is
     * cleaned up, unless a newer transaction has replaced it.
     */
    private final ConcurrentHashMap<DialogActivityHandle, TransactionActivity> transactionsByHandle =
            new ConcurrentHashMap<DialogActivityHandle, TransactionActivity>();
}
