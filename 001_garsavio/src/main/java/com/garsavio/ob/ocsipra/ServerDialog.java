/*
 * Drives the server side of a SIP dialog through behaviour objects, one inner class per state,
 * that the dialog swaps in with setBehaviour as responses are sent and requests arrive. A new
 * dialog starts in UasTryingState; a 100 or untagged provisional response moves it to
 * UasProceedingState, a tagged or reliable provisional response builds an early dialog in
 * UasEarlyState, a 2xx builds a confirmed dialog, and a code of 300 or more terminates it.
 * createWholeDialog is the shared step that fixes route set, dialog ID and reference count before
 * the switch, and it must run under the dialog's lock. The early state also follows BYE reference
 * counts and subscriptions, then hands each event to a configured listener.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.ClientTransaction;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.ContactHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

/**
 * Server dialog state machines.
 */
class ServerDialog extends DialogBase
{
    public ServerDialog(Tracer parent, ServerTransaction requestTransaction, AbstractDialogSupport dialogManager)
            throws SipException
    {
        super(parent, (TransactionBase)requestTransaction, dialogManager, true);

        synchronized(this)
        {
            // The first behaviour is set while holding the dialog's own monitor, the same lock
            // createWholeDialog asserts, so every state switch happens under it.
            setBehaviour(new UasTryingState());
        }
    }

    @Override
    public boolean isServer()
    {
        return true;
    }

    /**
     * Create the dialog from a response: dialog ID and route set, then switch
     * to the given behaviour.
     * ALWAYS called while this is locked.  This is <em>not</em> thread safe.
     */
    @Override
    protected void createWholeDialog(SipResponse response, DialogBehaviour behaviour)
    {
        // The assertion only runs when assertions are enabled; callers must hold the lock either
        // way.
        assert Thread.holdsLock(this);

        // The route set comes from the Record-Route headers of the response being sent.
        createRouteSet(response.getHeaders(RecordRouteHeader.NAME));

        String toTag = response.getTo().getTag();
        // A response without a To tag gives an empty string rather than null as the ID part; the
        // trying and proceeding states reach here with a tag for provisional responses, but a 2xx
        // is accepted without one.
        updateDialogID(toTag == null ? "" : toTag);

        // A response to a subscription-creating method records a confirmed subscription; any other
        // method takes one reference, which a later BYE in the early state gives back through
        // decrementRefCount.
        if(createsSubscription(response.getCSeq().getMethod()))
        {
            subscriptionConfirmed(response);
        }
        else
        {
            incrementRefCount();
        }

        // The switch comes last, so the new state starts with route set, ID and count already in
        // place.
        setBehaviour(behaviour);
    }

    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Initial "trying" state for UAS dialogs.
     */
    protected class UasTryingState extends DialogBehaviour
    {
        protected UasTryingState()
        {
        }

        @Override
        public DialogState getDialogState()
        {
            // No dialog exists yet, so this state reports no javax.sip DialogState.
            return null;
        }

        @Override
        public String toString()
        {
            return "UAS_TRYING";
        }

        @Override
        public void sendingResponse(AbstractServerTransaction transaction, SipResponse response)
        {
            // The checks go from high codes to low, so each branch only tests its lower bound: 486
            // terminates, 200 confirms, 100 or a 180 without a To tag moves to proceeding, and a
            // 183 with a To tag creates an early dialog.
            int statusCode = response.getStatusCode();
            if(statusCode >= 300)
            {
                /* No dialog established: terminate. */

                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "sending " + statusCode + " response, terminating");
                }

