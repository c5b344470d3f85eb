/*
 * Implements the server side of an INVITE transaction as a state machine over integer states: -1
 * before any request, 2 proceeding, 3 completed, 4 confirmed and 5 terminated, with every state
 * change made under the object's monitor. incomingSipRequest moves a new transaction into
 * proceeding and handles retransmits and ACKs. sendResponse picks the next state from the response
 * class and hands the response to the superclass overload. Timers G, H and I, scheduled through
 * setTimer, call back into the fired methods to retransmit, time out or finish. A separate chain
 * of retransmission alerts raises Timeout.RETRANSMIT to the provider after a 2xx, and only while
 * no dialog is attached.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.Dialog;
import javax.sip.ObjectInUseException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.Timeout;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

/**
 * Transaction id, provider, transport and current state live in AbstractServerTransaction; this
 * class adds only the INVITE timers and the alert chain kept in the fields at the bottom.
 */
class InviteServerTransaction extends AbstractServerTransaction {

    public InviteServerTransaction(Tracer tracer, TransactionId transactionId, SipProviderImpl provider, TransactionManager transactionManager, SipTransport peer, Endpoint incomingEndpoint, Connection connection) {
    	super(tracer, transactionId, provider, transactionManager, peer, incomingEndpoint, connection);
    }
    
	protected final boolean isInvite() {
		return true;
	}
	
	/**
	 * The next state comes from the hundreds digit of the status code, e.g. 486/100 gives 4. Any
	 * 3xx-6xx sent while proceeding leads to completed, a 2xx leads to terminated, and a 1xx
	 * leaves proceeding unchanged.
	 */
	public synchronized void sendResponse(Response response) throws SipException {
		if (finalResponseSent()) {
			// Silently ignore responses once a final response has been sent.
			return;
		}
		final int currentState = getCurrentState();
		int status = response.getStatusCode()/100;
		
		int newState = currentState;
		switch (currentState) {
		    case 2: // proceeding
		        if (status == 2) {
		        	Dialog dialog = getDialog();
		            if (dialog != null && ((DialogBase)dialog).hasUnacknowledgeRel100SDP()) {
		                // a 2xx may not be sent while reliable provisional
		                // responses with SDP are still unacknowledged
		                throw new SipException("dialog has unacknowledged reliable responses containing SDP, may not send 2xx yet");
		            }
		            if (enableRetransmissionAlerts) {
		            	// Only start retransmission alerts when no dialog is associated yet.
		            	if (getDialog() == null)
		            	startRetransmissionAlerts(lastRetransmissionAlertInterval);
		            }
		            // A 2xx ends the transaction straight away, and the alert chain started just
		            // above is the only timer this path starts.
		            newState = 5; // terminated
		        }
		        else if (status >= 3) {
		            // On entering completed, timer G retransmits the final response until an ACK
		            // arrives, but only on unreliable transports. Timer H bounds how long the
		            // transaction waits for that ACK.
		            newState = 3; // completed
		            terminateQuietly();
		            startTimerH();
		        }
		        // Only responses sent while proceeding reach the dialog layer; in the other states
		        // the response is still sent at the end, with the state unchanged.
		        getDialogLayer().forwardServerResponse((ServerTransaction)this, response);
		        break;
		        
		        // Once completed, confirmed or terminated, the state stays the same.
		    case 3:
		    case 4:
		    case 5:
		        break;
		    default:
		    	throw new IllegalStateException("illegal INVITE server transaction state: " + currentState);
		}
		sendResponse(response, newState);
	}
    
