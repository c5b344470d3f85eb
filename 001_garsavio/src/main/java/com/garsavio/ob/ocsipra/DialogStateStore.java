/*
 * Extends the dialog manager so that dialog state, once confirmed or created from a final forked
 * response, lives in replicated storage instead of only in local memory. Lookups go to local
 * dialogs first, then to a weak in-memory cache of half key to activity handle, then to storage
 * inside a transaction this class starts itself. Replicas created or loaded within one SLEE
 * transaction are kept in a per-transaction map, so repeated lookups return the same instance, and
 * that map entry is dropped when the transaction completes. Removal of replicated dialogs runs on
 * the worker executor through RetryingTask, which retries with doubling delays.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorage;
import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorageException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.RouteHeader;
import javax.sip.message.Response;
import javax.slee.resource.ActivityHandle;
import javax.slee.transaction.CommitListener;
import javax.slee.transaction.SleeTransaction;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

/**
 * Replicating dialog manager.
 */
public class DialogStateStore extends DialogManager {
    /**
     * The transaction helper is fetched once from the context and is used by every transactional
     * step below.
     */
    public DialogStateStore(final ActivityAdopter sipContext, final ReplicatedStorage replicatedStorage) {
        super(sipContext);
        this.replicatedStorage = replicatedStorage;
        this.sipContext = sipContext;
        txUtil = sipContext.getContext().getTxUtil();
    }

    /**
     * On dialog confirmation replicate the dialog state and drop the local copy.
     * <p>
     * If the replication fails then the dialog state stays local.
     */
    @Override
    void onDialogConfirmed(final AbstractDialogState dialogState, final Response response) {
        // Only local state may be replicated; a state that is already a replica fails this
        // assertion when assertions are enabled.
        assert !dialogState.isReplicated();

        // onDialogStart and the onDialogStop in the outer finally bracket the whole confirmation,
        // so the stop call runs even when the superclass or the replication throws.
        dialogState.onDialogStart();
        try {
            super.onDialogConfirmed(dialogState, response);

            // true means this call started the transaction and must end it; false means one was
            // already active and is left to its owner.
            boolean rollbackTx = txUtil.beginTransaction();
            ReplicatedDialogState replica = null;
            try {
                // If this throws, the local state is not deleted below, so the dialog keeps
                // working from local memory.
                replica = createReplicatedState((DialogImpl)dialogState);
                if (tracer.isFinestEnabled()) {
                    tracer.finest("created replicated activity state: " + replica);
                }

                // the replica now holds the state, remove the local instance
                if (tracer.isFinestEnabled()) {
                    tracer.finest("removing local state: " + dialogState);
                }
                // Runs only after the replica was created and registered with the transaction, so
                // a failed replication leaves the local state in place.
                super.deleteDialog(dialogState);

                // we're done with this transaction
                if (rollbackTx) {
                    // Cleared before committing so the finally block below does not also roll the
                    // transaction back.
                    rollbackTx = false;
                    txUtil.commitAsyncDefault();
                }
            } catch (RollbackException e) {
                tracer.warning("failed to replicate activty state, transaction rolled back", e);
            } catch (ReplicatedStorageException e) {
                tracer.warning("failed to replicate activity state", e);
            } finally {
                // Rolls back only a transaction this method started, and only when no replica was
                // created.
                if (rollbackTx && replica == null) {
                    txUtil.asyncRollback();
                }
            }

        } finally {
            dialogState.onDialogStop();
        }
    }

    @Override
    protected void replaceDialogKey(final DialogId oldKey, final ClonedHeader newKey, final AbstractDialogState dialogState) {
        super.replaceDialogKey(oldKey, newKey, dialogState);
        // Maps the new half key to the existing handle so getDialogHandle finds the dialog without
        // a storage read.
        dialogHandles.put(newKey, dialogState.getDialogKey());
    }

