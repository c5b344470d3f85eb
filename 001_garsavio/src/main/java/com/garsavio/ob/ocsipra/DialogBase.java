/*
 * Holds one SIP dialog's identity, CSeq counters, remote target, route set, usage count and
 * pending reliable provisional responses, and forwards each event to the current DialogBehaviour.
 * The dialog manager and the transactions call the synchronized event methods (processRequest,
 * processResponse, filterAck, transactionSendResponse, transactionTimedOut); each of them only
 * forwards to behaviour. A state change goes through setBehaviour, which runs the old state's
 * onExit before the new state's onEnter. Usages are counted in refCount: subscriptions add to it,
 * and so does a fork; BYE (when terminateOnBye holds) and terminating NOTIFYs take from it, and a
 * count that reaches zero there ends the dialog through terminate. Retransmission timers run on
 * the first transaction's scheduler and take the dialog lock again before touching state, so they
 * are serialized with the event methods.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.DialogListener;
import com.garsavio.javax.sip.header.OCHeaderFactory;
import com.garsavio.javax.sip.header.RAckHeader;
import com.garsavio.javax.sip.header.RSeqHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogDoesNotExistException;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.TransactionDoesNotExistException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.OptionTag;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RequireHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.SupportedHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

/**
 * A JAIN SIP dialog of the stack (RFC 3261 section 12): identity, sequence numbers, remote target
 * and route set, and the reliable provisional responses of RFC 3262 on the UAS side. Each event is
 * passed to the current DialogBehaviour; ServerDialog and ClientDialogActivity hold the states
 * before the dialog is confirmed, this class the confirmed ones. The events of one dialog are
 * handled under its lock.
 */
abstract class DialogBase implements Dialog
{
    /**
     * A dialog created by the first transaction of a dialog-creating request; it is a half dialog
     * until a response gives it its other tag.
     */
    protected DialogBase(Tracer tracer, TransactionBase firstTransaction, AbstractDialogSupport dialogManager, boolean server)
            throws SipException
    {
        SipRequest request = (SipRequest)firstTransaction.getRequest();
        // The From tag becomes one half of the dialog ID, so a request without one cannot make a
        // dialog and creation is refused before any field is set.
        String fromTag = request.getFrom().getTag();
        if(fromTag == null)
        {
            throw new SipException("dialog-creating request has no From tag");
        }

        this.tracer = tracer;
        this.manager = dialogManager;
        this.firstTransaction = firstTransaction;
        this.server = server;
        // Only the first request's method decides this; a dialog created by SUBSCRIBE or REFER
        // keeps invite false even if an INVITE is sent in it later.
        this.invite = Request.INVITE.equals(request.getMethod());
        // The filter setting is taken once, from the first transaction, and holds for the dialog's
        // whole life; the settings of later transactions are not consulted.
        this.retransmissionFilterEnabled = firstTransaction.isRetransmissionFilterEnabled();
        this.callId = request.getCallId();
        // The transport of the request's Via is kept so that buildRequest puts the same transport
        // in the Via of every later in-dialog request.
        this.transportName = request.getVia().getTransport();
        URI requestUri = request.getRequestURI();
        // Only a SIP URI can make the dialog secure; a non-SIP Request-URI such as a tel URI gives
        // false whatever transport was used.
        this.secure = requestUri.isSipURI() && ((SipURI)requestUri).isSecure();

        ContactHeader contact = request.getContact();
        // On the server side the request's To is the local party and its From the remote one, and
        // its CSeq is the first remote CSeq; the local tag stays null until updateDialogID. The
        // client side is the mirror image: the From tag is the local tag and the request's CSeq
        // the first local one.
        if(server)
        {
            localParty = request.getTo().getAddress();
            remoteParty = request.getFrom().getAddress();
            remoteTag = fromTag;
            remoteSeq = request.getCSeq().getSeqNumber();
            // Without a Contact the remote target stays null, and buildRequest then addresses
            // requests to the remote party's URI instead.
            remoteTarget = contact == null ? null : contact.getAddress();
        }
        else
        {
            localParty = request.getFrom().getAddress();
            remoteParty = request.getTo().getAddress();
            localTag = fromTag;
            localSeq = request.getCSeq().getSeqNumber();
            // On the server side localContact is filled later, by transactionSendResponse, from
            // the Contact of the first response sent.
            localContact = contact;
        }
        // This half key holds only the Call-ID and the From tag, with the server flag telling
        // which side that tag belongs to; updateDialogID completes it once the other tag is known.
        dialogId = new DialogId(callId.getCallId(), fromTag, server);
    }

    /**
     * A dialog forked from a main client dialog by a response with another To tag: it shares the
     * main dialog's local side and takes its remote side from the response. It is whole from the
     * start; the dialog manager stores it.
     */
    protected DialogBase(DialogBase main, SipResponse response, String remoteTag, AbstractDialogSupport dialogManager)
    {
        this.tracer = main.tracer;
        this.manager = dialogManager;
        // The fork shares the main dialog's first transaction, so its timers, transport and
        // dialog-creating request all come from the main dialog.
        this.firstTransaction = main.firstTransaction;
        this.server = false;
        this.invite = main.invite;
        this.retransmissionFilterEnabled = main.retransmissionFilterEnabled;
        this.callId = main.callId;
        this.transportName = main.transportName;
        this.secure = main.secure;
        this.localParty = main.localParty;
        this.remoteParty = main.remoteParty;
        this.localTag = main.localTag;
        this.localSeq = main.localSeq;
        this.localContact = main.localContact;
        // The listener is copied once; a later setListener on the main dialog does not reach this
        // fork.
        this.listener = main.listener;
        this.remoteTag = remoteTag;
        // A fork has both tags from the start, so its key is whole at once and updateDialogID is
        // never needed for it.
        this.dialogId = new ClonedHeader(callId.getCallId(), localTag, remoteTag);

        ContactHeader contact = response.getContact();
        // Without a Contact in the response, the Request-URI of the first request, wrapped in a
        // NameAddress, becomes the remote target.
        remoteTarget = contact != null ? contact.getAddress() : new NameAddress(firstTransaction.getRequest().getRequestURI());
        // server is false here, so createRouteSet reverses the response's Record-Route headers.
        createRouteSet(response.getHeaders(RecordRouteHeader.NAME));
        // A fork made by a 2xx to SUBSCRIBE or REFER counts its usage through
        // subscriptionConfirmed, which finds the key through the first request's CSeq because this
        // new dialog has no pending entries; any other fork counts one usage directly, so a later
        // BYE brings refCount to zero.
        if(createsSubscription(response.getCSeq().getMethod()))
        {
            subscriptionConfirmed(response);
        }
        else
        {
            incrementRefCount();
        }
    }

    /**
     * Makes the half dialog whole from a response (route set, dialog ID, usage) and enters the
     * given state. Called with this dialog locked.
     */
    protected abstract void createWholeDialog(SipResponse response, DialogBehaviour behaviour);

    //--------------------------------------------------------------------------
    // Events from the dialog manager and the transactions