    public synchronized boolean incomingSipRequest(SipRequest request, SipTransport peer, Endpoint incomingEndpoint, Connection connection) {
		final int currentState = getCurrentState();
		final boolean stateful = isStateful();
		
		// The first request is stored as the transaction's request and moves it to proceeding;
		// returning false matches the trace that passes it up to the TU.
		if (currentState == -1) { // no request received yet
			setRequest(request);
			if (tracer.isFinestEnabled()) tracer.finest(this + " received initial request from "+getPeer()+", pass up to TU:\n" + request);
            setCurrentState(2);
		    if (getTransactionManager().isAutomatic100TryingEnabled()) {
		        try {
    	            // A failure to send 100 Trying is only logged, so the transaction stays in
    	            // proceeding.
    	            SipResponse trying = new SipResponse(request, Response.TRYING);
    	            setLastResponse(trying);
    	            getTransport().sendResponse(trying, getPeer(), connection);
    		    }
		        catch (Exception e) {
		            tracer.warning("unable to send Trying response", e);
		        }
		    }
		    return false;
		}
		else {
            switch(currentState) {
                case 2: // proceeding
            		if (tracer.isFinestEnabled()) tracer.finest(this + " received retransmit, "+(stateful ? "NOT" : "")+" passing up to TU");
            		// A stateful transaction answers a retransmitted INVITE by resending its last
            		// response itself.
            		if (stateful) retransmitResponse();
                    break;
                case 3: // completed
            		if (request.getMethod().equals("ACK")) {
            			if (tracer.isFinestEnabled()) tracer.finest(this + " received ACK for 3xx-6xx, "+(stateful ? "NOT" : "")+" passing up to TU");
	               		setCurrentState(isReliableTransport() ? 5 : 4);
	            		stopTimersOnAck();
	                    break;
            		}
            		if (tracer.isFinestEnabled()) tracer.finest(this + " received retransmit, "+(stateful ? "NOT" : "")+" passing up to TU");
            		if (stateful) retransmitResponse();
            		break;
                case 4:
                case 5:
                    // In confirmed or terminated state, do nothing.
                    break;
                default:
    		    	throw new IllegalStateException("illegal INVITE server transaction state: " + currentState);
            }		    
		}
		// True only when stateful, the same flag the traces use to say the request is not passed
		// up to the TU.
		return stateful;
	}
	
    public synchronized void enableRetransmissionAlerts() throws SipException {
        // Alerts are refused once a dialog exists, which mirrors setDialog turning them off when a
        // dialog is attached.
        if (getDialog() != null)
            throw new SipException("dialog associated with transaction");
        enableRetransmissionAlerts = true;
    }
    
    public synchronized void terminate() throws ObjectInUseException {
        // Cancels any pending alert before the superclass terminates.
        stopRetransmissionAlerts();
        super.terminate();
    }

	public void firedTimerG(int retransmitCount) {
		synchronized(this) {
			if (isStateful() && getCurrentState() == 3) {
				if (tracer.isFinestEnabled()) tracer.finest(this + " Timer G fired (retransmit="+retransmitCount+")");
				// Timer G reschedules itself with the count it was given only while stateful and
				// completed, so an ACK or timer H ends the chain.
				timerG = setTimer(TransactionTimer.G, retransmitCount);
				retransmitResponse();
			}
		}
	}
	
	public void firedTimerH() {
		boolean timedout = false;
		synchronized(this) {
			if (getCurrentState() == 3) {
				if (tracer.isFinestEnabled()) tracer.finest(this + " Timer H fired");
				setCurrentState(5);
				timedout = true;
			}
		}
		// The state change happens under the lock, but transactionTimedOut runs after the lock is
		// released; stateless transactions end without that call.
		if (timedout && isStateful()) {
			if (tracer.isFinestEnabled()) tracer.finest(this + " did not receive ACK, transaction timed out");
			transactionTimedOut();
		}
	}
	
	public void firedTimerI() {
		synchronized(this) {
			if (getCurrentState() == 4) {
				if (tracer.isFinestEnabled()) tracer.finest(this + " Timer I fired");
				setCurrentState(5);
			}
		}
	}
	
	public void setDialog(Dialog dialog) {
		// A non-null dialog stops and disables alerts; passing null leaves them as they were.
		if (dialog != null) {
			stopRetransmissionAlerts();
			enableRetransmissionAlerts = false;
		}
		super.setDialog(dialog);
	}
    
	void terminated() {
		synchronized(this) {
	        if (timerG != null) {
	        	timerG.cancel(false);
	        	timerG = null;
	        }
	        if (timerH != null) {
	        	timerH.cancel(false);
	        	timerH = null;
	        }
	        
	        // Timers G and H are cancelled in every case. When alerts are enabled and one is
	        // pending, the superclass step is deferred, so the alert chain keeps running for that
	        // time.
	        if (enableRetransmissionAlerts && retransmissionAlertTimer != null) {
	        	// Delay transaction termination by 64*T1.
	        	Runnable terminateTask = new Runnable() {
	    	        public void run() {
	    	        	InviteServerTransaction.super.terminated();
	    	        }
	            };
	            getTimerScheduler().schedule(terminateTask, 64L*TransactionTimer.T1, TimeUnit.MILLISECONDS);
	        	return;
	        }
		}
		super.terminated();
	}
    
