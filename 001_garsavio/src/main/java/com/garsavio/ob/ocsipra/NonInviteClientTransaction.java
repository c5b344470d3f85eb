/*
 * Runs the client side of a non-INVITE SIP transaction as a synchronized state machine, driven by
 * sendRequest, incoming responses and three timers. Timer E retransmits on unreliable transports,
 * and timer F bounds the wait for a final response. Timer K holds the completed state on
 * unreliable transports before termination. A final response cancels E and F, then moves straight
 * to terminated on a reliable transport, otherwise to completed until K fires.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.util.concurrent.ScheduledFuture;

import javax.sip.SipException;
import javax.slee.facilities.Tracer;

/**
 * Non-INVITE client transaction.
 * States: 1 trying, 2 proceeding, 3 completed, 5 terminated.
 */
class NonInviteClientTransaction extends AbstractClientTransaction {

    /**
     * Holds the latest scheduled retransmit, and each firing replaces it. It stays null on
     * reliable transports.
     */
    private ScheduledFuture timerE;
    private ScheduledFuture timerF;

    NonInviteClientTransaction(Tracer tracer, 
            TransactionId id, 
            SipProviderImpl sipProvider,
            TransactionManager transactionManager,
            SipRequest request,
            SipTransport connection,
            Endpoint peer)
    {
        super(tracer, id, sipProvider, transactionManager, request, connection, peer);
    }

    public synchronized void sendRequest() throws SipException {
        String method = this.getRequest().getMethod();
      
        if (method.equals("ACK")) {
            // ACK is sent once, without retransmit or timeout timers
            sendRequest(5);
            
        } else {
            // Any method other than ACK starts in the trying state, with a retransmit timer and an
            // overall timeout.
            sendRequest(1);
            this.startRequestRetransmitTimer();    // unreliable transports only
            this.startTransactionTimeoutTimer();   // all transports
        }
    }
    
    public synchronized boolean incomingSipResponse(SipResponse response, SipTransport connection, Endpoint source, Connection deserialisedMessage) {
        // The upcall is delayed only for final responses (status 200 and above). The flag is
        // always cleared in finally, even when an illegal state throws.
        this.delayTerminationUpcall = (response.getStatusCode() >= 200);
        try {
            switch(this.getCurrentState()) {
                
                case 1:
                    // Integer division yields the status class. So 180 gives 1 and moves to
                    // proceeding, while 200 or 404 gives 2 or 4 and is treated as final.
                    if (response.getStatusCode() / 100 == 1) {
                        this.setCurrentState(2);
                    } else {
                        // final response
                        this.setFinalResponse(response, deserialisedMessage);
                        this.startCompletedTimer();
                        // Reliable transports go straight to terminated. Unreliable ones wait in
                        // completed for timer K, which startCompletedTimer has just scheduled.
                        this.setCurrentState(this.isReliableTransport() ? 5 : 3);
                    }
                    return false;
                    
                case 2:
                    // In proceeding, a further 1xx response changes nothing; only a final class of
                    // 2 or higher completes the transaction.
                    if (response.getStatusCode() / 100 >= 2) {
                        // final response
                        this.setFinalResponse(response, deserialisedMessage);
                        this.startCompletedTimer();
                        this.setCurrentState(this.isReliableTransport() ? 5 : 3);
                    }
                    return false;
                    
                case 3: 
                case 5:
                    // Responses after completion leave the state unchanged. True is returned only
                    // here; false means the response was processed.
                    return true;
                    
                default: 
                    throw new IllegalStateException("Illegal non-INVITE client transaction state: " + this.getCurrentState());
            }
        } finally {
            this.delayTerminationUpcall = false;            
        }
    }

    /**
     * The request retransmission timer. Only started for unreliable transports,
     * and only acts while trying or proceeding.
     */
    public void firedTimerE(int count) {
        synchronized (this) {
            int currentState = this.getCurrentState();
            // The count is carried into the log line and into the next timer, so each retransmit
            // knows its number.
            switch (currentState) {
            case 1:
            case 2:
                if (tracer.isFinestEnabled()) {
                    tracer.finest(this + " Timer E fired (retransmit=" + count + ")");
                }
                this.retransmitRequest();
                // The next retransmit is scheduled with TransactionTimer.E while trying and TransactionTimer.E2 while
                // proceeding, carrying the count forward.
                this.timerE = this.setTimer(currentState == 1
                        ? TransactionTimer.E
                        : TransactionTimer.E2, count);
                break;
                    
            default: // already timed out or received final response                 
                // Clearing the field ends the chain, since no new timer is set in these states.
                this.timerE  = null;
            }
        }
    }
    
    public void firedTimerF() {
        // Set under the lock and read after it is released, so the timeout handling runs outside
        // the synchronized block.
        boolean transactionTimeout = false;
        try { 
            synchronized (this) {
                switch (this.getCurrentState()) {
                    case 1:
                    case 2:
                        if (tracer.isFinestEnabled()) {
                            tracer.finest(this + " Timer F fired");
                        }
                        transactionTimeout = true;
                        // terminate with the termination upcall delayed
                        this.delayTerminationUpcall = true;
                        try {
                            this.setCurrentState(5);
                        } finally {
                            this.delayTerminationUpcall = false;    
                        }
                        break;
                        
                    default: // already timed out or received final response                 
                }
            }
            if (transactionTimeout) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest(this + " did not receive final response, transaction timed out");
                }
                this.transactionTimedOut();
            }
        } finally {
            // Post-response tasks run only when this firing caused the timeout, and they still run
            // if transactionTimedOut throws.
            if (transactionTimeout) {
                this.postResponseUpcallTasks();
            }
        }
    }

    public void firedTimerK() {
        synchronized(this) {
            switch (this.getCurrentState()) {
                // Only completed moves to terminated; in any other state the firing has no effect.
                case 3:
                    if (tracer.isFinestEnabled()) {
                        tracer.finest(this + " Timer K fired");
                    }
                    this.setCurrentState(5);
                    break;
                    
                default: // not in completed state
            }
        }
    }
    
    // --- implement AbstractClientTransaction ---------------------------------------------------------
    //
    protected void startRequestRetransmitTimer() {
        // On reliable transports timerE stays null, so startCompletedTimer and terminated find
        // nothing to cancel.
        if (!this.isReliableTransport()) {
            this.timerE = this.setTimer(TransactionTimer.E);
        }
    }
    
    protected void startTransactionTimeoutTimer() {
        this.timerF = this.setTimer(TransactionTimer.F);
    }
    
    protected void startCompletedTimer() {
        if (this.timerE != null) {
            this.timerE.cancel(false);
            this.timerE = null;
        }
        if (this.timerF != null) {
            this.timerF.cancel(false);
            this.timerF = null;
        }
        if (!this.isReliableTransport()) {
            // The returned future is not stored. If K fires after the state has left completed,
            // firedTimerK does nothing.
            this.setTimer(TransactionTimer.K);
        }
    }

    void terminated() {
        synchronized (this) {
            // Timers are cancelled under the lock, and the base termination runs after the lock is
            // released. cancel(false) lets a firing that is already running finish.
            if (this.timerE != null) {
                this.timerE.cancel(false);
            }
            if (this.timerF != null) {
                this.timerF.cancel(false);
            }
        }
        super.terminated();
    }

    // --- Object --------------------------------------------------------------------------------
    //
    public String toString() {
        return "NonInviteClientTransaction[id=" + this.getTransactionID() + "]";
    }

}
