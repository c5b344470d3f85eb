/*
 * Wraps a stack client transaction as an activity. Client-transaction operations are forwarded to
 * the wrapped object, while sending and dialog lookup go through the controller. The constructor
 * stores this activity as the wrapped transaction's application data, so the wrapped object leads
 * back here. Two volatile fields carry state set from outside: a send-failure flag and an
 * associated server transaction.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.ClientTransaction;
import com.garsavio.javax.sip.PersistentOutboundConnection;

import java.util.concurrent.Callable;

import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.message.Request;

class ClientTransactionActivity extends TransactionActivity implements ClientTransaction {
        
    /**
     * Set by sendFailed and never cleared. It is volatile so that a failure recorded on one thread
     * is seen by isFailed on another.
     */
    private volatile boolean sendFailed = false;
    private volatile ServerTransaction associatedServerTransaction = null;

    ClientTransactionActivity(AbstractSipResourceAdaptor controller, 
            SipActivityHandle handle, 
            Transaction wrapped) {
        super(handle, wrapped, controller);
        // Links the wrapped transaction back to this wrapper; without it, code holding only the
        // wrapped transaction could not reach the activity.
        wrapped.setApplicationData(this);
    }

    // --- implement ClientTransaction -----------------------------------------------------------
    //
    public void sendRequest() throws SipException {
        // Sending goes through the controller with the activity itself, not straight to the
        // wrapped transaction.
        this.controller.sendClientRequest(this);    
    }

    public Dialog getDialog() {
        final DialogActivityHandle dialogHandle = getDialogActivityHandle();
        // No dialog handle means no dialog yet, so null is returned without calling the context at
        // all.
        if (dialogHandle == null) {
            return null;
        }
        // The handle is resolved inside a Callable passed to the context's execute helper, and the
        // resolved object is cast to Dialog.
        return this.controller.getContext().getTxUtil().execute(new Callable<Dialog>() {
            public Dialog call() throws Exception {
                return (Dialog) controller.resolveActivityObject(dialogHandle);
            }
        });
    }

    public Request createCancel() throws SipException {
        return ((ClientTransaction) wrapped).createCancel();
    }

    public Request createAck() throws SipException {
        return ((ClientTransaction) wrapped).createAck();
    }

    public boolean isServerTransaction() {
        return false;
    }
    
    // -- Object ----------------------------------------------------------------------------------
    //
    public String toString() {
        return "ClientTransactionActivity[" + wrapped + "]";
    }


    // --- implement ClientTransaction -----------------------------------------------------------
    //
    public void setRetransmissionFilter(boolean activate) {
        ((ClientTransaction) wrapped).setRetransmissionFilter(activate);
    }

    public boolean isRetransmissionFilterEnabled() {
        return ((ClientTransaction) wrapped).isRetransmissionFilterEnabled();
    }

    public com.garsavio.javax.sip.Endpoint getLocalEndpoint() {
        return ((ClientTransaction) wrapped).getLocalEndpoint();
    }

    public java.security.cert.Certificate[] getPeerCertificates() throws java.io.IOException,
            javax.net.ssl.SSLPeerUnverifiedException, UnsupportedOperationException {
        return ((ClientTransaction) wrapped).getPeerCertificates();
    }
    
    public PersistentOutboundConnection getPersistentOutboundConnection() {
        // Looks up or creates a connection activity for the wrapped transaction's connection. The
        // cast requires the wrapped object to be an AbstractClientTransaction, otherwise a
        // ClassCastException follows.
        return this.controller.getOrCreateConnectionActivity(
                ((AbstractClientTransaction)wrapped).getConnection());
    }
    
    ClientTransaction getClientTransaction() {
        return (ClientTransaction) wrapped;
    }
    
    void sendFailed() {
        sendFailed = true;
    }
    
    boolean isFailed() {
        return sendFailed;
    }

    public void associateServerTransaction(ServerTransaction serverTransaction) {
        // Replaces any earlier association; passing null clears it.
        associatedServerTransaction = serverTransaction;
    }

    public ServerTransaction getAssociatedServerTransaction() {
        return associatedServerTransaction;
    }
}