    private void terminateQuietly() {
    	// Start timer G on unreliable transports to retransmit the final response.
        if (!isReliableTransport()) {
        	timerG = setTimer(TransactionTimer.G);
        }
    }
    
    private void startTimerH() {
    	timerH = setTimer(TransactionTimer.H);
    }
    
    /**
     * Runs when the ACK arrives in completed; nulling G and H leaves terminated() nothing of
     * theirs to cancel.
     */
    private void stopTimersOnAck() {
        if (timerG != null) {
        	timerG.cancel(false);
        	timerG = null;
        }
        if (timerH != null) {
        	timerH.cancel(false);
        	timerH = null;
        }
        if (!isReliableTransport()) {
            // Start timer I
        	setTimer(TransactionTimer.I);
        }
    }
    
    private synchronized void startRetransmissionAlerts(long interval) {
    	// Only one alert timer runs at a time, and a start while one is pending is ignored.
    	if (retransmissionAlertTimer != null) return;
    	final Runnable timerTask = new Runnable() {
	        public void run() {
	            onRetransmissionAlertTimer();
	        }
	    };
		retransmissionAlertTimer = getTimerScheduler().schedule(timerTask, interval, TimeUnit.MILLISECONDS);
    }
    
    private synchronized void stopRetransmissionAlerts() {
        if (retransmissionAlertTimer != null) {
            if (tracer.isFinestEnabled()) tracer.finest(this + " Retransmission Alert timer stopped");
            retransmissionAlertTimer.cancel(false);
            retransmissionAlertTimer = null;
        }
    }
    
    private void onRetransmissionAlertTimer() {
    	boolean enabled = tracer.isFinestEnabled();
    	boolean deliver = false;
    	synchronized(this) {
        	retransmissionAlertTimer = null;
        	// Counts 0 to 8 reschedule, so at most ten alerts fire. Each interval doubles up to
        	// T2, e.g. T1, 2*T1, 4*T1 and so on, staying at T2 once reached.
        	if (numRetransmissionAlerts++ < 9) {
        		lastRetransmissionAlertInterval = Math.min(TransactionTimer.T2, lastRetransmissionAlertInterval*2);
        		startRetransmissionAlerts(lastRetransmissionAlertInterval);
        		if (enabled) tracer.finest(this + " Retransmission Alert timer fired, next alert in "+lastRetransmissionAlertInterval+"ms");
        	}
        	else {
        		if (enabled) tracer.finest(this + " Retransmission Alert timer fired, no more alerts");
        	}
        	// The flag is read under the lock and the provider is called after the lock is
        	// released, so an alert firing after alerts are disabled delivers nothing.
        	deliver = enableRetransmissionAlerts;
    	}
    	if (deliver) {
            if (enabled) tracer.finest(this + " Retransmission Alerts enabled, alerting TU");
            getProvider().deliverTimeoutEvent(Timeout.RETRANSMIT, this);
    	}
    	else {
            if (enabled) tracer.finest(this + " Retransmission Alerts disabled, will NOT alert TU");
    	}
    }
    
    public String toString() {
		return "InviteServerTransaction[id="+getTransactionID()+"]";
    }

    /**
     * Starts at T1 and is doubled by each alert, capped at T2.
     */
    private long lastRetransmissionAlertInterval = TransactionTimer.T1;

    // Whether retransmission alerts should be delivered to the TU.
    private boolean enableRetransmissionAlerts = false;
    private ScheduledFuture retransmissionAlertTimer = null;
    /**
     * Never reset, which limits a transaction to ten alerts.
     */
    private int numRetransmissionAlerts = 0;
    
    /**
     * Handles for timers G and H, kept so an ACK or termination can cancel them; null when not
     * running.
     */
    private ScheduledFuture timerG = null;
    private ScheduledFuture timerH = null;

}
