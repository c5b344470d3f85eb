package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.Dialog;
import javax.sip.ObjectInUseException;
import javax.sip.Timeout;
import javax.sip.Transaction;
import javax.sip.TransactionState;
import javax.sip.message.Request;
import javax.slee.facilities.Tracer;

/**
 * This is the base class for all transactions. It implements the main part
 * of the {@link javax.sip.Transaction} interface.
 */
public abstract class TransactionBase implements SipMessageListener, TransactionTimer.TimerListener, Transaction {

	/**
	 * The reliable and secure flags are taken from the initial transport and are not recomputed if
	 * setRequest later switches the transport.
	 */
	TransactionBase(Tracer tracer, TransactionId id, SipProviderImpl provider,
			TransactionManager manager, SipTransport transport, Endpoint peer) {
		this.tracer = tracer;
		this.provider = provider;
		this.manager = manager;
		this.transport = transport;
		this.reliable = transport.isReliable();
		this.secure = transport.isSecure();
		this.peer = peer;
		this.id = id;

		// The RFC2543 flag comes only from the type of the id.
		rfc2543Transaction = id instanceof ClientTransactionId;
		// This is the stack-wide default; setRetransmissionFilter can override it per transaction.
		retransmissionFilter = provider.getSipStack().isRetransmissionFilterActive();
	}

	/**
	 * Handles a SIP request received for this transaction.
	 */
	@Override
	public abstract boolean incomingSipRequest(SipRequest sipMessage,
			SipTransport con2, Endpoint peer, Connection on_behalf);

	/**
	 * Handles a SIP response received for this transaction; the handling is
	 * specific to the transaction type.
	 */
	@Override
	public abstract boolean incomingSipResponse(SipResponse sipResponse,
			SipTransport con2, Endpoint peer, Connection onBehalfOf);

	// ------------------------------------------------------------
	// SIP methods
	// ------------------------------------------------------------

	// returns the dialog this transaction is associated with (if any)
	@Override
	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public synchronized TransactionState getState() {
		return TransactionState.getObject(state);
	}

	/**
	 * Return the transaction's current state.
	 */
	protected int getCurrentState() {
		// The lock check only runs when assertions are enabled.
		assert Thread.holdsLock(this);
		return state;
	}

	/**
	 * Changes the transaction's state and notifies the transaction manager.
	 * The caller must hold the transaction's lock.
	 */
	protected void setCurrentState(int state) {
		assert Thread.holdsLock(this);

		// Re-setting the same state is a no-op, so the manager is not notified twice.
		if (state == this.state)
			return;

		if (tracer.isFinestEnabled()) {
			// -1 is the value before any state has been set and has no TransactionState.
			tracer.finest(this + " setCurrentState: old=["
					+ (this.state == -1 ? "undef" : TransactionState.getObject(this.state).toString())
					+ "], new=[" + TransactionState.getObject(state) + "]");
		}

		this.state = state;
		// The manager is notified while this transaction's lock is still held.
		this.manager.onTransactionStateChange(this, state);
	}

	/** Return the T1 retransmission interval for this transaction (ms). */
	@Override
	public int getRetransmitTimer() {
		// localT1 is a long, but the setter takes an int, so the cast returns the stored value
		// unchanged.
		return (int) localT1;
	}

	/** Set the T1 retransmission interval for this transaction (ms). */
	@Override
	public void setRetransmitTimer(int value) {
		this.localT1 = value;
	}

	/** Gets the request that created the transaction. */
	@Override
	public Request getRequest() {
		return request;
	}

	/** Sets the request for the transaction to associate itself with. */
	protected synchronized void setRequest(SipRequest request) {
		this.request = request;
		// The branch id is taken from the request's Via header.
		this.branch = request.getVia().getBranch();

		// A CANCEL is not registered with the dialog layer and keeps its original transport.
		if (!"CANCEL".equals(request.getMethod())) {
			getDialogLayer().processNewTransaction(this);

			// if the dialog has a flow transport, use it instead of the current transport
			if (dialog != null) {
				SipTransport dcon = ((DialogBase) dialog).getTransport();

				// The transport is only switched to a dialog transport that is a FlowEndpoint.
				if (transport != dcon && (dcon instanceof FlowEndpoint))
					transport = dcon;
			}
		}
	}

	/** Convenience method for checking whether an INVITE is being processed. */
	protected boolean isInvite() {
		return false;
	}

	/** Gets the branch id. */
	@Override
	public String getBranchId() {
		return branch;
	}

	// ------------------------------------------------------------
	// Public methods
	// ------------------------------------------------------------

	/**
	 * Returns the id of this transaction.
	 * 
	 * @return the transaction id
	 */
	public TransactionId getTransactionID() {
		return id;
	}

	/**
	 * Get the local endpoint at which the message is received or sent for
	 * the transaction.
	 * 
	 * @return point of communication.
	 */
	public Endpoint getLocalEndpoint() {
		return transport.getEndpoint();
	}

	/**
	 * Set the application context data for the transaction. This is just a
	 * {@link java.lang.Object} that can be set on each transaction - its role
	 * is to allow the JAIN-SIP application programmer to maintain state on a
	 * per Transaction basis. Thus, when we get an event notifying us of a
	 * transaction, or an exception, we have straightforward access to
	 * application specific data that is related to the transaction. This can
	 * be very useful in maintaining state for high performance transaction
	 * based applications.
	 * 
	 * @param data
	 *            the context data that the application wants to add to the
	 *            transaction.
	 */
	@Override
	public void setApplicationData(Object data) {
		appData = data;
	}

