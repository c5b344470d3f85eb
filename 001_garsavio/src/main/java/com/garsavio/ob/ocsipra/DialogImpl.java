/*
 * Keeps the changing state of one SIP dialog on top of AbstractDialogState: the two party
 * addresses, the remote target, the route set, a refresh counter, a confirmed flag and a list of
 * deferred tasks. A ReentrantLock is taken in onDialogStart and released in onDialogStop. Most
 * accessors assert through isValid that the calling thread holds that lock, so callers must
 * bracket their access between those two calls on one thread. Four constructors build a new local
 * dialog, a client or server dialog derived from an existing one, and an initial client dialog,
 * and each creates its own SipDialogActivity.
 */
package com.garsavio.ob.ocsipra;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.RouteHeader;

/**
 * State of a single dialog, guarded by a per-dialog lock.
 * @see {@link AbstractDialogState}.
 */
final class DialogImpl extends AbstractDialogState {
	
    /**
     * Lock held to guard access by more than one transaction.
     */
    private final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Fixed at construction; both derived-dialog constructors copy the parties from the parent
     * dialog.
     */
    private final Address localParty;
    private final Address remoteParty;
    
    /**
     * True only for dialogs made by the two derived-dialog constructors.
     */
    private final boolean terminating;
    
    /**
     * Null for an initial client dialog until setRemoteTarget supplies one; the server-derived
     * constructor takes it from the parent, not from a parameter.
     */
    private Address remoteTarget;
    
    private final SipDialogActivity session;
    
    private TransactionActivity appDialog;
    
    /**
     * May be null, and hasRouteSet treats null and a zero-length array alike; setRouteSet stores
     * the caller's array by reference.
     */
    private RouteHeader []routeSet; // route set
    
    /**
     * Raised by onRefresh and lowered by getRetryCount; getStateCode reports it without any lock
     * check.
     */
    private int refreshCount = 0;
    
    private boolean confirmed;
    
    /**
     * Created lazily by scheduleTask and reset to null by onTimeout, so null means no pending
     * work.
     */
    private List<Runnable> scheduledTasks = null;
    
    @Override
    SipDialogActivity getSession() {
        return session;
    }
    
    @Override
    boolean hasRouteSet() {
        // These assertions run only when JVM assertions are enabled; without them, a call from a
        // thread that does not hold the lock goes unchecked.
        assert(isValid());        
        return routeSet != null && routeSet.length > 0;
    }

    @Override
    RouteHeader []getRouteSet() {
        assert(isValid());
        return routeSet;
    }

    @Override
    void setRouteSet(RouteHeader []routeSet) {
        assert(isValid());
        this.routeSet = routeSet;
    }

    @Override
    Address getRemoteTarget() {
        assert(isValid());
        return remoteTarget;        
    }

    @Override
    void setRemoteTarget(Address remoteTarget) {
        assert(isValid());
        this.remoteTarget = remoteTarget;
    }

    @Override
    Address getLocalParty() {
        return localParty;
    }

    @Override
    Address getRemoteParty() {
        return remoteParty;
    }

    @Override
    TransactionActivity getAppDialog() {
        return appDialog;
    }

    @Override
    void setAppDialog(TransactionActivity appDialog) {
        this.appDialog = appDialog;
    }
    
    @Override
    void onDialogStart() {
        // The lock is reentrant, so each nested onDialogStart on a thread needs its own
        // onDialogStop; unlocking from a thread that does not hold it throws
        // IllegalMonitorStateException.
        lock.lock();
    }
    
    @Override
    void onDialogStop() {
        lock.unlock();
    }
    
    @Override
    boolean isValid() {
        return lock.isHeldByCurrentThread();
    }
    
    @Override
    void onRefresh() {
        assert(isValid());
        ++refreshCount;
    }

    @Override
    int getRetryCount() {
        assert(isValid());
        assert(refreshCount >= 1);
        // The pre-decrement returns the count after lowering it: after two onRefresh calls this
        // returns 1, then 0, and a third call fails the assertion above.
        return --refreshCount;
    }
    
    @Override
    protected int getStateCode() {
        return refreshCount;
    }
    
    @Override
    boolean isOpen() {
        assert(isValid());
        
        return confirmed;
    }

    @Override
    void setConfirmed(boolean val) {
        assert(isValid());
        
        confirmed = val;
    }

    @Override
    boolean isTerminating() {
        return terminating;
    }

    @Override
    void scheduleTask(Runnable action) {
        assert(isValid());
        if (scheduledTasks == null) {
            scheduledTasks = new ArrayList<Runnable>(2);
        }
        scheduledTasks.add(action);
    }