    HalfDialogKey getInternalDialogId()
    {
        // Read without the dialog lock; before updateDialogID this is the half key, afterwards the
        // whole one.
        return dialogId;
    }

    synchronized void setListener(DialogListener listener)
    {
        this.listener = listener;
    }

    synchronized boolean filterAck(SipRequest ack, AbstractServerTransaction transaction)
    {
        // A false result tells the caller the state did not take the ACK; the base DialogBehaviour
        // always answers false.
        return behaviour.filterAck(ack, transaction);
    }

    synchronized boolean processRequest(SipRequest request, AbstractServerTransaction transaction)
    {
        return behaviour.processRequest(request, transaction);
    }

    /**
     * @param transaction null for a 2xx retransmission that matched no client transaction
     */
    synchronized boolean processResponse(SipResponse response, AbstractClientTransaction transaction)
    {
        return behaviour.processResponse(response, transaction);
    }

    synchronized void transactionSendResponse(AbstractServerTransaction transaction, SipResponse response)
    {
        // On the server side the first response sent that carries a Contact fixes the local
        // Contact; once set, later responses with another Contact leave it unchanged.
        if(server && localContact == null)
        {
            localContact = response.getContact();
        }
        behaviour.sendingResponse(transaction, response);
    }

    synchronized boolean transactionTimedOut(ClientTransaction transaction)
    {
        // The state decides whether the timeout was handled; ConfirmedState also uses it to clear
        // a pending re-INVITE and to end the dialog when a BYE timed out.
        return behaviour.onTimeout(transaction);
    }

    /**
     * The connection of the dialog's first transaction, which later transactions of the dialog
     * use when it is a flow.
     */
    SipTransport getTransport()
    {
        return firstTransaction.getTransport();
    }

    /**
     * True while a reliable provisional response with an SDP body has not been acknowledged: a
     * 2xx to the INVITE must wait (RFC 3262 section 3).
     */
    synchronized boolean hasUnacknowledgeRel100SDP()
    {
        // The map holds at most one entry, since sendRel100Response puts one only when it is
        // empty; entries leave it on a matching PRACK or on expiry.
        for(Rel100Response pending : unacknowledged.values())
        {
            if(pending.sdp)
            {
                return true;
            }
        }
        return false;
    }

    //--------------------------------------------------------------------------
    // javax.sip.Dialog

    public Address getLocalParty()
    {
        return localParty;
    }

    public Address getRemoteParty()
    {
        return remoteParty;
    }

    public synchronized Address getRemoteTarget()
    {
        return remoteTarget;
    }

    public synchronized String getDialogId()
    {
        // Before the dialog is whole one tag is null and the string then contains "null", for
        // example "abc@host:1a2b:null".
        return callId.getCallId() + ":" + localTag + ":" + remoteTag;
    }

    public CallIdHeader getCallId()
    {
        return callId;
    }

    public int getLocalSequenceNumber()
    {
        // A narrowing cast: a CSeq above Integer.MAX_VALUE wraps to a negative int, while
        // getLocalSeqNumber gives the exact value; before any local request this is -1.
        return (int)getLocalSeqNumber();
    }

    public synchronized long getLocalSeqNumber()
    {
        return localSeq;
    }

    public int getRemoteSequenceNumber()
    {
        return (int)getRemoteSeqNumber();
    }

    public synchronized long getRemoteSeqNumber()
    {
        return remoteSeq;
    }

    public synchronized Iterator getRouteSet()
    {
        // The list is copied under the lock, so the caller's iteration is not affected by a later
        // createRouteSet and cannot change the dialog's routes.
        return Collections.unmodifiableList(new ArrayList<RouteHeader>(routeSet)).iterator();
    }

    public boolean isSecure()
    {
        return secure;
    }

    public synchronized void incrementLocalSequenceNumber()
    {
        // localSeq is -1 until the first local request, so a negative value jumps to 1; otherwise
        // it rises by one, e.g. 4 becomes 5.
        localSeq = localSeq < 0 ? 1 : localSeq + 1;
    }

    /**
     * A request within the dialog (RFC 3261 section 12.2.1.1), with the next local CSeq. ACK and
     * CANCEL have their own methods.
     */
    public synchronized Request createRequest(String method) throws SipException
    {
        if(Request.ACK.equals(method) || Request.CANCEL.equals(method))
        {
            throw new SipException("use createAck or ClientTransaction.createCancel for " + method);
        }
        // A null state means no DialogBehaviour has been set yet; the check comes before the
        // increment so a refused request leaves the CSeq unchanged.
        if(getState() == null || getState() == DialogState.TERMINATED)
        {
            throw new SipException("cannot create " + method + " in " + behaviour + " state");
        }
        // The counter is raised first and the new value used, so with localSeq 4 the request gets
        // CSeq 5 and localSeq stays 5.
        incrementLocalSequenceNumber();
        return buildRequest(method, localSeq);
    }

    public synchronized Response createReliableProvisionalResponse(int statusCode) throws InvalidArgumentException, SipException
    {
        return behaviour.createReliableProvisionalResponse(statusCode);
    }

    public synchronized void sendRequest(ClientTransaction transaction) throws TransactionDoesNotExistException, SipException
    {
        if(transaction == null)
        {
            // Checked here because the state's default refusal reads transaction.getRequest() for
            // its message.
            throw new TransactionDoesNotExistException("no client transaction");
        }
        behaviour.sendRequest(transaction);
    }

    public synchronized void sendReliableProvisionalResponse(Response response) throws SipException
    {
        behaviour.sendReliableProvisionalResponse((SipResponse)response);
    }

    /**
     * A PRACK for a reliable provisional response received in this dialog (RFC 3262 section 7.2).
     */
    public synchronized Request createPrack(Response relResponse) throws DialogDoesNotExistException, SipException
    {
        if(getState() == null || getState() == DialogState.TERMINATED)
        {
            throw new DialogDoesNotExistException("no early or confirmed dialog");
        }
        SipResponse response = (SipResponse)relResponse;
        // A response without RSeq or with a final status is not a reliable provisional one. For
        // example, a 183 with RSeq 5 answering INVITE with CSeq 1 gives a PRACK with RAck "5 1
        // INVITE".
        if(response.getRSeq() == null || response.getStatusCode() >= 200)
        {
            throw new SipException("not a reliable provisional response");
        }
        try
        {
            // The PRACK takes the next local CSeq through createRequest, which repeats the state
            // check.
            Request prack = createRequest(Request.PRACK);
            CSeqHeader cseq = response.getCSeq();
            prack.setHeader(headerFactory().createRAckHeader(((RSeqHeader)response.getRSeq()).getSeq(), cseq.getSeqNumber(), cseq.getMethod()));
            return prack;
        }
        catch(SipException e)
        {
            // SipException from createRequest passes through unchanged; any other failure, such as
            // one from building the RAck header, is wrapped.
            throw e;
        }
        catch(Exception e)
        {
            throw new SipException("unable to create PRACK", e);
        }
    }

