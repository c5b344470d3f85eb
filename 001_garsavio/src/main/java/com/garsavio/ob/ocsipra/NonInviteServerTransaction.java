package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.util.concurrent.ScheduledFuture;

import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

/**
 * Non-INVITE server transaction (RFC 3261 section 17.2.2). States: -1 no request yet, 1 trying,
 * 2 proceeding, 3 completed, 5 terminated. A retransmitted request is answered with the last
 * response sent; Timer J absorbs retransmissions after the final response on unreliable
 * transports.
 */
class NonInviteServerTransaction extends AbstractServerTransaction {

    NonInviteServerTransaction(Tracer tracer, TransactionId transactionId, SipProviderImpl provider, TransactionManager transactionManager, SipTransport transport, Endpoint peer, Connection connection) {
        super(tracer, transactionId, provider, transactionManager, transport, peer, connection);
    }

    /**
     * The first request is stored and passed up (false). An ACK is never answered, so its
     * transaction ends at once. Later requests are retransmissions: a stateful transaction answers
     * them with the last response and consumes them.
     */
    public synchronized boolean incomingSipRequest(SipRequest request, SipTransport transport, Endpoint peer, Connection connection) {
        final int currentState = getCurrentState();
        if (currentState == -1) {
            setRequest(request);
            if (tracer.isFinestEnabled()) tracer.finest(this + " received initial request from " + getPeer() + ", pass up to TU:\n" + request);
            setCurrentState(request.getMethod().equals("ACK") ? 5 : 1);
            return false;
        }

        final boolean stateful = isStateful();
        switch (currentState) {
            case 1: // trying: no response to repeat yet
            case 2: // proceeding
            case 3: // completed
                if (tracer.isFinestEnabled()) tracer.finest(this + " received retransmit, " + (stateful ? "NOT " : "") + "passing up to TU");
                if (stateful) retransmitResponse();
                break;
            case 5:
                break;
            default:
                throw new IllegalStateException("illegal non-INVITE server transaction state: " + currentState);
        }
        return stateful;
    }

    /**
     * A 1xx moves to proceeding. A final response moves to completed and starts Timer J, or ends
     * the transaction on a reliable transport. Responses after the final one are ignored.
     */
    public synchronized void sendResponse(Response response) throws SipException {
        if (finalResponseSent()) {
            return;
        }
        final int currentState = getCurrentState();
        if (currentState == 5) {
            throw new SipException("transaction terminated, cannot send " + response.getStatusCode() + " response");
        }
        if (currentState != 1 && currentState != 2) {
            throw new IllegalStateException("illegal non-INVITE server transaction state: " + currentState);
        }
        final boolean isFinal = response.getStatusCode() >= 200;
        getDialogLayer().forwardServerResponse((ServerTransaction) this, response);
        sendResponse(response, !isFinal ? 2 : isReliableTransport() ? 5 : 3);
        if (isFinal && !isReliableTransport()) {
            timerJ = setTimer(TransactionTimer.J);
        }
    }

    public void firedTimerJ() {
        synchronized (this) {
            if (getCurrentState() == 3) {
                if (tracer.isFinestEnabled()) tracer.finest(this + " Timer J fired");
                timerJ = null;
                setCurrentState(5);
            }
        }
    }

    void terminated() {
        synchronized (this) {
            if (timerJ != null) {
                timerJ.cancel(false);
                timerJ = null;
            }
        }
        super.terminated();
    }

    public String toString() {
        return "NonInviteServerTransaction[id=" + getTransactionID() + "]";
    }

    private ScheduledFuture timerJ = null;
}