    /**
     * Runs tasks in the order they were scheduled. A task that throws is logged and does not stop
     * the rest. The list is dropped before they run, so each task runs at most once.
     */
    @Override
    void onTimeout() {
        assert(isValid());
        if (scheduledTasks == null) {
            return;
        }
        List<Runnable> tasks = scheduledTasks;
        // A task that calls scheduleTask therefore starts a fresh list, which runs on the next
        // onTimeout and not within this loop.
        scheduledTasks = null;
        for (Runnable work : tasks) {
            try {
                work.run();
            } catch (Throwable e) {
                warnWithCause("failed to run work item", e);
            }
        }
    }

    /**
     * Create a local dialog state; the initial state depends on whether this is the server side.
     */
    protected DialogImpl(final DialogActivityHandler handler, DialogActivityHandle handle, HalfDialogKey key, Address localParty, Address remoteParty, Address remoteTarget, long localSeq, long remoteSeq, boolean secure, boolean server, boolean invite, final TransactionActivity appDialog) {
        // A server-side dialog starts in uasTryingState and a client-side one in uacInitState; no
        // entries are copied here, unlike in the derived constructors.
        super(handler, handle, key, localSeq, remoteSeq, secure, server, invite, null, server? SipDialogState.uasTryingState : SipDialogState.uacInitState);
        this.localParty = localParty;
        this.remoteParty = remoteParty;
        this.remoteTarget = remoteTarget;
        this.appDialog = appDialog;
        
        // This constructor remembers its transaction with the handler only for INVITE dialogs; the two
        // derived-dialog constructors always do.
        if (invite) {
            handler.putTransaction(handle, appDialog);
        }

        this.confirmed = true;
        this.terminating = false;
        this.session = new SipDialogActivity(handler, this);
        
        if (isTraceEnabled()) {
            trace("created local dialog state: " + this);
        }
    }
    
    // client-side dialog derived from an existing dialog
    DialogImpl(final DialogActivityHandler handler, DialogActivityHandle handle, HalfDialogKey key, AbstractDialogState inDialog, Address remoteTarget, ClientTransactionActivity appDialog, SipDialogState state) {
        // Takes the parent's local sequence number, its secure and invite flags and a copy of its
        // entries, passes -1 as the remote sequence number, and is always client side.
        super(handler, handle, key, inDialog.getLocalSeqNumber(), -1L, inDialog.isSecure(), false, inDialog.isInvite(), inDialog.copyEntries(), state);
        this.localParty = inDialog.getLocalParty();
        this.remoteParty = inDialog.getRemoteParty();
        this.remoteTarget = remoteTarget;
        this.appDialog = appDialog;

        // The only constructor that starts unconfirmed, so isOpen reports false until
        // setConfirmed(true) is called.
        confirmed = false;       
        this.terminating = true;
        this.session = new SipDialogActivity(handler, this);
        
        handler.putTransaction(handle, appDialog);
    }

    
    // server-side dialog derived from an existing dialog and a server transaction
    DialogImpl(DialogActivityHandler handler, DialogActivityHandle handle, AbstractDialogState inDialog, ServerTransactionActivity appDialog, SipDialogState state) {
        // The key comes from the parent's Call-ID and remote tag, the remote sequence number from
        // the CSeq header of the server transaction's request, and -1 is passed as the local
        // sequence number.
        super(handler, handle, HalfDialogKey.create(inDialog.getDialogId().getCallId(), inDialog.getRemoteTag(), true), -1L,
                ((CSeqHeader) appDialog.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber(), inDialog.isSecure(), true, inDialog.isInvite(), inDialog.copyEntries(), state);
        this.localParty = inDialog.getLocalParty();
        this.remoteParty = inDialog.getRemoteParty();
        this.remoteTarget = inDialog.getRemoteTarget();
        this.appDialog = appDialog;

        confirmed = true;
        this.terminating = true;
        this.session = new SipDialogActivity(handler, this);
        
        handler.putTransaction(handle, appDialog);
    }

    /**
     * Create an initial client dialog state.
     */
    protected DialogImpl(DialogActivityHandler handler, DialogActivityHandle handle, HalfDialogKey key, Address localParty, Address remoteParty, boolean secure) {
        // Both sequence numbers are -1, the invite flag is false, and no transaction is registered
        // with the handler.
        super(handler, handle, key, -1L, -1L, secure, false, false, null, SipDialogState.uacInitState);
        this.localParty = localParty;
        this.remoteParty = remoteParty;
        
        this.remoteTarget = null;
        this.appDialog = null;
        
        confirmed = true;        
        this.terminating = false;
        this.session = new SipDialogActivity(handler, this);
        
        if (isTraceEnabled()) {
            trace("created initial client dialog state: " + this);
        }
    }

}