    @Override
    public DialogActivityHandle getDialogHandle(final HalfDialogKey halfKey) {
        // Three-stage lookup: local dialogs through the superclass, then the handle cache, then
        // replicated storage.
        final DialogActivityHandle dialogActivityHandle = super.getDialogHandle(halfKey);
        if (dialogActivityHandle != null) {
            return dialogActivityHandle;
        }
        // try getting the cached handle
        final DialogActivityHandle cached = dialogHandles.get(halfKey);
        if (cached != null) {
            return cached;
        }

        // When a transaction is already active on this thread, no storage lookup is made and null
        // is returned; per the trace message this avoids a potential deadlock, so null here does
        // not prove the dialog is absent.
        if (!txUtil.beginTransaction()) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("getDialogActivityHandle(" + halfKey + "): unsafe to lookup from non-RA thread, potential " +
                        "deadlock, returning null");
            }
            return null;
        }

        try {
            final ReplicatedStorage.Entry entry = replicatedStorage.retrieve(halfKey);
            if (entry == null) {
                return null;
            }

            // unmarshall the handle
            final DialogActivityHandle handle = new DialogActivityHandle(new DataInputStream(new ByteArrayInputStream(entry.getValue())));
            // cache the handle
            dialogHandles.put(halfKey, handle);
            return handle;
        } catch (Exception e) {
            // Any failure, including a malformed stored value, is logged and reported as not
            // found.
            tracer.warning("failed to retrieve ActivityHandle for " + halfKey, e);
            return null;
        } finally {
            // The lookup only reads, so the transaction this method started is rolled back even
            // after a successful return.
            txUtil.asyncRollback();
        }
    }

    @Override
    public AbstractDialogState getDialogByHandle(final DialogActivityHandle dialogActivityHandle) {
        AbstractDialogState dialogState = super.getDialogByHandle(dialogActivityHandle);
        if (dialogState != null) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("getDialogState(" + dialogActivityHandle + "): found local state: " + dialogState);
            }
            return dialogState;
        }

        // The flag is passed on to the replica constructor when the state has to be loaded from
        // storage.
        boolean rollbackTx = txUtil.beginTransaction();
        try {
            dialogState = loadDialogState(dialogActivityHandle, rollbackTx);
            if (dialogState == null) {
                return null;
            }
            if (tracer.isFinestEnabled()) {
                tracer.finest("getDialogState(" + dialogActivityHandle + "): found replicated state: " + dialogState);
            }
            return dialogState;
        } catch (IOException e) {
            // Storage and deserialization failures become unchecked here, unlike getDialogHandle,
            // which returns null.
            throw new RuntimeException("failed to retrieve activity state", e);
        } catch (ReplicatedStorageException e) {
            throw new RuntimeException("failed to retrieve activity state", e);
        } finally {
            // When a state is found, the transaction this method started is not rolled back here
            // and stays open for the caller; only a miss or a failure rolls it back.
            if (rollbackTx && dialogState == null) {
                txUtil.asyncRollback();
            }
        }
    }

    /**
     * Asynchronously retrieve and remove the replicated instance of the identified dialog, or simply remove the
     * dialog if stored locally.
     */
    @Override
    boolean removeDialog(final ActivityHandle activityHandle) {
        // try delete locally first
        if (super.removeDialog(activityHandle)) {
            // A local removal finishes synchronously; anything not found locally is treated as
            // replicated.
            return true;
        }

        // anything that isn't local should match a replicated dialog, remove it with retries
        new RetryingTask(sipContext.getWorker(), 5, 1000L, new Callable<Boolean>() {
            @Override
            public String toString() {
                return "remove replicated state for " + activityHandle;
            }
            @Override
            public Boolean call() {
                try {
                    // Passes false as the transaction flag, since RetryingTask.run begins and ends
                    // the transaction this task runs in.
                    final ReplicatedDialogState replica = loadDialogState((DialogActivityHandle)activityHandle, false);
                    // Returning false makes RetryingTask roll back without retrying, so a dialog
                    // missing from storage is simply given up.
                    if (replica == null) {
                        return false;
                    }
                    // remove the cached dialog id mapping first
                    dialogHandles.remove(replica.getDialogId());
                    final ReplicatedStorage.Entry entry = replicatedStorage.retrieve(replica.getDialogId());
                    if (entry != null) {
                        entry.remove();
                    } else {
                        tracer.warning("missing DialogID->ActivityHandle entry for dialog: " + replica);
                    }
                    replica.destroy();
                    return true;
                } catch (IOException e) {
                    // Thrown exceptions reach RetryingTask.run, which rolls back and schedules
                    // another attempt.
                    throw new RuntimeException("failed to deserialize activity state", e);
                } catch (ReplicatedStorageException e) {
                    throw new RuntimeException("failed to remove activity state entry", e);
                }

            }
        }).submit();
        return true;
    }

    @Override
    protected AbstractDialogState createDialogFromResponse(final HalfDialogKey ourKey, final AbstractDialogState dialogState, final ClientTransactionActivity ctx, final Response response) {
        // check status code
        final int statusCode = response.getStatusCode();
        // Provisional responses below 200 go to the superclass; only final responses create a
        // replicated forked dialog here.
        if (statusCode < 200) {
            return super.createDialogFromResponse(ourKey, dialogState, ctx, response);
        }

        boolean rollbackTx = txUtil.beginTransaction();
        ReplicatedDialogState replica = null;
        try {
            // statusCode is at least 200 on this path, so for example a 200 response creates the
            // replica in confirmedRetransmitAckState.
            replica = createDialogState(ourKey, dialogState, statusCode > 100 && statusCode < 200 ? SipDialogState.uacEarlyState : SipDialogState.confirmedRetransmitAckState, getRemoteTarget(response),
                extractRouteSet(response, false));

            // handle recording the response and firing the event via the context
            final String method = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
            // Subscription-creating methods are confirmed through the context instead of starting
            // the activity directly.
            if (sipContext.isSubscribeOrRefer(method)) {
                sipContext.confirmPendingSubscription(replica, response);
            } else {
                replica.startActivity();
                if (statusCode >= 200) {
                    // final response, handle termination early
                    replica.onFinalResponse(response);
                } else if (AbstractSipResourceAdaptor.isReliableProvisional(response)) {
                    replica.onReliableProvisionalResponse(response);
                }
            }

            // cache ActivityHandle
            dialogHandles.put(ourKey, replica.getDialogKey());

            // we're done with this transaction
            if (rollbackTx) {
                rollbackTx = false;
                txUtil.commitAsyncDefault();
            }

            return replica;

        } catch (RollbackException e) {
            tracer.warning("failed to create forked activty state, transaction rolled back", e);
            // On failure no dialog is returned, and the finally block rolls back the transaction
            // this method started.
            return null;

        } catch (ReplicatedStorageException e) {
            tracer.warning("failed to create forked activity state", e);
            return null;

        } finally {
            if (rollbackTx && replica == null) {
                txUtil.asyncRollback();
            }
        }
    }

    /**
     * Generate a replicated copy of <code>dialogState</code>.
     */
    private ReplicatedDialogState createReplicatedState(final DialogImpl dialogState) throws ReplicatedStorageException, RollbackException {
        // Registering the replica in the transaction cache lets loadDialogState return this same
        // instance for the rest of the transaction.
        final ReplicatedDialogState replica = new ReplicatedDialogState(sipContext, dialogState, replicatedStorage);
        // track the replica for the current transaction
        getTransactionState().putState(replica);
        return replica;
    }

    /**
     * Create a replicated state for a forked response.
     */
    private ReplicatedDialogState createDialogState(final HalfDialogKey ourKey, final AbstractDialogState parentState, final SipDialogState dialogState, final Address remoteTarget, final RouteHeader[] routeSet) throws ReplicatedStorageException, RollbackException {
        final ReplicatedDialogState replica = new ReplicatedDialogState(sipContext, replicatedStorage, newDialogHandle(), ourKey, parentState, remoteTarget, dialogState, routeSet);
        // track the replica for the current transaction
        getTransactionState().putState(replica);
        return replica;
    }

    private ReplicatedDialogState loadDialogState(final DialogActivityHandle dialogActivityHandle, final boolean rollbackTx) throws IOException, ReplicatedStorageException {
        // check the replicas already loaded in this transaction
        final ReplicatedDialogState replicatedState = getTransactionState().getState(dialogActivityHandle);
        // The per-transaction cache is checked first so one transaction does not build two
        // replicas of the same dialog; on a miss the state is read from storage.
        return replicatedState == null ? retrieveDialogState(dialogActivityHandle, rollbackTx) : replicatedState;
    }

    private ReplicatedDialogState retrieveDialogState(final DialogActivityHandle dialogActivityHandle, final boolean rollbackTx) throws IOException, ReplicatedStorageException {
        final ReplicatedStorage.Entry entry = replicatedStorage.retrieve(dialogActivityHandle);
        // No stored entry means no replica exists for this handle.
        if (entry == null) {
            return null;
        }

        // initialise it
        final ReplicatedDialogState replica = new ReplicatedDialogState(sipContext, entry, rollbackTx);
        // cache replica for this transaction
        getTransactionState().putState(replica);
        return replica;
    }

    /**
     * Get the replica cache of the current transaction, falling back to a no-op cache if the transaction is
     * marked for rollback.
     */
    private TransactionState getTransactionState() {
        final SleeTransaction transaction = txUtil.getSleeTransaction();
        // The map is keyed by the current SleeTransaction; a missing entry means this is the first
        // replica access in that transaction.
        final TransactionState state = transactionStates.get(transaction);
        if (state != null) {
            return state;
        }
        final TransactionState newState = new TransactionState();
        try {
            // Registered before the entry is published so the entry is cleaned up once the
            // transaction ends; registration throws RollbackException when the transaction is
            // marked for rollback.
            txUtil.registerSynchronization(new Synchronization() {
                public void beforeCompletion() {}

                public void afterCompletion(final int status) {
                    // The two-argument remove drops the entry only if it still maps to this
                    // newState, so the callback of a thread that lost the putIfAbsent race does
                    // not remove the winner's state.
                    transactionStates.remove(transaction, newState);
                }
            });
            // If another thread put a state for the same transaction first, that state is returned
            // and newState is discarded.
            final TransactionState existing = transactionStates.putIfAbsent(transaction, newState);
            return existing == null ? newState : existing;
        } catch (RollbackException e) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("getPerTransactionState(" + transaction + "): transaction is marked for rollback");
            }
            // A rollback-only transaction gets the shared no-op cache: nothing is stored, and
            // every lookup goes to storage.
            return NO_OP_TRANSACTION_STATE;
        }
    }

    /**
     * Half-key-to-handle cache; weak keys let entries vanish once the key object is no longer
     * strongly referenced elsewhere, and the synchronized wrapper serialises access from several
     * threads.
     */
    private final Map<HalfDialogKey, DialogActivityHandle> dialogHandles = Collections.synchronizedMap(new WeakHashMap<HalfDialogKey, DialogActivityHandle>());
    /**
     * One replica cache per live SLEE transaction, removed by the afterCompletion callback.
     */
    private final ConcurrentMap<SleeTransaction, TransactionState> transactionStates = new ConcurrentHashMap<SleeTransaction, TransactionState>();
    private final ActivityAdopter sipContext;
    private final TransactionHelper txUtil;

    private final ReplicatedStorage replicatedStorage;

    /**
     * Replica cache for one transaction, keyed by each replica's dialog key.
     */
    private static class TransactionState {
        protected void putState(final ReplicatedDialogState replicatedState) {
            states.put(replicatedState.getDialogKey(), replicatedState);
        }
        protected ReplicatedDialogState getState(final DialogActivityHandle handle) {
            return states.get(handle);
        }
        private final Map<DialogActivityHandle, ReplicatedDialogState> states = new HashMap<DialogActivityHandle, ReplicatedDialogState>();
    }

    /**
     * Shared cache that stores nothing and finds nothing, used when no synchronization can be
     * registered on the transaction.
     */
    private static final TransactionState NO_OP_TRANSACTION_STATE = new TransactionState() {
        @Override
        protected void putState(final ReplicatedDialogState replicatedState) {}

        @Override
        protected ReplicatedDialogState getState(final DialogActivityHandle handle) {
            return null;
        }
    };

    /**
     * Task runner including support for limited retries.
     */
    private class RetryingTask implements Runnable, CommitListener {

        RetryingTask(final Executor executor, final int maxAttempts, final long retryDelay, final Callable<Boolean> task) {
            // Public entry point; every task starts at attempt 1.
            this(executor, 1, maxAttempts, retryDelay, task);
        }

        private RetryingTask(final Executor executor, final int currentAttempt, final int maxAttempts, final long retryDelay, final Callable<Boolean> task) {
            if (executor == null) {
                throw new NullPointerException("executor");
            }
            if (task == null) {
                throw new NullPointerException("task");
            }
            // Attempts are numbered from 1 to maxAttempts inclusive, and the delay must be
            // positive because it is doubled for each retry.
            if (currentAttempt < 1) {
                throw new IllegalArgumentException("currentAttempt < 1");
            }
            if (currentAttempt > maxAttempts) {
                throw new IllegalArgumentException("currentAttempt > maxAttempts");
            }
            if (retryDelay <= 0) {
                throw new IllegalArgumentException("retryDelay <= 0");
            }
            this.executor = executor;
            this.task = task;
            this.currentAttempt = currentAttempt;
            this.maxAttempts = maxAttempts;
            this.retryDelay = retryDelay;
        }

        @Override
        public void run() {
            try {
                // Each attempt runs in a new transaction of its own; the assertion expects no
                // transaction to be active on the worker thread.
                boolean rollbackTx = txUtil.beginTransaction();
                assert rollbackTx : "A transaction was already active";
                boolean success = false;
                try {
                    success = task.call().booleanValue();
                    // On success the commit is asynchronous, with this task as listener, so a
                    // failed commit also reaches handleFailure and is retried.
                    if (success && rollbackTx) {
                        rollbackTx = false;
                        txUtil.asyncCommit(this);
                    }
                    if (tracer.isFinestEnabled()) {
                        tracer.finest("task [" + task + "] completed");
                    }
                } finally {
                    // Rolls back when the task returned false or threw; a false result is not
                    // retried, while an exception falls through to the catch below.
                    if (rollbackTx && !success) {
                        txUtil.asyncRollback();
                    }
                }
            } catch (Exception e) {
                handleFailure(e);
            }
        }

        void submit() {
            if (tracer.isFinestEnabled()) {
                tracer.finest("submit task [" + task + "] (attempt " + currentAttempt + " of " + maxAttempts+ ")");
            }
            try {
                // An executor that refuses the task counts as a failed attempt.
                executor.execute(this);
            } catch (RejectedExecutionException e) {
                handleFailure(e);
            }
        }

        private void handleFailure(final Throwable e) {
            // With maxAttempts 5, failures on attempts 1 to 4 each schedule a retry, while a
            // failure on attempt 5 only logs a warning.
            if (currentAttempt < maxAttempts) {
                if (tracer.isFinestEnabled()) {
                    tracer.finest("task [" + task + "] failed, retry in " + retryDelay + "ms", e);
                }
                // The timer only waits out the delay; submit then hands the next attempt to the
                // executor.
                sipContext.getContext().getResourceAdaptorContext().getTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            nextAttempt().submit();
                        } catch (Throwable t) {
                            // A failure while resubmitting ends the retry chain.
                            tracer.warning("unexpected error submitting task [" + task + "], will not retry", t);
                        }
                    }
                }, retryDelay);
            } else {
                tracer.warning("task [" + task + "] failed after " + maxAttempts + " attempts", e);
            }
        }

        private RetryingTask nextAttempt() {
            // Each retry waits twice as long as the one before.
            return new RetryingTask(executor, currentAttempt + 1, maxAttempts, retryDelay * 2, task);
        }

        // CommitListener
        public void committed() {}
        public void rolledBack(final RollbackException e) {
            handleFailure(e);
        }
        public void heuristicMixed(final HeuristicMixedException e) {
            handleFailure(e);
        }
        public void heuristicRollback(final HeuristicRollbackException e) {
            handleFailure(e);
        }
        public void systemException(final SystemException e) {
            handleFailure(e);
        }

        private final Executor executor;
        private final Callable<Boolean> task;
        private final int currentAttempt;
        private final int maxAttempts;
        private final long retryDelay;
    }
}
