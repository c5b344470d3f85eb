/*
 * Runs the client side of a SIP dialog as a state machine. Each response to the initial request
 * moves the dialog from UAC_TRYING to UAC_PROCEEDING, to an early dialog, to a confirmed dialog,
 * or to termination. The states are inner DialogBehaviour classes swapped with setBehaviour.
 * createWholeDialog fills the remote target, route set and dialog id from a 2xx response or a
 * tagged provisional response. Dialogs forked from a main dialog start straight in the early or
 * confirmed state. Each process and timeout method returns isListenerConfigured(), which tells the
 * caller whether a listener was given the event.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.ClientTransaction;
import javax.sip.DialogState;
import javax.sip.SipException;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.message.Request;
import javax.slee.facilities.Tracer;

//
//  UAC dialog - client dialog
//
class ClientDialogActivity extends DialogBase
{
    //--------------------------------------------------------------------------
    // Construction/initialisation operations.

    ClientDialogActivity(Tracer tracer, ClientTransaction clientTransaction, AbstractDialogSupport config) throws SipException
    {
        // The transaction must be a TransactionBase. Initial state is UAC_TRYING.
        super(tracer, (TransactionBase)clientTransaction, config, false);
        // The state is set while holding the dialog's monitor, the same lock that
        // createWholeDialog asserts, so state changes are all made under one lock.
        synchronized(this)
        {
            setBehaviour(new UacTryingState());
        }
    }

    ClientDialogActivity(ClientDialogActivity main, SipResponse response, String localTag, AbstractDialogSupport resourceAdaptor)
    {
        super(main, response, localTag, resourceAdaptor);
        synchronized(this)
        {
            // A forked dialog picks its state from the response that created it. For example, 200
            // gives a FilteringConfirmedState seeded with that response's CSeq number, and 180
            // gives UacEarlyState. Here the filtering state is used without checking
            // retransmissionFilterEnabled.
            setBehaviour(response.getStatusCode() >= 200
                    ? new FilteringConfirmedState(response.getCSeq().getSeqNumber())
                    : new UacEarlyState());
        }
        if(tracer.isFinestEnabled())
            tracer.finest(logPrefix() + "new forked dialog");
    }

    @Override
    public boolean isServer()
    {
        return false;
    }

    //--------------------------------------------------------------------------
    // Protected/private operations.

    /**
     * Create a UAC dialog when a 2xx or multiple-tag response is
     * received from the TC.  This sets the dialog's state to the given state.
     */
    @Override
    protected void createWholeDialog(SipResponse response, DialogBehaviour newState)
    {
        // Every caller must already hold this dialog's monitor, so the state methods that call
        // createWholeDialog are themselves expected to run under that lock.
        assert Thread.holdsLock(this);

        // remote target (per RFC3261 12.1.2)

        ContactHeader contactHeader = response.getContact();
        // If the response has no Contact, the remote target falls back to the request-URI of the
        // first transaction's request, wrapped in a NameAddress.
        if(contactHeader == null)
        {
            if(tracer.isFinestEnabled())
                tracer.finest(logPrefix() + "no contact header in response, using request-URI for remote target");

            Request request = getFirstTransaction().getRequest();
            URI requestUri = request.getRequestURI();
            NameAddress address = new NameAddress(requestUri);
            setRemoteTarget(address);
        }
        else
        {
            setRemoteTarget(contactHeader.getAddress());
        }

        // route set (per RFC3261 12.1.2)
        createRouteSet(response.getHeaders("Record-Route"));

        // set dialog-id
        String remoteTag = response.getTo().getTag();
        // A response without a To tag still produces a dialog id, using an empty remote tag.
        updateDialogID(remoteTag == null ? "" : remoteTag);

        // When the response's CSeq method creates a subscription, the usage is recorded through
        // subscriptionConfirmed. Otherwise incrementRefCount takes the reference that a later BYE
        // releases through decrementRefCount in UacEarlyState.
        if(createsSubscription(response.getCSeq().getMethod()))
        {
            subscriptionConfirmed(response);
        }
        else
        {
            incrementRefCount();
        }

        // The new state is installed only after the target, route set and id are in place.
        setBehaviour(newState);
    }

    //--------------------------------------------------------------------------
    // State classes

    /**
     * UAC state before any response to the initial request was received.
     */
    protected class UacTryingState extends DialogBehaviour
    {
        protected UacTryingState() {}

        @Override
        public DialogState getDialogState()
        {
            return null;
        }

        @Override
        public String toString()
        {
            return "UAC_TRYING";
        }

        @Override
        public void sendingResponse(AbstractServerTransaction serverTransaction, SipResponse response)
        {
            // No dialog exists yet on the client side, so sending a response is refused with an
            // exception instead of being ignored.
            throw new IllegalStateException("cannot send responses in " + this + " state");
        }

        @Override
        public boolean onTimeout(ClientTransaction clientTransaction)
        {
            // A timeout before any response ends the dialog. The listener is told about the setup
            // timeout, and the return value reports whether it was told.
            if(tracer.isFinestEnabled())
                tracer.finest(logPrefix() + "initial request timed out, terminating");

            terminate();
            if(isListenerConfigured())
            {
                listenerDialogSetupTimedOut((AbstractClientTransaction)clientTransaction);
                return true;
            }
            return false;
        }

        @Override
        public boolean processResponse(final SipResponse response, AbstractClientTransaction clientTransaction)
        {
            // Response statuses are sorted from the top down. For example, 486 terminates the
            // dialog; 200 confirms it; 180 with a To tag creates an early dialog; 100, even with a
            // tag, or 183 without a tag, moves to UAC_PROCEEDING.
            int status = response.getStatusCode();

            if(status >= 300)
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "received "+status+" response, terminating");

                terminate();
                if(isListenerConfigured())
                    listenerDialogSetupFailed(clientTransaction, response);
            }
            else if(status >= 200)
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "received "+status+" response, creating confirmed dialog");

                // With the retransmission filter on, the confirmed state is given the 2xx CSeq
                // number so it can filter repeats of that response.
                createWholeDialog(response, retransmissionFilterEnabled ?
                        (DialogBehaviour)new FilteringConfirmedState(response.getCSeq().getSeqNumber()) :
                        (DialogBehaviour)new ConfirmedState());

                if(isListenerConfigured())
                    listenerDialogSetupConfirmed(clientTransaction, response);
            }
            else if(response.getTo().getTag() != null && status != 100)
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "received "+status+"-tag response, creating early dialog");

                createWholeDialog(response, new UacEarlyState());

                if(isListenerConfigured())
                    listenerDialogSetupEarly(clientTransaction, response);
            }
            else
            {
                if(tracer.isFinestEnabled())
                {
                    String errstr = status == 100 ? "100" : status+"-notag";
                    tracer.finest(logPrefix() + "received "+errstr+" response, proceeding");
                }

                // Only a 100 or an untagged provisional response reaches this branch. No dialog
                // fields are set, so the remote target and id stay unset.
                setBehaviour(new UacProceedingState());

                if(isListenerConfigured())
                    listenerProcessResponse(clientTransaction, response);
            }

            return isListenerConfigured();
        }
    }

    /**
     * Active after a 100 or an untagged provisional response. It handles responses the same way
     * UacTryingState does, except that another untagged provisional response leaves the state
     * unchanged instead of switching it again.
     */
    protected class UacProceedingState extends DialogBehaviour
    {
        protected UacProceedingState() {}

        @Override
        public DialogState getDialogState()
        {
            return null;
        }

        @Override
        public String toString()
        {
            return "UAC_PROCEEDING";
        }

        @Override
        public void sendingResponse(AbstractServerTransaction serverTransaction, SipResponse response)
        {
            // As in UAC_TRYING, there is no dialog to answer within, so responses are refused.
            throw new IllegalStateException("cannot send responses in " + this + " state");
        }

        @Override
        public boolean onTimeout(ClientTransaction clientTransaction)
        {
            if(tracer.isFinestEnabled())
                tracer.finest(logPrefix() + "initial request timed out, terminating");

            terminate();
            if(isListenerConfigured())
            {
                listenerDialogSetupTimedOut((AbstractClientTransaction)clientTransaction);
                return true;
            }
            return false;
        }

        @Override
        public boolean processResponse(final SipResponse response, AbstractClientTransaction clientTransaction)
        {
            int status = response.getStatusCode();

            // Same ordering as in UacTryingState: 300 and up terminates, 2xx confirms, a tagged
            // non-100 1xx creates an early dialog, and anything else only reaches the listener.
            if(status >= 300)
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "received "+status+" response, terminating");

                terminate();
                if(isListenerConfigured())
                    listenerDialogSetupFailed(clientTransaction, response);
            }
            else if(status >= 200)
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "received "+status+" response, creating confirmed dialog");

                createWholeDialog(response, retransmissionFilterEnabled ?
                        (DialogBehaviour)new FilteringConfirmedState(response.getCSeq().getSeqNumber()) :
                        (DialogBehaviour)new ConfirmedState());
                if(isListenerConfigured())
                    listenerDialogSetupConfirmed(clientTransaction, response);
            }
            else if(response.getTo().getTag() != null && status != 100)
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "received "+status+"-tag response, creating early dialog");

                createWholeDialog(response, new UacEarlyState());
                if(isListenerConfigured())
                    listenerDialogSetupEarly(clientTransaction, response);
            }
            else
            {
                if(tracer.isFinestEnabled())
                {
                    String errstr = status == 100 ? "100" : status+"-notag";
                    tracer.finest(logPrefix() + "received "+errstr+" response, no change");
                }

                // The state is left unchanged; the response only goes to the listener.
                if(isListenerConfigured())
                    listenerProcessResponse(clientTransaction, response);
            }

            return isListenerConfigured();
        }
    }

    /**
     * The early dialog created from a tagged provisional response. In-dialog requests can be sent
     * in this state. Responses on the first transaction can still confirm or end the dialog, and
     * responses on other transactions update the target or subscriptions.
     */
    protected class UacEarlyState extends DialogBehaviour
    {
        protected UacEarlyState() {}

        @Override
        public DialogState getDialogState()
        {
            return DialogState.EARLY;
        }

        @Override
        public String toString()
        {
            return "UAC_EARLY";
        }

        @Override
        public void sendRequest(ClientTransaction clientTransaction) throws SipException
        {
            // Unlike the earlier states, requests are sent within the dialog here, because the
            // remote target, route set and id are already known.
            dialogSendRequest(clientTransaction);
        }

        @Override
        public boolean processRequest(SipRequest request, AbstractServerTransaction serverTransaction)
        {
            // A request that fails the remote CSeq check returns true, which reports it as
            // handled, without changing state or reaching the listener.
            if(!checkRemoteSeq(request, serverTransaction))
                return true;

            String method = request.getMethod();
            boolean terminate = false;

            if(method.equals(Request.BYE))
            {
                // BYE ends the dialog only when decrementRefCount reports that no usage remains.
                // Otherwise active subscriptions keep the dialog alive.
                if(decrementRefCount())
                {
                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() + "received BYE, terminating dialog");

                    terminate = true;
                }
                else if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "received BYE, subscriptions active, NOT terminating dialog");
                }
            }
            else if(method.equals(Request.UPDATE))
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "received UPDATE request, target refresh");

                // An UPDATE is a target refresh: its Contact, when present, replaces the remote
                // target. Without a Contact, the old target is kept.
                ContactHeader contact = request.getContact();
                if(contact != null)
                    setRemoteTarget(contact.getAddress());
            }
            else if(createsSubscription(method))
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "received "+method+" request, add pending subscription");

                // A subscription-creating request is recorded as pending. Its final response, seen
                // in sendingResponse, later confirms or fails it.
                addPendingSubscription(request);
            }
            else if(method.equals(Request.NOTIFY))
            {
                SubscriptionStateHeader sstate = (SubscriptionStateHeader)request.getHeader(SubscriptionStateHeader.NAME);
                // Only a NOTIFY whose Subscription-State is terminated (compared ignoring case)
                // affects the dialog. subscriptionTerminated decides whether that was the last
                // usage.
                if(sstate != null && sstate.getState().equalsIgnoreCase(SubscriptionStateHeader.TERMINATED))
                {
                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() + "received NOTIFY request with Subscription-State: terminated");

                    terminate = subscriptionTerminated(request);

                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() + (terminate ?
                                "no subscriptions active, terminating dialog" :
                                "subscriptions active, NOT terminating dialog"));
                }
            }
            else
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "received " + method + " request, no change");
            }

            // The dialog is terminated before the listener is called, so the listener already sees
            // the terminated dialog.
            if(terminate)
                terminate();

            // When the request ended the dialog, the listener receives a dialog-terminated
            // callback instead of the plain request.
            if(isListenerConfigured())
            {
                if(terminate)
                    listenerDialogTerminated(serverTransaction, request);
                else
                    listenerProcessRequest(serverTransaction, request);

                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean processResponse(SipResponse response, AbstractClientTransaction clientTransaction)
        {
            int status = response.getStatusCode();

            // The transaction that created the dialog is recognised by identity. Its responses can
            // still end or confirm the dialog, while other transactions only carry in-dialog
            // requests.
            if(clientTransaction == getFirstTransaction())
            {
                // clientTransaction is the initial request's transaction

                if(status >= 300)
                {
                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() + "received "+status+" response to initial request, terminating");

                    terminate();
                    if(isListenerConfigured())
                        listenerDialogSetupFailed(clientTransaction, response);
                }
                else if(status >= 200)
                {
                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() + "received "+status+" response to initial request, creating confirmed dialog");

                    // As in the earlier states, the filter flag chooses between a filtering
                    // confirmed state and a plain one.
                    DialogBehaviour newState = retransmissionFilterEnabled ?
                            (DialogBehaviour)new FilteringConfirmedState(response.getCSeq().getSeqNumber()) :
                            (DialogBehaviour)new ConfirmedState();
                    // createWholeDialog is not called here. The early dialog already set dialog id
                    // and took its reference; the route set is rebuilt from the 2xx and the remote
                    // target is refreshed from its Contact when present.
                    setBehaviour(newState);
                    // The route set is rebuilt from the 2xx's Record-Route headers, replacing the
                    // one taken from the provisional response.
                    createRouteSet(response.getHeaders("Record-Route"));
                    ContactHeader contact = response.getContact();
                    if(contact != null)
                        setRemoteTarget(contact.getAddress());

                    if(isListenerConfigured())
                        listenerDialogSetupConfirmed(clientTransaction, response);
                }
                else
                {
                    // Further provisional responses on the first transaction leave the early
                    // dialog unchanged.
                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() + "received "+status+"  response to initial request, no change");

                    if(isListenerConfigured())
                        listenerProcessResponse(clientTransaction, response);
                }
            }
            else
            {
                // 2xx = success
                // 3xx-6xx = failure

                String method = clientTransaction.getRequest().getMethod();

                // For in-dialog transactions, only 2xx responses change anything. A 2xx to UPDATE
                // refreshes the target from its Contact, and a 2xx to a subscription-creating
                // method confirms the subscription.
                if(status >= 200 && status < 300)
                {
                    if(method.equals(Request.UPDATE))
                    {
                        if(tracer.isFinestEnabled())
                            tracer.finest(logPrefix() + "received "+status+" response to UPDATE, target refresh");

                        ContactHeader contact = response.getContact();
                        if(contact != null)
                            setRemoteTarget(contact.getAddress());
                    }
                    else if(createsSubscription(method))
                    {
                        if(tracer.isFinestEnabled())
                            tracer.finest(logPrefix() + "received "+status+" response to "+method+", subscription succeeded");

                        subscriptionConfirmed(response);
                    }
                }
                else if(status >= 300 && createsSubscription(method))
                {
                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() + "received "+status+" response to "+method+", subscription failed");

                    subscriptionFailed(response);
                }
                else
                {
                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() + "received "+status+" response to in-dialog request, no change");
                }

                // The listener receives every in-dialog response, whichever branch was taken.
                if(isListenerConfigured())
                    listenerProcessResponse(clientTransaction, response);
            }

            return isListenerConfigured();
        }

        /**
         * Called to send an in-dialog SIP response.
         * A final response to a subscription-creating request confirms
         * or fails the subscription.
         */
        @Override
        public void sendingResponse(AbstractServerTransaction serverTransaction, SipResponse response)
        {
            // The method comes from the response's CSeq, so the response is matched to the request
            // it answers. Provisional responses have no effect here.
            int status = response.getStatusCode();
            String method = response.getCSeq().getMethod();
            if(createsSubscription(method))
            {
                // For example, a 403 to a subscription-creating request fails the subscription,
                // and a 200 confirms it.
                if(status >= 300)
                {
                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() +
                            "sending "+status+" response to "+method+", subscription failed");

                    subscriptionFailed(response);
                }
                else if(status >= 200)
                {
                    if(tracer.isFinestEnabled())
                        tracer.finest(logPrefix() +
                            "sending "+status+" response to "+method+", subscription succeeded");

                    subscriptionConfirmed(response);
                }
            }
        }

        @Override
        public boolean onTimeout(ClientTransaction clientTransaction)
        {
            // Only a timeout of the first transaction ends the dialog. Timeouts of other in-dialog
            // requests are just passed to the listener.
            if(clientTransaction == getFirstTransaction())
            {
                if(tracer.isFinestEnabled())
                    tracer.finest(logPrefix() + "initial request timed out, terminating");

                terminate();
                if(isListenerConfigured())
                {
                    listenerDialogSetupTimedOut((AbstractClientTransaction)clientTransaction);
                    return true;
                }
                return false;
            }

            if(isListenerConfigured())
            {
                listenerProcessTimeout((AbstractClientTransaction)clientTransaction);
                return true;
            }
            return false;
        }
    }
}