    /**
     * The ACK for a 2xx to the INVITE with the given CSeq number (RFC 3261 section 13.2.2.4).
     */
    public synchronized Request createAck(long cseq) throws InvalidArgumentException, SipException
    {
        // The ACK reuses the INVITE's CSeq number, so localSeq is not raised; zero and negative
        // numbers are refused.
        if(cseq <= 0)
        {
            throw new InvalidArgumentException("bad CSeq number: " + cseq);
        }
        // A null remote tag means no response has yet given the dialog its other tag, so the ACK
        // would have no To tag.
        if(remoteTag == null)
        {
            throw new SipException("cannot create ACK in " + behaviour + " state");
        }
        return buildRequest(Request.ACK, cseq);
    }

    /**
     * Sends an ACK for a 2xx. It is kept, and sent again when the 2xx is retransmitted.
     */
    public void sendAck(Request ack) throws SipException
    {
        // The ACK is stored under the lock but sent outside it, so the provider call is made
        // without holding the dialog; it is stored before sending, so FilteringConfirmedState can
        // resend it even if this send throws.
        synchronized(this)
        {
            lastAck = ack;
        }
        manager.getProvider().sendRequest(ack);
    }

    public synchronized DialogState getState()
    {
        // null until the first setBehaviour; createRequest and createPrack treat that like
        // TERMINATED.
        return behaviour == null ? null : behaviour.getDialogState();
    }

    public synchronized void delete()
    {
        // terminate returns at once if the dialog has already ended, so delete may be called more
        // than once.
        terminate();
    }

    public Transaction getFirstTransaction()
    {
        return firstTransaction;
    }

    public synchronized String getLocalTag()
    {
        return localTag;
    }

    public synchronized String getRemoteTag()
    {
        return remoteTag;
    }

    public void setApplicationData(Object applicationData)
    {
        // Not synchronized; the field is volatile so other threads see the latest value.
        this.applicationData = applicationData;
    }

    public Object getApplicationData()
    {
        return applicationData;
    }

    /**
     * With false, a BYE received or sent leaves the dialog to the application to end with
     * delete().
     */
    public synchronized void terminateOnBye(boolean terminateOnBye) throws SipException
    {
        // A timed-out BYE still ends the dialog whatever this flag says, because
        // ConfirmedState.onTimeout does not read it.
        this.terminateOnBye = terminateOnBye;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + dialogId + ", " + behaviour + "]";
    }

    //--------------------------------------------------------------------------
    // For the states

    protected String logPrefix()
    {
        return "[" + dialogId + "] [" + behaviour + "] ";
    }

    protected void setBehaviour(DialogBehaviour newBehaviour)
    {
        // The assertion is only checked when assertions are enabled; every caller must hold the
        // dialog lock.
        assert Thread.holdsLock(this);

        if(tracer.isFinestEnabled())
        {
            tracer.finest(logPrefix() + "-> " + newBehaviour);
        }
        // The first call has no old state; onExit of UasRetransmissionFilterState stops its timer,
        // so any state change out of it ends the 2xx retransmissions.
        if(behaviour != null)
        {
            behaviour.onExit();
        }
        behaviour = newBehaviour;
        // onEnter runs after the field is set, so a timer started there sees this state as current
        // when it fires.
        behaviour.onEnter();
    }

    /**
     * The route set from Record-Route headers: in their order on the server side, reversed on
     * the client side (RFC 3261 section 12.1).
     */
    protected void createRouteSet(ListIterator recordRoutes)
    {
        List<RouteHeader> routes = new ArrayList<RouteHeader>();
        while(recordRoutes != null && recordRoutes.hasNext())
        {
            // Each address is cloned, so a later change to the received message does not alter the
            // route set.
            Address address = (Address)((RecordRouteHeader)recordRoutes.next()).getAddress().clone();
            RouteHeader route = headerFactory().createRouteHeader(address);
            // The server keeps the order, the client puts each route in front: Record-Route A, B,
            // C gives routes C, B, A. A null iterator gives an empty route set.
            if(server)
            {
                routes.add(route);
            }
            else
            {
                routes.add(0, route);
            }
        }
        // The list is replaced whole rather than changed in place, which getRouteSet and
        // buildRequest rely on when they copy it.
        routeSet = routes;
    }

    /**
     * Completes the half dialog ID with the tag of the response that made the dialog (the remote
     * tag on the client side, the local tag on the server side) and stores the dialog as whole.
     */
    protected void updateDialogID(String tag)
    {
        // Expects dialogId to still be the half key made by the first constructor.
        DialogId halfId = (DialogId)dialogId;
        // The tag fills the side the half key lacked: the local tag on the server, which chose it
        // for its response, and the remote tag on the client, taken from the response's To.
        if(server)
        {
            localTag = tag;
        }
        else
        {
            remoteTag = tag;
        }
        dialogId = HalfDialogKey.withRemoteTag(halfId, tag);
        // Both the old half key and the new whole key are passed to the manager's
        // storeWholeDialog.
        manager.storeWholeDialog(halfId, (ClonedHeader)dialogId, this);
    }

    protected void setRemoteTarget(Address target)
    {
        remoteTarget = target;
    }

    protected boolean createsSubscription(String method)
    {
        // A REFER creates an implicit "refer" subscription, so it is counted like a SUBSCRIBE.
        return Request.SUBSCRIBE.equals(method) || Request.REFER.equals(method);
    }

    /**
     * Remembers an in-dialog SUBSCRIBE or REFER until its final response.
     */
    protected void addPendingSubscription(Request request)
    {
        // Keyed by the request's CSeq number so the final response, which carries the same CSeq,
        // finds it; a request that is neither REFER nor has an Event header is not tracked, and a
        // second request with the same CSeq replaces the entry.
        SubscriptionKey key = subscriptionOf(request);
        if(key != null)
        {
            pendingSubscriptions.put(((CSeqHeader)request.getHeader(CSeqHeader.NAME)).getSeqNumber(), key);
        }
    }

    /**
     * A 2xx to a SUBSCRIBE or REFER, received or sent: its subscription becomes a usage of the
     * dialog. The dialog-creating request is found through the first transaction.
     */
    protected void subscriptionConfirmed(Response response)
    {
        long cseq = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber();
        // For example, a dialog created by SUBSCRIBE with CSeq 1: its 200 finds no pending entry,
        // but CSeq 1 matches the first request, so the key comes from that request's Event header.
        SubscriptionKey key = pendingSubscriptions.remove(cseq);
        Request first = firstTransaction.getRequest();
        if(key == null && ((CSeqHeader)first.getHeader(CSeqHeader.NAME)).getSeqNumber() == cseq)
        {
            key = subscriptionOf(first);
        }
        // A key already active is not counted again, so a 200 to a refreshing SUBSCRIBE with the
        // same event does not raise refCount.
        if(key != null && !activeSubscriptions.contains(key))
        {
            activeSubscriptions.add(key);
            incrementRefCount();
        }
    }