	/**
	 * Accessor function to retrieve an object that the application has
	 * stored in the transaction.
	 * 
	 * @return the object stored by the application in the transaction using
	 *         the setApplicationData() call.
	 */
	@Override
	public Object getApplicationData() {
		return appData;
	}

	/**
	 * Terminates the transaction if there is no dialog associated with it.
	 * 
	 * @throws ObjectInUseException
	 *             if a dialog is associated with the transaction.
	 */
	@Override
	public synchronized void terminate() throws ObjectInUseException {
		// Unlike delete, this refuses to end a transaction that still has a dialog.
		if (getDialog() != null) {
			throw new ObjectInUseException();
		}
		terminateQuietly();
	}

	/**
	 * Terminates the transaction regardless of any associated dialog.
	 */
	public void delete() {
		terminateQuietly();
	}

	/**
	 * Transactions already in states 3 to 5 are left alone. Any other state moves straight to 5,
	 * which notifies the manager.
	 */
	private synchronized void terminateQuietly() {
		// 3, 4 and 5 are the completed, confirmed and terminated states
		switch (this.getCurrentState()) {
		case 3:
		case 4:
		case 5:
			break;

		default:
			this.setCurrentState(5);
		}
	}

	// ------------------------------------------------------------
	// TimerListener methods
	// ------------------------------------------------------------

	@Override
	public void firedTimerA(int ordinal) {
	}

	@Override
	public void firedTimerB() {
	}

	@Override
	public void firedTimerD() {
	}

	@Override
	public void firedTimerE(int ordinal) {
	}

	@Override
	public void firedTimerF() {
	}

	@Override
	public void firedTimerG(int ordinal) {
	}

	@Override
	public void firedTimerH() {
	}

	@Override
	public void firedTimerI() {
	}

	@Override
	public void firedTimerJ() {
	}

	@Override
	public void firedTimerK() {
	}

	protected ScheduledFuture setTimer(final TransactionTimer timerListener) {
		// The first firing uses ordinal 0 when computing the delay.
		return setTimer(timerListener, 0);
	}

	protected ScheduledFuture setTimer(final TransactionTimer timerListener, final int ordinal) {
		return getTimerScheduler().schedule(new Runnable() {
			@Override
			public void run() {
				// The listener receives ordinal + 1, so a reschedule from the callback uses the
				// next delay step. The delay uses localT1 as it was when the timer was scheduled.
				timerListener.fired(TransactionBase.this, ordinal + 1);
			}
		}, timerListener.getDelay(localT1, ordinal), TimeUnit.MILLISECONDS);
	}

	// ------------------------------------------------------------
	// Other methods
	// ------------------------------------------------------------

	/**
	 * Turns the retransmission filter on or off.
	 * 
	 * @param enabled
	 *            true to enable the filter.
	 */
	public synchronized void setRetransmissionFilter(boolean enabled) {
		this.retransmissionFilter = enabled;
	}

	/**
	 * Whether the retransmission filter is enabled.
	 */
	public synchronized boolean isRetransmissionFilterEnabled() {
		return this.retransmissionFilter;
	}

	/**
	 * Returns the transport.
	 * @return SipTransport
	 */
	public SipTransport getTransport() {
		return transport;
	}

	/**
	 * Returns the reliable.
	 * @return boolean
	 */
	public boolean isReliableTransport() {
		return reliable;
	}

	/**
	 * Returns the secure.
	 * @return boolean
	 */
	public boolean isSecureTransport() {
		return secure;
	}

	/**
	 * Returns true if the transaction is an RFC2543 transaction.
	 */
	public boolean isRFC2543Transaction() {
		return rfc2543Transaction;
	}

	/**
	 * @return the peer
	 */
	public Endpoint getPeer() {
		return peer;
	}

	public ScheduledExecutorService getTimerScheduler() {
		return manager.getScheduler();
	}

	DialogSupport getDialogLayer() {
		return manager.getTuExtension();
	}

	public SipProviderImpl getProvider() {
		return this.provider;
	}

	public boolean isDialogInitiating() {
		return dialogInitiating;
	}

	public void setDialogInitiating(boolean dialogInitiating) {
		this.dialogInitiating = dialogInitiating;
	}

	protected void transactionTimedOut() {
		getProvider().deliverTimeoutEvent(javax.sip.Timeout.TRANSACTION, this);
	}

	protected TransactionManager getTransactionManager() {
		return manager;
	}

	void terminated() {
		getDialogLayer().transactionTerminated(this);
		provider.deliverTransactionTerminated(this);
	}

	// ------------------------------------------------------------
	// Instance variables
	// ------------------------------------------------------------

	private SipRequest request = null; // the request that created the transaction
	private String branch = null; // set in setRequest()
	private Dialog dialog = null; // the dialog associated with the transaction

	protected final Tracer tracer;

	private final TransactionId id;
	private final boolean rfc2543Transaction; // indicates RFC2543 transaction

	private final SipProviderImpl provider; // provider that created transaction

	private final TransactionManager manager;

	private SipTransport transport; // the transport to use
	private final boolean reliable; // reliable transport
	private final boolean secure; // secure transport

	private final Endpoint peer;

	private boolean retransmissionFilter;

	private long localT1 = TransactionTimer.T1;

    private boolean dialogInitiating = false;

	/** User-specifiable application data. */
	private volatile Object appData = null;

    /**
     * -1 marks the undefined state until the first setCurrentState call.
     */
    private int state = -1;
}