                // Nothing was built in this state, so terminating needs no route set or ID to be
                // undone.
                terminate();
            }
            else if(statusCode >= 200)
            {
                /* Final response created: establish confirmed dialog.
                 */

                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "sending " + statusCode + " response, creating confirmed dialog");
                }

                DialogBehaviour behaviour;

                // Only an INVITE with the filter enabled gets the retransmission filter state.
                // Every other final 2xx goes straight to ConfirmedState.
                if(retransmissionFilterEnabled && transaction.getRequest().getMethod().equals(Request.INVITE))
                {
                    behaviour = new UasRetransmissionFilterState(transaction, response);
                }
                else
                {
                    behaviour = new ConfirmedState();
                }

                // Called from within sendingResponse, so this path relies on its caller already
                // holding the dialog lock that createWholeDialog asserts.
                createWholeDialog(response, behaviour);
            }
            else if(response.getTo().getTag() == null || (statusCode == 100))
            {
                /* Provisional 100 response or response without To tag: proceeding.
                 * We move to a "PROCEEDING" state rather than an "early" state
                 * here, since no dialog yet exists.
                 */

                if(tracer.isFinestEnabled())
                {
                    String statusInfo = (statusCode == 100) ? "100" : statusCode + "-notag";
                    tracer.finest(logPrefix() + "sending " + statusInfo + " response, proceeding");
                }

                // No dialog ID or route set is made here, because an untagged response cannot
                // identify the dialog.
                setBehaviour(new UasProceedingState());
            }
            else
            {
                /* Provisional 1XX response, other than 100: early.
                 */

                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "sending " + statusCode + "-tag response, creating early dialog");
                }

                // The To tag of this provisional response becomes the dialog ID and the dialog is
                // established in its early form.
                createWholeDialog(response, new UasEarlyState());
            }
        }

        @Override
        public Response createReliableProvisionalResponse(int statusCode) throws InvalidArgumentException, SipException
        {
            // invite comes from DialogBase; only an INVITE dialog may create reliable provisional
            // responses, and the response is built from the first transaction's request.
            if(invite == false)
            {
                throw new InvalidArgumentException("cannot create reliable provisional response for non-INVITE request");
            }

            return createRel100Response((SipRequest)getFirstTransaction().getRequest(), statusCode);
        }

        @Override
        public void sendReliableProvisionalResponse(SipResponse response) throws SipException
        {
            if(invite == false)
            {
                throw new SipException("cannot send reliable provisional response for non-INVITE request");
            }

            // createWholeDialog would turn a missing tag into an empty ID, so an untagged reliable
            // response is refused before any state change.
            if(response.getTo().getTag() == null)
            {
                throw new SipException("reliable " + response.getStatusCode() + " response missing To-tag");
            }

            /* This forms an early dialog.
             */

            if(tracer.isFinestEnabled())
            {
                tracer.finest(logPrefix() + "sending reliable " + response.getStatusCode() + "-tag response, creating early dialog");
            }

            // The state becomes early before sendRel100Response runs, so if sending throws the
            // dialog stays early.
            createWholeDialog(response, new UasEarlyState());

            /* Complete the procedure for sending a reliable provisional response.
             */

            sendRel100Response((AbstractServerTransaction)getFirstTransaction(), response);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////

    /**
     * UAS "proceeding" state, entered from the "trying" state when a 100 response
     * or a provisional response without a To-tag is sent. There is no transition
     * from this state back to the "trying" state.
     */
    protected class UasProceedingState extends DialogBehaviour
    {
        protected UasProceedingState()
        {
        }

        @Override
        public DialogState getDialogState()
        {
            // Like trying, proceeding has no dialog and so no DialogState.
            return null;
        }

        @Override
        public String toString()
        {
            return "UAS_PROCEEDING";
        }

        @Override
        public void sendingResponse(AbstractServerTransaction transaction, SipResponse response)
        {
            int statusCode = response.getStatusCode();
            // Same classification as the trying state, except that another 100 or untagged
            // provisional response leaves this state as it is; there is no way back to trying.
            if(statusCode >= 300)
            {
                /* Final response: terminate (no dialog established yet).
                 */

                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "sending " + statusCode + " response, terminating");
                }

                terminate();
            }
            else if(statusCode >= 200)
            {
                /* Final response created: establish confirmed dialog.
                 */

                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "sending " + statusCode + " response, creating confirmed dialog");
                }

                DialogBehaviour behaviour;

                if(retransmissionFilterEnabled && transaction.getRequest().getMethod().equals(Request.INVITE))
                {
                    behaviour = new UasRetransmissionFilterState(transaction, response);
                }
                else
                {
                    behaviour = new ConfirmedState();
                }

                createWholeDialog(response, behaviour);
            }
            else if(response.getTo().getTag() == null || (statusCode == 100))
            {
                /* Provisional 100 response or response without To tag: still proceeding.
                 */

                if(tracer.isFinestEnabled())
                {
                    String statusInfo = (statusCode == 100) ? "100" : statusCode + "-notag";
                    tracer.finest(logPrefix() + "sending " + statusInfo + " response, no change");
                }
            }
            else
            {
                /* Provisional 1XX response, other than 100: early.
                 */

                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "sending " + statusCode + "-tag response, creating early dialog");
                }

                createWholeDialog(response, new UasEarlyState());
            }
        }

        @Override
        public Response createReliableProvisionalResponse(int statusCode) throws InvalidArgumentException, SipException
        {
            if(invite == false)
            {
                throw new InvalidArgumentException("cannot create reliable provisional response for non-INVITE request");
            }

            return createRel100Response((SipRequest)getFirstTransaction().getRequest(), statusCode);
        }

        @Override
        public void sendReliableProvisionalResponse(SipResponse response) throws SipException
        {
            if(invite == false)
            {
                throw new SipException("cannot send reliable provisional response for non-INVITE request");
            }

            if(response.getTo().getTag() == null)
            {
                throw new SipException("reliable " + response.getStatusCode() + " response missing To-tag");
            }

            /* This forms an early dialog.
             */

            if(tracer.isFinestEnabled())
            {
                tracer.finest(logPrefix() + "sending reliable " + response.getStatusCode() + "-tag response, creating early dialog");
            }

            createWholeDialog(response, new UasEarlyState());

            /* Complete the procedure for sending a reliable provisional response.
             */

            sendRel100Response((AbstractServerTransaction)getFirstTransaction(), response);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////

    /**
     * UAS early state.
     */
    protected class UasEarlyState extends DialogBehaviour
    {
        protected UasEarlyState()
        {
        }

        @Override
        protected void onExit()
        {
            // Every switch out of the early state, whether to confirmed or terminated, stops the
            // rel100 timers through this hook.
            stopRel100Timers();
        }

        @Override
        public DialogState getDialogState()
        {
            // The only UAS state here that reports a DialogState, since a dialog ID exists from
            // its creation.
            return DialogState.EARLY;
        }

        @Override
        public String toString()
        {
            return "UAS_EARLY";
        }

        @Override
        public void sendRequest(ClientTransaction transaction) throws SipException
        {
            Request request = transaction.getRequest();
            String method = request.getMethod();

            if(method.equals(Request.BYE))
            {
                // A BYE is refused while early; all other in-dialog requests go out through
                // dialogSendRequest.
                throw new SipException("cannot send BYE in " + this + " state");
            }

            dialogSendRequest(transaction);
        }

        @Override
        public void sendingResponse(AbstractServerTransaction transaction, SipResponse response)
        {
            int statusCode = response.getStatusCode();

            // Only the transaction that created the dialog can confirm or end it; responses on
            // other server transactions affect subscriptions only.
            if(transaction == getFirstTransaction())
            {
                /* A 2xx final response to the initial request moves the
                 * early dialog to confirmed.
                 */

                if(statusCode >= 300)
                {
                    if(tracer.isFinestEnabled())
                    {
                        tracer.finest(logPrefix() + "sending " + statusCode + " response to initial request, terminating");
                    }

                    terminate();
                }
                else if(statusCode >= 200)
                {
                    if(tracer.isFinestEnabled())
                    {
                        tracer.finest(logPrefix() + "sending " + statusCode + " response to initial request, creating confirmed dialog");
                    }

                    // The dialog ID was fixed when the early dialog formed, so only the route set
                    // is rebuilt here from the 2xx; createWholeDialog is not called and the
                    // reference count is not taken again.
                    createRouteSet(response.getHeaders(RecordRouteHeader.NAME));

                    DialogBehaviour behaviour;

                    if(retransmissionFilterEnabled && transaction.getRequest().getMethod().equals(Request.INVITE))
                    {
                        behaviour = new UasRetransmissionFilterState(transaction, response);
                    }
                    else
                    {
                        behaviour = new ConfirmedState();
                    }

                    setBehaviour(behaviour);
                }
                else
                {
                    if(tracer.isFinestEnabled())
                    {
                        // A further provisional response to the initial request keeps the early
                        // state.
                        tracer.finest(logPrefix() + "sending " + statusCode + " response to initial request, no change");
                    }
                }
            }
            else
            {
                /* Response to a request which creates a subscription: subscription
                 * state event.
                 */

                String method = response.getCSeq().getMethod();
                // Provisional responses to subscription-creating methods, and all responses to
                // other methods, change nothing.
                if(createsSubscription(method))
                {
                    if(statusCode >= 300)
                    {
                        if(tracer.isFinestEnabled())
                        {
                            tracer.finest(logPrefix() + "sending " + statusCode + " response to " + method + ", subscription failed");
                        }

                        subscriptionFailed(response);
                    }
                    else if(statusCode >= 200)
                    {
                        if(tracer.isFinestEnabled())
                        {
                            tracer.finest(logPrefix() + "sending " + statusCode + " response to " + method + ", subscription succeeded");
                        }

                        subscriptionConfirmed(response);
                    }
                }
            }
        }

        @Override
        public boolean processRequest(SipRequest request, AbstractServerTransaction transaction)
        {
            // When either check fails, processing stops and true is returned, so the listener is
            // not called for that request.
            if(checkPrack(request, transaction) == false)
            {
                return true;
            }

            /* Check the remote sequence number.
             */
            if(checkRemoteSeq(request, transaction) == false)
            {
                return true;
            }

            /* Check for dialog interactions.
             */
            boolean terminating = false;
            String method = request.getMethod();

            if(method.equals(Request.BYE))
            {
                /* If this is a BYE request then decrement the reference count.
                 * If the reference count reaches zero then terminate the dialog.
                 */
                if(decrementRefCount())
                {
                    if(tracer.isFinestEnabled())
                    {
                        tracer.finest(logPrefix() + "received BYE, terminating dialog");
                    }

                    terminating = true;
                }
                else
                {
                    if(tracer.isFinestEnabled())
                    {
                        tracer.finest(logPrefix() + "received BYE, subscriptions active, NOT terminating dialog");
                    }

                    terminating = false;
                }
            }
            else if(method.equals(Request.UPDATE))
            {
                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "received UPDATE request, target refresh");
                }
                // An UPDATE is a target refresh: its Contact, when present, becomes the remote
                // target; without a Contact the old target is kept.
                ContactHeader contact = request.getContact();
                if(contact != null)
                {
                    setRemoteTarget(contact.getAddress());
                }
            }
            else if(createsSubscription(method))
            {
                /* Add the request to the list of "subscriptions in progress".
                 */
                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "received " + method + " request, add pending subscription");
                }

                addPendingSubscription(request);
            }
            else if(method.equals(Request.NOTIFY))
            {
                /* A terminated subscription terminates the dialog if no
                 * subscriptions remain active.
                 */
                SubscriptionStateHeader ssHeader = (SubscriptionStateHeader)request.getHeader(SubscriptionStateHeader.NAME);
                // The state name is compared ignoring case; a NOTIFY without a Subscription-State
                // header changes nothing.
                if(ssHeader != null && ssHeader.getState().equalsIgnoreCase("Terminated"))
                {
                    if(tracer.isFinestEnabled())
                    {
                        tracer.finest(logPrefix() + "received NOTIFY request with Subscription-State: terminated");
                    }

                    // The result of subscriptionTerminated decides termination, just as
                    // decrementRefCount does for BYE.
                    terminating = subscriptionTerminated(request);

                    if(tracer.isFinestEnabled())
                    {
                        tracer.finest(logPrefix() + (terminating ? "no subscriptions active, terminating dialog" : "subscriptions active, NOT terminating dialog"));
                    }
                }
            }
            else
            {
                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "received " + method + " request, no change");
                }
            }

            /* Terminate if required, then pass the event to the listener, if any.
             */
            if(terminating)
            {
                // The dialog is terminated before the listener is told, so the listener already
                // sees it terminated.
                terminate();
            }

            // Without a listener false is returned, telling the caller nobody consumed the
            // request, although the state changes above have already been applied.
            if(isListenerConfigured())
            {
                if(terminating)
                {
                    listenerDialogTerminated(transaction, request);
                }
                else
                {
                    listenerProcessRequest(transaction, request);
                }
            }
            else
            {
                return false;
            }

            return true;
        }

        @Override
        public boolean processResponse(SipResponse response, AbstractClientTransaction transaction)
        {
            int statusCode = response.getStatusCode();
            String method = transaction.getRequest().getMethod();

            // Only 2xx responses refresh the target or confirm a subscription; 1xx responses, and
            // failures to methods that create no subscription, fall to the last branch.
            if(statusCode >= 200 && statusCode < 300)
            {
                /* Target refresh or subscription success.
                 */

                if(method.equals(Request.UPDATE))
                {
                    if(tracer.isFinestEnabled())
                    {
                        tracer.finest(logPrefix() + "received " + statusCode + " response to UPDATE, target refresh");
                    }

                    ContactHeader contact = response.getContact();
                    if(contact != null)
                    {
                        setRemoteTarget(contact.getAddress());
                    }
                }
                else if(createsSubscription(method))
                {
                    if(tracer.isFinestEnabled())
                    {
                        tracer.finest(logPrefix() + "received " + statusCode + " response to " + method + ", subscription succeeded");
                    }

                    subscriptionConfirmed(response);
                }
            }
            else if(statusCode >= 300 && createsSubscription(method))
            {
                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "received " + statusCode + " response to " + method + ", subscription failed");
                }

                subscriptionFailed(response);
            }
            else
            {
                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "received " + statusCode + " response to in-dialog request, no change");
                }
            }

            // As with requests, false means no listener took the response; the state changes above
            // stay applied.
            if(isListenerConfigured() == false)
            {
                return false;
            }

            listenerProcessResponse(transaction, response);
            return true;
        }

        @Override
        public Response createReliableProvisionalResponse(int statusCode) throws InvalidArgumentException, SipException
        {
            if(invite == false)
            {
                throw new InvalidArgumentException("cannot create reliable provisional response for non-INVITE request");
            }

            return createRel100Response((SipRequest)getFirstTransaction().getRequest(), statusCode);
        }

        @Override
        public void sendReliableProvisionalResponse(SipResponse response) throws SipException
        {
            if(invite == false)
            {
                throw new SipException("cannot send reliable provisional response for non-INVITE request");
            }

            // The dialog is already early, so unlike the trying and proceeding states there is no
            // To-tag check and no createWholeDialog before sending.
            sendRel100Response((AbstractServerTransaction)getFirstTransaction(), response);
        }
    }
}
