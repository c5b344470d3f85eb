/*
 * Implements the server side of a SIP transaction. Subclasses drive the state machine, while this
 * class sends responses on the transport, keeps the last one for retransmission, records whether a
 * final response has gone out and updates the transaction statistics. The connection handle starts
 * as the local connection the request arrived on. Each transport send replaces it with the handle
 * that send returns, so later sends and retransmissions follow the same connection. The send and
 * retransmit helpers assert that the caller holds this object's monitor, and they share
 * lastResponse and finalResponseSent with the synchronized accessors.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.ServerTransaction;
import com.garsavio.slee.resources.sip.stats.TransactionStats;

import java.io.IOException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.sip.SipException;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

public abstract class AbstractServerTransaction extends TransactionBase implements ServerTransaction {

    /**
     * The handle is set after super, so it starts as the connection the request came in on until a
     * send replaces it.
     */
    AbstractServerTransaction(Tracer tracer, TransactionId transactionId, SipProviderImpl provider, TransactionManager txnManager, SipTransport transport, Endpoint peer, Connection localConnectionId) {
        super(tracer, transactionId, provider, txnManager, transport, peer);
        handle = localConnectionId;
    }

    /**
     * Flag server txn stateful or stateless.
     * A stateless transaction has its retransmission filter disabled.
     */
    @Override
    public synchronized void setStateful(boolean stateful) {
        this.stateful = stateful;
        // Only switching to stateless changes the retransmission filter; switching stateful back
        // on leaves the filter as it is.
        if (!stateful) {
            setRetransmissionFilter(false);
        }
    }

    @Override
    public synchronized boolean isStateful() {
        return stateful;
    }

    /**
     * Implemented by sub-classes.
     * <p/>
     * Send a response.
     *
     * @param response
     * @throws javax.sip.SipException
     */
    @Override
    public abstract void sendResponse(Response response) throws SipException;

    /**
     * Responses are never expected on a server transaction.
     *
     * @param inboundMsg incoming response
     */
    @Override
    public boolean incomingSipResponse(SipResponse inboundMsg, SipTransport transport, Endpoint peer, Connection localConnectionId) {
        // Never returns normally; any response routed here ends in an IllegalStateException.
        throw new IllegalStateException("BUG: response received on server transaction!");
    }

    /**
     * Enable RetransmissionAlert events.
     * Does nothing here.
     */
    public void enableRetransmissionAlerts() throws SipException {
    }

    // Methods for sub-classes

    protected void setLastResponse(SipResponse msg) {
        // The assert is checked only when assertions are enabled, so subclasses must still call
        // this from synchronized code.
        assert Thread.holdsLock(this);
        lastResponse = msg;
    }

    protected SipResponse getLastResponse() {
        assert Thread.holdsLock(this);
        return lastResponse;
    }

    /**
     * Re-send last sent response.
     */
    protected void retransmitResponse() {
        assert Thread.holdsLock(this);

        // If no response has been sent yet there is nothing to repeat, and the call does nothing.
        if (lastResponse != null) {
            try {
                if (tracer.isFinestEnabled()) {
                    tracer.finest(this + " retransmitting last response to " + getPeer() + ":\n" + lastResponse);
                }

                // The returned handle replaces the stored one, so the next send reuses the
                // connection the transport actually used.
                handle = getTransport().sendResponse(lastResponse, getPeer(), handle);

                TransactionManager txnMgr = (TransactionManager) getTransactionManager();
                txnMgr.getStats().incrementServerTransactionsRetransmits(1);

            } catch (IOException e) {
                // not much we can do here...
                TransactionManager txnMgr = (TransactionManager) getTransactionManager();
                // A failed retransmit is counted and logged and moves the transaction to state 5,
                // but it is not rethrown to the caller.
                txnMgr.getStats().incrementServerTransactionsFailed(1);
                tracer.finest("unable to retransmit response (stack shutdown?)", e);
                setCurrentState(5);
            }
        }
    }

    protected void sendResponse(Response msg, int newState) throws SipException {
        assert Thread.holdsLock(this);

        try {
            if (tracer.isFinestEnabled()) {
                tracer.finest(this + " sending response to " + getPeer() + ":\n" + msg);
            }

            // Only before any final response, and only for an INVITE in an RFC 2543 transaction,
            // the To tag of the outgoing response is copied into the transaction id.
            if ((!finalResponseSent) && isRFC2543Transaction() && isInvite()) {
                ClientTransactionId clientTid = (ClientTransactionId) getTransactionID();
                clientTid.setToTag(((SipResponse) msg).getTo().getTag());
            }

            // The response is stored before the send, so a later retransmitResponse repeats this
            // message even if the send below fails.
            lastResponse = (SipResponse) msg;
            final int statusCode = msg.getStatusCode();

            // Any status of 200 or more is final: 180 leaves the flag unset, while 200 or 486 sets
            // it. Nothing here clears it again.
            if (statusCode >= 200) {
                finalResponseSent = true;
            }

            // The new state is set before sending; if the send throws, the catch block overwrites
            // it with state 5.
            setCurrentState(newState);

            handle = getTransport().sendResponse((SipResponse) msg, getPeer(), handle);

            if (finalResponseSent) {
                final TransactionStats stats = ((TransactionManager) getTransactionManager()).getStats();
                // For example, 486 counts as an error, 302 as 3xx and 200 as 2xx.
                if (statusCode >= 400) {
                    stats.incrementServerTransactionsCompletedError(1);
                } else if (statusCode >= 300) {
                    stats.incrementServerTransactionsCompleted3xx(1);
                } else {
                    stats.incrementServerTransactionsCompleted2xx(1);
                }
            }
        } catch (Exception e) {
            TransactionManager txnMgr = (TransactionManager) getTransactionManager();
            txnMgr.getStats().incrementServerTransactionsFailed(1);
            setCurrentState(5);
            throw new SipException("unable to send response", e);
        }
    }

    protected boolean finalResponseSent() {
        assert Thread.holdsLock(this);
        return finalResponseSent;
    }

    // 100rel

    public void sendRel100Response(SipResponse msg) throws SipException {
        try {
            // Sent on the current handle without updating the handle or storing the message, so
            // retransmitResponse never repeats a reliable provisional response. No lock is
            // asserted here.
            getTransport().sendResponse(msg, getPeer(), handle);
        } catch (IOException e) {
            throw new SipException("failed to send reliable provisional response", e);
        }
    }

    @Override
    public Certificate[] getPeerCertificates() throws UnsupportedOperationException, SSLPeerUnverifiedException, IOException {
        // Where the certificates come from depends on the transport type; any other transport ends
        // in UnsupportedOperationException.
        if (getTransport() instanceof SslAcceptThread) {
            TlsTransport tcpTransport = (TlsTransport) handle;
            return tcpTransport.getPeerCertificates();
        } else if (getTransport() instanceof SslConnection) {
                SslConnection tcpConn = (SslConnection) getTransport();
                return tcpConn.getPeerCertificates();
        }

        throw new UnsupportedOperationException("This is not a valid operation on UDP or TCP connections.");
    }

    protected Connection getConnection() {
        return handle;
    }

    public Object testGetConnection() {
        return handle;
    }

    private SipResponse lastResponse = null;
    private boolean finalResponseSent = false;
    private boolean stateful = true;

    private Connection handle;
}