    protected void subscriptionFailed(Response response)
    {
        // Only the pending entry is dropped; refCount is not touched, since a failed subscription
        // was never counted.
        pendingSubscriptions.remove(((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber());
    }

    /**
     * A NOTIFY with Subscription-State terminated ends its subscription. A "refer" event without
     * an id stands for any REFER subscription.
     *
     * @return true if the dialog has no usage left
     */
    protected boolean subscriptionTerminated(Request notify)
    {
        SubscriptionKey key = subscriptionOf(notify);
        // Without an exact match, an ackable key removes the first active key whose isAcked holds,
        // and only that one.
        boolean removed = key != null && activeSubscriptions.remove(key);
        if(!removed && key != null && key.isAckable())
        {
            for(Iterator<SubscriptionKey> it = activeSubscriptions.iterator(); it.hasNext();)
            {
                if(it.next().isAcked())
                {
                    it.remove();
                    removed = true;
                    break;
                }
            }
        }
        // True only when a usage was actually removed and none are left; a NOTIFY for an unknown
        // subscription never ends the dialog.
        return removed && decrementRefCount();
    }

    protected void incrementRefCount()
    {
        ++refCount;
    }

    /**
     * @return true when the last usage of the dialog is gone
     */
    protected boolean decrementRefCount()
    {
        // The count never goes below zero, and zero still answers true: with refCount 1 the result
        // is true at 0, and with refCount 0 it stays 0 and is still true.
        if(refCount > 0)
        {
            --refCount;
        }
        return refCount == 0;
    }

    /**
     * Ends the dialog: it leaves the dialog tables and the provider reports it terminated.
     */
    protected void terminate()
    {
        // Makes terminate idempotent, so a BYE followed by delete reports the dialog terminated
        // only once.
        if(behaviour instanceof TerminatedState)
        {
            return;
        }
        if(tracer.isFinestEnabled())
        {
            tracer.finest(logPrefix() + "terminated");
        }
        // The state changes first so that any event arriving later sees TERMINATED; pending
        // reliable responses stay in the map with their timers stopped.
        setBehaviour(new TerminatedState());
        stopRel100Timers();
        // Removed under whichever key is current, half or whole; the provider is told last, while
        // this thread still holds the dialog lock.
        manager.removeDialog(dialogId);
        manager.getProvider().deliverDialogTerminated(this);
    }

    /**
     * Sends a request of this dialog on its client transaction; the local CSeq follows the
     * request's.
     */
    protected void dialogSendRequest(ClientTransaction transaction) throws SipException
    {
        Request request = transaction.getRequest();
        String method = request.getMethod();
        // ACK and CANCEL carry the INVITE's CSeq, so they never move localSeq.
        if(!Request.ACK.equals(method) && !Request.CANCEL.equals(method))
        {
            long cseq = ((CSeqHeader)request.getHeader(CSeqHeader.NAME)).getSeqNumber();
            // localSeq only rises: with localSeq 3, a request with CSeq 7 sets it to 7, while one
            // with CSeq 2 leaves it at 3.
            if(cseq > localSeq)
            {
                localSeq = cseq;
            }
        }
        if(transaction.getDialog() == null)
        {
            // A transaction created outside the dialog is bound to it through the manager before
            // it is sent.
            manager.setTransactionDialog(transaction, this);
        }
        if(tracer.isFinestEnabled())
        {
            tracer.finest(logPrefix() + "sending " + method + " request");
        }
        transaction.sendRequest();
    }

    /**
     * The CSeq check of RFC 3261 section 12.2.2: a request with a lower CSeq than the last one is
     * answered 500.
     *
     * @return false if the request was rejected
     */
    protected boolean checkRemoteSeq(SipRequest request, AbstractServerTransaction transaction)
    {
        String method = request.getMethod();
        // ACK and CANCEL carry the CSeq of the request they belong to, so they are not compared.
        if(Request.ACK.equals(method) || Request.CANCEL.equals(method))
        {
            return true;
        }
        long cseq = request.getCSeq().getSeqNumber();
        // -1 means no request has been received yet, so any CSeq is taken. With remoteSeq 5, CSeq
        // 4 is answered 500 and refused, while 5 or 6 is accepted; an equal CSeq passes.
        if(remoteSeq >= 0 && cseq < remoteSeq)
        {
            if(tracer.isFinestEnabled())
            {
                tracer.finest(logPrefix() + "received " + method + " with CSeq " + cseq + " lower than " + remoteSeq + ", rejecting");
            }
            manager.sendStatusResponse(transaction, request, Response.SERVER_INTERNAL_ERROR);
            return false;
        }
        remoteSeq = cseq;
        return true;
    }

    /**
     * Matches a PRACK to an unacknowledged reliable provisional response by its RAck (RFC 3262
     * section 3) and stops that response's retransmissions; other requests pass.
     *
     * @return false if the PRACK was rejected (400 without RAck, 481 when nothing matches)
     */
    protected boolean checkPrack(SipRequest request, AbstractServerTransaction transaction)
    {
        if(!Request.PRACK.equals(request.getMethod()))
        {
            return true;
        }
        // A PRACK without RAck is answered 400 rather than 481, since it names no response at all.
        RAckHeader rack = (RAckHeader)request.getRAck();
        if(rack == null)
        {
            manager.sendStatusResponse(transaction, request, Response.BAD_REQUEST);
            return false;
        }
        // The lookup uses the RSeq and CSeq number of the RAck; the method is compared separately,
        // so a right number with the wrong method still gets 481.
        Rel100Response pending = unacknowledged.get(new RAckInfo(rack));
        if(pending == null || !pending.method.equals(rack.getMethod()))
        {
            if(tracer.isFinestEnabled())
            {
                tracer.finest(logPrefix() + "PRACK " + rack + " matches no unacknowledged reliable response");
            }
            manager.sendStatusResponse(transaction, request, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
            return false;
        }
        // Removed from the map and its timer cancelled, so a retransmission already scheduled
        // finds it gone and does nothing.
        unacknowledged.remove(pending.rack);
        pending.cancel();
        if(tracer.isFinestEnabled())
        {
            tracer.finest(logPrefix() + "PRACK matched reliable " + pending.response.getStatusCode() + " response " + pending.rack);
        }
        return true;
    }

    /**
     * A reliable provisional response to the request (RFC 3262): To tag and Require: 100rel. The
     * RSeq is given when it is sent.
     */
    protected Response createRel100Response(SipRequest request, int statusCode) throws InvalidArgumentException, SipException
    {
        // Only 101 to 199: a 100 Trying is never sent reliably, and a final response is not
        // provisional.
        if(statusCode <= 100 || statusCode >= 200)
        {
            throw new InvalidArgumentException("not a reliable provisional status: " + statusCode);
        }
        // The request must name 100rel in Supported or Require, compared case-insensitively by
        // hasOptionTag.
        if(!hasOptionTag(request, SupportedHeader.NAME) && !hasOptionTag(request, RequireHeader.NAME))
        {
            throw new SipException("request does not support 100rel");
        }
        try
        {
            SipResponse response = new SipResponse(request, statusCode);
            // A dialog without a local tag yet gets a new one from the provider; it is only put in
            // the response, and this method does not store it in localTag.
            response.getTo().setTag(localTag != null ? localTag : manager.getProvider().getNewTag());
            response.setHeader(headerFactory().createRequireHeader(REL100));
            return response;
        }
        catch(Exception e)
        {
            throw new SipException("unable to create reliable provisional response", e);
        }
    }

    /**
     * Sends a reliable provisional response with the next RSeq and retransmits it, from T1 and
     * doubling, until its PRACK or for 64*T1. Only one may be unacknowledged at a time.
     */
    protected void sendRel100Response(AbstractServerTransaction transaction, SipResponse response) throws SipException
    {
        // Entries whose timers were stopped by stopRel100Timers still count here, so they block
        // new reliable responses until a PRACK removes them.
        if(!unacknowledged.isEmpty())
        {
            throw new SipException("previous reliable provisional response not yet acknowledged");
        }
        try
        {
            // The first RSeq is random, from 1 to 0x7FFFFFFF; each later one adds one, e.g. 1000
            // then 1001.
            rseq = rseq < 0 ? 1 + (long)(Math.random() * 0x7FFFFFFFL) : rseq + 1;
            response.setHeader(headerFactory().createRSeqHeader(rseq));
            // Responses from createRel100Response already carry Require: 100rel, so the header is
            // only added when missing.
            if(!hasOptionTag(response, RequireHeader.NAME))
            {
                response.addHeader(headerFactory().createRequireHeader(REL100));
            }
        }
        catch(Exception e)
        {
            throw new SipException("unable to set RSeq", e);
        }
        // Built after the RSeq is set, because its RAck key is read from that header.
        Rel100Response pending = new Rel100Response(transaction, response);
        // Sent before it is stored and scheduled, so a send that throws leaves nothing pending and
        // no timer running.
        transaction.sendRel100Response(response);
        unacknowledged.put(pending.rack, pending);
        // The first retransmission comes after T1, with no time counted yet.
        pending.schedule(TransactionTimer.T1, 0L);
    }

    /**
     * Stops the retransmission of reliable provisional responses; those not yet acknowledged stay
     * so, and a late PRACK still matches them.
     */
    protected void stopRel100Timers()
    {
        for(Rel100Response pending : unacknowledged.values())
        {
            // Only the timers stop; the map is not cleared, so hasUnacknowledgeRel100SDP may stay
            // true and sendRel100Response still refuses.
            pending.cancel();
        }
    }

    protected boolean isListenerConfigured()
    {
        return listener != null;
    }

    protected void listenerProcessRequest(final AbstractServerTransaction transaction, final SipRequest request)
    {
        // The listener runs on the calling thread while the dialog lock is held by the event
        // method that led here.
        callListener("request", () -> listener.processRequest(this, transaction, request));
    }

    protected void listenerDialogTerminated(final AbstractServerTransaction transaction, final SipRequest request)
    {
        callListener("termination", () -> listener.dialogTerminated(this, transaction, request));
    }

    protected void listenerProcessResponse(final AbstractClientTransaction transaction, final SipResponse response)
    {
        callListener("response", () -> listener.processResponse(this, transaction, response));
    }

    protected void listenerDialogSetupEarly(final AbstractClientTransaction transaction, final SipResponse response)
    {
        callListener("early dialog", () -> listener.dialogSetupEarly(this, transaction, response));
    }

    protected void listenerDialogSetupConfirmed(final AbstractClientTransaction transaction, final SipResponse response)
    {
        callListener("confirmed dialog", () -> listener.dialogSetupConfirmed(this, transaction, response));
    }

    protected void listenerDialogSetupFailed(final AbstractClientTransaction transaction, final SipResponse response)
    {
        callListener("failed dialog", () -> listener.dialogSetupFailed(this, transaction, response));
    }

    protected void listenerDialogSetupTimedOut(final AbstractClientTransaction transaction)
    {
        callListener("setup timeout", () -> listener.dialogSetupTimedOut(this, transaction));
    }

    protected void listenerProcessTimeout(final AbstractClientTransaction transaction)
    {
        callListener("timeout", () -> listener.processTimeout(this, transaction));
    }

    //--------------------------------------------------------------------------
    // Private

    private void callListener(String event, Runnable upcall)
    {
        try
        {
            upcall.run();
        }
        catch(RuntimeException e)
        {
            // Only RuntimeExceptions are caught and logged, so the state's handling goes on and
            // the event still counts as taken; Errors propagate.
            tracer.warning(logPrefix() + "DialogListener failed on " + event, e);
        }
    }

    private OCHeaderFactory headerFactory()
    {
        // The provider's header factory must be an OCHeaderFactory, as RAck and RSeq headers are
        // made through it.
        return (OCHeaderFactory)manager.getProvider().getHeaderFactory();
    }

    private static boolean hasOptionTag(javax.sip.message.Message message, String headerName)
    {
        // A message without such headers may give a null iterator, which counts as no 100rel.
        for(ListIterator it = message.getHeaders(headerName); it != null && it.hasNext();)
        {
            if(REL100.equalsIgnoreCase(((OptionTag)it.next()).getOptionTag()))
            {
                return true;
            }
        }
        return false;
    }

    private static SubscriptionKey subscriptionOf(Request request)
    {
        if(Request.REFER.equals(request.getMethod()))
        {
            // A REFER's subscription uses the "refer" event with the REFER's CSeq as id, as RFC
            // 3515 numbers refer subscriptions.
            return new SubscriptionKey("refer", Long.toString(((CSeqHeader)request.getHeader(CSeqHeader.NAME)).getSeqNumber()));
        }
        EventHeader event = (EventHeader)request.getHeader(EventHeader.NAME);
        // A request without an Event header gives null and is not tracked as a subscription.
        return event == null ? null : new SubscriptionKey(event);
    }

    /**
     * Request-URI and Route from the remote target and route set (RFC 3261 section 12.2.1.1),
     * dialog headers, a new Via branch.
     */
    private Request buildRequest(String method, long cseq) throws SipException
    {
        try
        {
            SipProviderImpl provider = manager.getProvider();
            HeaderFactory headers = provider.getHeaderFactory();
            // Without a remote target the remote party's URI is used.
            URI target = (remoteTarget != null ? remoteTarget : remoteParty).getURI();
            List<RouteHeader> routes = new ArrayList<RouteHeader>(routeSet);
            URI requestUri = target;
            // Strict routing, e.g. routes <sip:p1>, <sip:p2;lr> and target sip:bob@h: the
            // Request-URI becomes sip:p1 and the Route headers p2 then bob@h. A loose first route
            // leaves the target as Request-URI and the routes as they are.
            if(!routes.isEmpty() && !isLooseRoute(routes.get(0)))
            {
                // strict routing: the first route becomes the Request-URI, the target the last route
                requestUri = (URI)routes.remove(0).getAddress().getURI().clone();
                if(requestUri.isSipURI())
                {
                    ((SipURI)requestUri).removeParameter("lr");
                }
                routes.add(headers.createRouteHeader(new NameAddress((URI)target.clone())));
            }

            List<Object> via = new ArrayList<Object>(1);
            // Every request gets a new branch, on the transport recorded when the dialog was
            // created.
            via.add(provider.getLocalVia(transportName, provider.getNewBranch()));
            // Each header is built from clones, so changes to the new request do not alter the
            // dialog's own state; Max-Forwards is 70, the value RFC 3261 recommends.
            Request request = provider.getMessageFactory().createRequest((URI)requestUri.clone(), method,
                    (CallIdHeader)callId.clone(),
                    headers.createCSeqHeader(cseq, method),
                    headers.createFromHeader((Address)localParty.clone(), localTag),
                    headers.createToHeader((Address)remoteParty.clone(), remoteTag),
                    via,
                    headers.createMaxForwardsHeader(70));
            for(RouteHeader route : routes)
            {
                request.addHeader((RouteHeader)route.clone());
            }
            // ACK is sent without Contact; other requests carry a clone of the local Contact once
            // it is known.
            if(localContact != null && !Request.ACK.equals(method))
            {
                request.setHeader((ContactHeader)localContact.clone());
            }
            return request;
        }
        catch(Exception e)
        {
            // Any failure, including a ClassCastException or a URI that cannot be cloned, becomes
            // a SipException naming the method.
            throw new SipException("unable to create " + method + " request", e);
        }
    }

    private static boolean isLooseRoute(RouteHeader route)
    {
        URI uri = route.getAddress().getURI();
        // A non-SIP URI, such as a tel URI, always counts as a strict route.
        return uri.isSipURI() && ((SipURI)uri).hasLrParam();
    }

    //--------------------------------------------------------------------------
    // States

    /**
     * One state of the dialog. The defaults refuse to send and leave events to the provider's
     * SipListener.
     */
    protected abstract class DialogBehaviour
    {
        public abstract DialogState getDialogState();

        protected void onEnter()
        {
        }

        protected void onExit()
        {
        }

        /**
         * Refusing is the default; only states that allow sending override this.
         */
        public void sendRequest(ClientTransaction transaction) throws SipException
        {
            throw new SipException("cannot send " + transaction.getRequest().getMethod() + " in " + this + " state");
        }

        public void sendingResponse(AbstractServerTransaction transaction, SipResponse response)
        {
        }

        /**
         * false means the state did not take the request; DialogBase passes the result back to its
         * caller.
         */
        public boolean processRequest(SipRequest request, AbstractServerTransaction transaction)
        {
            return false;
        }

        public boolean filterAck(SipRequest request, AbstractServerTransaction transaction)
        {
            return false;
        }

        public boolean processResponse(SipResponse response, AbstractClientTransaction transaction)
        {
            return false;
        }

        public boolean onTimeout(ClientTransaction transaction)
        {
            return false;
        }

        public Response createReliableProvisionalResponse(int statusCode) throws InvalidArgumentException, SipException
        {
            throw new SipException("cannot create reliable provisional response in " + this + " state");
        }

        public void sendReliableProvisionalResponse(SipResponse response) throws SipException
        {
            throw new SipException("cannot send reliable provisional response in " + this + " state");
        }
    }

    /**
     * The confirmed dialog, on either side: BYE and the usage count, target refresh by re-INVITE
     * and UPDATE, subscriptions, and re-INVITEs that cross (491, RFC 3261 section 14).
     */
    protected class ConfirmedState extends DialogBehaviour
    {
        @Override
        public DialogState getDialogState()
        {
            return DialogState.CONFIRMED;
        }

        @Override
        public String toString()
        {
            return "CONFIRMED";
        }

        @Override
        public void sendRequest(ClientTransaction transaction) throws SipException
        {
            if(Request.INVITE.equals(transaction.getRequest().getMethod()))
            {
                // Only one INVITE of this side may be pending; it is recorded before sending and
                // cleared by a final response, a timeout or a failed send.
                if(pendingInvite != null)
                {
                    throw new SipException("an INVITE is already pending in this dialog");
                }
                pendingInvite = transaction;
            }
            try
            {
                dialogSendRequest(transaction);
            }
            catch(SipException e)
            {
                // a re-INVITE that was never sent is not pending
                if(pendingInvite == transaction)
                {
                    pendingInvite = null;
                }
                throw e;
            }
        }

        @Override
        public void sendingResponse(AbstractServerTransaction transaction, SipResponse response)
        {
            int status = response.getStatusCode();
            String method = response.getCSeq().getMethod();
            // Provisional responses change nothing in the confirmed dialog.
            if(status < 200)
            {
                return;
            }
            if(createsSubscription(method))
            {
                if(status < 300)
                {
                    subscriptionConfirmed(response);
                }
                else
                {
                    subscriptionFailed(response);
                }
            }
            else if(Request.INVITE.equals(method) && status < 300 && retransmissionFilterEnabled)
            {
                setBehaviour(new UasRetransmissionFilterState(transaction, response));
            }
        }

        @Override
        public boolean processRequest(SipRequest request, AbstractServerTransaction transaction)
        {
            // The PRACK check runs first, so a PRACK rejected with 400 or 481 does not move
            // remoteSeq; any rejected request has already been answered, so true is returned.
            if(!checkPrack(request, transaction) || !checkRemoteSeq(request, transaction))
            {
                return true;
            }
            String method = request.getMethod();
            boolean terminating = false;
            // Crossing re-INVITEs are answered 491 Request Pending; the CSeq check has already
            // stored this request's CSeq.
            if(Request.INVITE.equals(method) && pendingInvite != null)
            {
                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "received re-INVITE while own INVITE pending, rejecting");
                }
                manager.sendStatusResponse(transaction, request, Response.REQUEST_PENDING);
                return true;
            }
            else if(Request.BYE.equals(method))
            {
                // BYE ends the dialog only when terminateOnBye holds and no usage is left: with
                // refCount 2 (the INVITE usage and one subscription) it leaves 1 and the dialog
                // stays.
                terminating = terminateOnBye && decrementRefCount();
            }
            else if(Request.INVITE.equals(method) || Request.UPDATE.equals(method))
            {
                // A re-INVITE or UPDATE with a Contact refreshes the remote target; one without
                // keeps the old target.
                ContactHeader contact = request.getContact();
                if(contact != null)
                {
                    setRemoteTarget(contact.getAddress());
                }
            }
            else if(createsSubscription(method))
            {
                addPendingSubscription(request);
            }
            else if(Request.NOTIFY.equals(method))
            {
                SubscriptionStateHeader state = (SubscriptionStateHeader)request.getHeader(SubscriptionStateHeader.NAME);
                if(state != null && SubscriptionStateHeader.TERMINATED.equalsIgnoreCase(state.getState()))
                {
                    terminating = subscriptionTerminated(request);
                }
            }
            if(tracer.isFinestEnabled())
            {
                tracer.finest(logPrefix() + "received " + method + " request" + (terminating ? ", terminating dialog" : ""));
            }

            // The dialog ends before the listener is called, so the listener already sees
            // TERMINATED.
            if(terminating)
            {
                terminate();
            }
            // Without a DialogListener, false leaves the request to the provider's SipListener,
            // even after the dialog has ended.
            if(!isListenerConfigured())
            {
                return false;
            }
            if(terminating)
            {
                listenerDialogTerminated(transaction, request);
            }
            else
            {
                listenerProcessRequest(transaction, request);
            }
            return true;
        }

        @Override
        public boolean filterAck(SipRequest request, AbstractServerTransaction transaction)
        {
            if(!isListenerConfigured())
            {
                return false;
            }
            listenerProcessRequest(transaction, request);
            return true;
        }

        @Override
        public boolean processResponse(SipResponse response, AbstractClientTransaction transaction)
        {
            int status = response.getStatusCode();
            String method = response.getCSeq().getMethod();
            if(status >= 200)
            {
                // transaction may be null for a stray 2xx, which then never clears pendingInvite;
                // only the final response of the recorded INVITE does.
                if(transaction != null && transaction == pendingInvite)
                {
                    pendingInvite = null;
                }
                // A 2xx to INVITE or UPDATE carrying a Contact refreshes the remote target.
                if(status < 300 && (Request.INVITE.equals(method) || Request.UPDATE.equals(method)))
                {
                    ContactHeader contact = response.getContact();
                    if(contact != null)
                    {
                        setRemoteTarget(contact.getAddress());
                    }
                }
                if(createsSubscription(method))
                {
                    if(status < 300)
                    {
                        subscriptionConfirmed(response);
                    }
                    else
                    {
                        subscriptionFailed(response);
                    }
                }
                else if(Request.BYE.equals(method) && terminateOnBye && decrementRefCount())
                {
                    terminate();
                }
                else if(Request.INVITE.equals(method) && status < 300 && retransmissionFilterEnabled)
                {
                    // Records this INVITE's CSeq so a retransmission of the same 2xx can be
                    // answered with the stored ACK; the response still reaches the listener below.
                    setBehaviour(new FilteringConfirmedState(response.getCSeq().getSeqNumber()));
                }
            }
            if(!isListenerConfigured())
            {
                return false;
            }
            listenerProcessResponse(transaction, response);
            return true;
        }

        @Override
        public boolean onTimeout(ClientTransaction transaction)
        {
            // Clearing pendingInvite on timeout lets a new re-INVITE be sent.
            if(transaction == pendingInvite)
            {
                pendingInvite = null;
            }
            // A timed-out BYE ends the dialog regardless of terminateOnBye and refCount.
            if(Request.BYE.equals(transaction.getRequest().getMethod()))
            {
                terminate();
            }
            if(!isListenerConfigured())
            {
                return false;
            }
            // The transaction is cast, so a timeout reaching the listener must come from an
            // AbstractClientTransaction.
            listenerProcessTimeout((AbstractClientTransaction)transaction);
            return true;
        }
    }

    /**
     * Confirmed by a 2xx to the INVITE with the given CSeq on the client side: a retransmission of
     * that 2xx is answered with the ACK sent through sendAck and absorbed. Without such an ACK it
     * goes on to the application, which sent its ACK otherwise.
     */
    protected class FilteringConfirmedState extends ConfirmedState
    {
        private final long inviteCSeq;

        protected FilteringConfirmedState(long inviteCSeq)
        {
            this.inviteCSeq = inviteCSeq;
        }

        @Override
        public boolean processResponse(SipResponse response, AbstractClientTransaction transaction)
        {
            CSeqHeader cseq = response.getCSeq();
            Request ack = lastAck;
            // All four must hold: a 2xx, to INVITE, with the recorded CSeq, and an ACK stored
            // through sendAck with the same CSeq; anything else is handled as in the confirmed
            // state, so a later re-INVITE's 2xx moves to a new FilteringConfirmedState.
            if(response.getStatusCode() / 100 == 2 && Request.INVITE.equals(cseq.getMethod()) && cseq.getSeqNumber() == inviteCSeq
                    && ack != null && ((CSeqHeader)ack.getHeader(CSeqHeader.NAME)).getSeqNumber() == inviteCSeq)
            {
                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "received retransmitted 2xx, resending ACK");
                }
                try
                {
                    // Unlike sendAck, this resend is made while the dialog lock is held; a failure
                    // is only logged, and the 2xx is still absorbed.
                    manager.getProvider().sendRequest(ack);
                }
                catch(SipException e)
                {
                    tracer.warning(logPrefix() + "unable to resend ACK", e);
                }
                return true;
            }
            return super.processResponse(response, transaction);
        }
    }

    /**
     * Confirmed by a 2xx to an INVITE on the server side. The 2xx is retransmitted from T1,
     * doubling up to T2, until its ACK arrives or for 64*T1 (RFC 3261 section 13.3.1.4). The first
     * ACK goes on to the application; retransmitted ACKs are absorbed.
     */
    protected class UasRetransmissionFilterState extends ConfirmedState
    {
        private final AbstractServerTransaction transaction;
        private final SipResponse response;
        private final long inviteCSeq;
        private ScheduledFuture<?> timer;
        private long sent;
        private boolean acknowledged;

        protected UasRetransmissionFilterState(AbstractServerTransaction transaction, SipResponse response)
        {
            this.transaction = transaction;
            this.response = response;
            this.inviteCSeq = response.getCSeq().getSeqNumber();
        }

        @Override
        protected void onEnter()
        {
            // The first retransmission of the 2xx comes after T1.
            schedule(TransactionTimer.T1);
        }

        @Override
        protected void onExit()
        {
            stop();
        }

        @Override
        public boolean filterAck(SipRequest request, AbstractServerTransaction ackTransaction)
        {
            // An ACK with another CSeq belongs to another INVITE and gets the confirmed state's
            // handling.
            if(request.getCSeq().getSeqNumber() != inviteCSeq)
            {
                return super.filterAck(request, ackTransaction);
            }
            if(acknowledged)
            {
                if(tracer.isFinestEnabled())
                {
                    tracer.finest(logPrefix() + "absorbed retransmitted ACK");
                }
                return true;
            }
            if(tracer.isFinestEnabled())
            {
                tracer.finest(logPrefix() + "received ACK, stop retransmitting 2xx");
            }
            // The first ACK stops the retransmissions and goes on to the listener; later ones
            // return at the check above.
            acknowledged = true;
            stop();
            return super.filterAck(request, ackTransaction);
        }

        private void schedule(final long interval)
        {
            // The task runs on the scheduler's thread, so retransmit takes the dialog lock itself.
            timer = firstTransaction.getTimerScheduler().schedule(new Runnable()
            {
                public void run()
                {
                    retransmit(interval);
                }
            }, interval, TimeUnit.MILLISECONDS);
        }

        private void retransmit(long interval)
        {
            synchronized(DialogBase.this)
            {
                // A stale timer does nothing: the dialog may have left this state, or an ACK may
                // have come in before the lock was taken.
                if(behaviour != this || acknowledged)
                {
                    return;
                }
                // Say T1 is 500 ms and T2 4000 ms: the intervals are 500, 1000, 2000, 4000, 4000
                // and so on, sent grows 500, 1500, 3500, 7500, 11500 up to 31500, and the firing
                // at 35500 passes 64*T1 = 32000 and stops without sending.
                sent += interval;
                if(sent >= 64 * TransactionTimer.T1)
                {
                    tracer.finest(logPrefix() + "no ACK for 2xx after " + sent + "ms, stop retransmitting");
                    timer = null;
                    return;
                }
                try
                {
                    // The stored 2xx is sent again through the server transaction's
                    // sendRel100Response; a failure is logged and the next retransmission still
                    // scheduled.
                    transaction.sendRel100Response(response);
                }
                catch(SipException e)
                {
                    tracer.finest(logPrefix() + "unable to retransmit 2xx", e);
                }
                schedule(Math.min(2 * interval, TransactionTimer.T2));
            }
        }

        private void stop()
        {
            if(timer != null)
            {
                // cancel(false) does not interrupt a retransmit already running; that one returns
                // at its acknowledged or behaviour check.
                timer.cancel(false);
                timer = null;
            }
        }
    }

    /**
     * The ended dialog; its events go to the provider's SipListener.
     */
    private class TerminatedState extends DialogBehaviour
    {
        /**
         * With no overrides, sending is refused and every event is left to the provider's
         * SipListener.
         */
        @Override
        public DialogState getDialogState()
        {
            return DialogState.TERMINATED;
        }

        @Override
        public String toString()
        {
            return "TERMINATED";
        }
    }

    /**
     * A reliable provisional response waiting for its PRACK, retransmitted from T1 and doubling
     * until 64*T1 have passed; then it expires.
     */
    private class Rel100Response
    {
        final AbstractServerTransaction transaction;
        final SipResponse response;
        final RAckInfo rack;
        final String method;
        final boolean sdp;
        private ScheduledFuture<?> timer;

        Rel100Response(AbstractServerTransaction transaction, SipResponse response)
        {
            this.transaction = transaction;
            this.response = response;
            // The map key is made from the RSeq and CSeq number; the method is kept apart and
            // compared in checkPrack.
            this.rack = new RAckInfo(((RSeqHeader)response.getRSeq()).getSeq(), response.getCSeq().getSeqNumber());
            this.method = response.getCSeq().getMethod();
            ContentTypeHeader type = response.getContentType();
            // Counts as SDP only with a body and a Content-Type of application/sdp, compared
            // case-insensitively.
            this.sdp = response.getContent() != null && type != null
                    && "application".equalsIgnoreCase(type.getContentType()) && "sdp".equalsIgnoreCase(type.getContentSubType());
        }

        void schedule(final long interval, final long elapsed)
        {
            // The elapsed time is carried through each task, so every firing knows the total since
            // the response was first sent.
            timer = firstTransaction.getTimerScheduler().schedule(new Runnable()
            {
                public void run()
                {
                    fired(interval, elapsed + interval);
                }
            }, interval, TimeUnit.MILLISECONDS);
        }

        private void fired(long interval, long elapsed)
        {
            synchronized(DialogBase.this)
            {
                // Does nothing if cancel already ran or the entry has left the map or been
                // replaced.
                if(timer == null || unacknowledged.get(rack) != this)
                {
                    return;
                }
                // Say T1 is 500 ms: with doubling and no cap, retransmissions go out at 500, 1500,
                // 3500, 7500, 15500 and 31500 ms, and the firing at 63500 passes 64*T1 = 32000 and
                // expires the response.
                if(elapsed >= 64 * TransactionTimer.T1)
                {
                    if(tracer.isFinestEnabled())
                    {
                        tracer.finest(logPrefix() + "reliable " + response.getStatusCode() + " response " + rack + " expired without PRACK");
                    }
                    // Removing the expired entry lets a new reliable response be sent; a PRACK
                    // that comes after this gets 481.
                    unacknowledged.remove(rack);
                    timer = null;
                    return;
                }
                try
                {
                    transaction.sendRel100Response(response);
                }
                catch(SipException e)
                {
                    tracer.finest(logPrefix() + "unable to retransmit reliable response", e);
                }
                // The interval doubles without a T2 cap, unlike the 2xx retransmission of
                // UasRetransmissionFilterState.
                schedule(2 * interval, elapsed);
            }
        }

        void cancel()
        {
            if(timer != null)
            {
                timer.cancel(false);
                timer = null;
            }
        }
    }

    //--------------------------------------------------------------------------
    // Fields

    private static final String REL100 = "100rel";

    protected final Tracer tracer;
    /** True for a dialog created by an INVITE. */
    protected final boolean invite;
    /** Whether the dialog absorbs retransmitted 2xx responses and ACKs (its first transaction's setting). */
    protected final boolean retransmissionFilterEnabled;

    /**
     * Source of the provider and the dialog tables; storeWholeDialog, removeDialog and
     * sendStatusResponse all go through it.
     */
    private final AbstractDialogSupport manager;
    /**
     * Supplies the timer scheduler, the transport and the dialog-creating request that
     * subscriptionConfirmed looks at.
     */
    private final TransactionBase firstTransaction;
    private final boolean server;
    private final CallIdHeader callId;
    private final String transportName;
    private final boolean secure;
    private final Address localParty;
    private final Address remoteParty;
    /**
     * One of the two tags is null on a half dialog until updateDialogID; a fork has both from its
     * constructor.
     */
    private String localTag;
    private String remoteTag;
    /**
     * The half key from the first constructor until updateDialogID replaces it with the whole key.
     */
    private HalfDialogKey dialogId;
    /**
     * -1 means no local request yet; incrementLocalSequenceNumber then jumps to 1.
     */
    private long localSeq = -1L;
    /**
     * -1 means no request received yet, which lets checkRemoteSeq accept any CSeq.
     */
    private long remoteSeq = -1L;
    private Address remoteTarget;
    private ContactHeader localContact;
    /**
     * Empty until createRouteSet, which replaces the list whole each time.
     */
    private List<RouteHeader> routeSet = Collections.emptyList();
    /**
     * null until the first setBehaviour, after which it is never null again.
     */
    private DialogBehaviour behaviour;
    /**
     * Volatile because setListener locks but the forking constructor and the upcalls read it as
     * well.
     */
    private volatile DialogListener listener;
    private volatile Object applicationData;
    private boolean terminateOnBye = true;
    /**
     * Number of live usages; decrementRefCount keeps it at zero or above.
     */
    private int refCount;
    /**
     * Subscription requests waiting for their final response, keyed by CSeq number.
     */
    private final Map<Long, SubscriptionKey> pendingSubscriptions = new HashMap<Long, SubscriptionKey>();
    /**
     * Active subscriptions; subscriptionConfirmed's contains check keeps each key in it once.
     */
    private final List<SubscriptionKey> activeSubscriptions = new ArrayList<SubscriptionKey>();
    /**
     * The INVITE this side has sent in the confirmed dialog and not yet seen finish; it makes a
     * crossing re-INVITE get 491.
     */
    private ClientTransaction pendingInvite;
    /**
     * The last ACK given to sendAck, resent by FilteringConfirmedState when a matching 2xx comes
     * again.
     */
    private Request lastAck;
    /**
     * -1 until the first reliable provisional response, which draws a random start.
     */
    private long rseq = -1L;
    /**
     * Reliable provisional responses awaiting PRACK, keyed by RSeq and CSeq number, with at most
     * one entry at a time.
     */
    private final Map<RAckInfo, Rel100Response> unacknowledged = new HashMap<RAckInfo, Rel100Response>();
}
