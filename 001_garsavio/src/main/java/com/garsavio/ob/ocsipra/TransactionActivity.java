/*
 * Wraps a javax.sip Transaction and passes state, timer, branch and request calls straight to it.
 * On top of that it tracks the dialog tied to the transaction, the early dialogs created by forked
 * responses (keyed by tag), and a queue of cleanup tasks. An activity with a handle ends through
 * the resource adaptor's endActivity. One without a handle runs cleanup directly, which drains the
 * queued tasks and then terminates the wrapped transaction. stopEarlyDialogs queues
 * removeEarlyDialogs as a cleanup task, so the dropped dialogs are ended when cleanup runs.
 */
package com.garsavio.ob.ocsipra;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sip.Dialog;
import javax.sip.ObjectInUseException;
import javax.sip.Transaction;
import javax.sip.TransactionState;
import javax.sip.message.Request;
import javax.slee.resource.ActivityHandle;

abstract class TransactionActivity implements Transaction {
    protected final Transaction wrapped;

    /**
     * Leaves wrapped, handle and controller null, so isSleeActivity returns false.
     */
    protected TransactionActivity() {
        this.activityHandle = null;
        this.wrapped = null;
        this.controller = null;
    }

    /**
     * activityHandle may be null. The activity then counts as non-SLEE and endActivity runs
     * cleanup itself.
     */
    protected TransactionActivity(SipActivityHandle activityHandle, Transaction transaction, AbstractSipResourceAdaptor ra) throws IllegalArgumentException {
        this.activityHandle = activityHandle;
        this.wrapped = transaction;
        this.controller = ra;
    }

    public Transaction getTransaction() {
        return this.wrapped;
    }

    ActivityHandle getActivityHandle() {
        return this.activityHandle;
    }

    public abstract boolean isServerTransaction();

    @Override
    public abstract Dialog getDialog();

    @Override
    public TransactionState getState() {
        return this.wrapped.getState();
    }

    @Override
    public int getRetransmitTimer() throws UnsupportedOperationException {
        return this.wrapped.getRetransmitTimer();
    }

    @Override
    public void setRetransmitTimer(int time) throws UnsupportedOperationException {
        this.wrapped.setRetransmitTimer(time);
    }

    @Override
    public String getBranchId() {
        return this.wrapped.getBranchId();
    }

    @Override
    public Request getRequest() {
        return this.wrapped.getRequest();
    }

    /**
     * Application data is kept in this wrapper, not in the wrapped transaction.
     */
    @Override
    public void setApplicationData(Object data) {
        this.applicationData = data;
    }

    @Override
    public Object getApplicationData() {
        return this.applicationData;
    }

    @Override
    public void terminate() throws ObjectInUseException {
        // Refuses while a dialog handle is set. ObjectInUseException from the wrapped transaction
        // is ignored so the activity is still ended.
        if (this.dialogHandle != null) {
            throw new ObjectInUseException("transaction associated with dialog");
        } else {
            try {
                this.wrapped.terminate();
            } catch (ObjectInUseException ignored) {
            }

            this.endActivity();
        }
    }

    void setDialogActivityHandle(DialogActivityHandle handle) {
        this.dialogHandle = handle;
    }

    DialogActivityHandle getDialogActivityHandle() {
        return this.dialogHandle;
    }

    boolean isDialogInitiating() {
        return this.dialogInitiating;
    }

    void setDialogInitiating(boolean flag) {
        this.dialogInitiating = flag;
    }

    boolean isDialogTerminating() {
        return this.dialogTerminating;
    }

    void setDialogTerminating() {
        this.dialogTerminating = true;
    }

    boolean isSleeActivity() {
        return this.activityHandle != null;
    }

    /**
     * Returns true when ending is handed to the controller, and false when cleanup was run here
     * instead.
     */
    boolean endActivity() {
        if (this.activityHandle != null) {
            this.controller.endActivity(this.activityHandle);
            return true;
        } else {
            this.cleanup();
            return false;
        }
    }

    /**
     * A null tag returns the current dialog handle. The first non-null tag registers that handle
     * under the tag and records it as the initial tag. Later tags are only looked up, giving null
     * unless addDialog registered them. Callers must have set dialogInitiating.
     */
    synchronized DialogActivityHandle getDialogActivityHandle(String tag) {
        assert this.isDialogInitiating();

        if (tag == null) {
            return this.getDialogActivityHandle();
        } else if (this.dialogs == null) {
            DialogActivityHandle handle = this.getDialogActivityHandle();
            this.addDialog(tag, handle);
            this.initialTag = tag;
            return handle;
        } else {
            return this.findDialog(tag);
        }
    }

    synchronized String getInitialTag() {
        return this.initialTag;
    }

    /**
     * The map is created on first use and keyed by tag. An existing key is overwritten.
     */
    synchronized void addDialog(String key, DialogActivityHandle dialog) {
        if (this.dialogs == null) {
            this.dialogs = new HashMap();
        }

        this.dialogs.put(key, dialog);
    }

    private DialogActivityHandle findDialog(String tag) {
        return this.dialogs == null ? null : (DialogActivityHandle) this.dialogs.get(tag);
    }

    // Drops every early dialog except the given one, which becomes this transaction's dialog.
    synchronized void stopEarlyDialogs(DialogActivityHandle win) {
        // Requires the map to exist, that is, addDialog or getDialogActivityHandle(tag) must have
        // run first.
        Iterator entries = this.dialogs.values().iterator();

        while (entries.hasNext()) {
            final DialogActivityHandle dialog = (DialogActivityHandle) entries.next();
            if (!dialog.equals(win)) {
                // A losing dialog leaves the map even if its activity object cannot be resolved.
                entries.remove();
                final SipDialogActivity activity = (SipDialogActivity) this.controller.resolveActivityObject(dialog);
                if (activity != null) {
                    // Only the first deletion creates the list and queues removeEarlyDialogs, so
                    // the cleanup task is registered once.
                    if (this.deletedDialogs == null) {
                        this.deletedDialogs = new LinkedList();
                        this.addCleanupTask(new Runnable() {
                            @Override
                            public void run() {
                                removeEarlyDialogs();
                            }
                        });
                    }

                    this.deletedDialogs.add(dialog);
                    AbstractDialogState dialogState = activity.getDialogStateObject();
                    // The state change is bracketed by onDialogStart and onDialogStop, and finally
                    // makes sure the stop call runs.
                    dialogState.onDialogStart();
                    try {
                        activity.getDialogStateObject().setState(SipDialogState.deletedState);
                    } finally {
                        dialogState.onDialogStop();
                    }
                }
            }
        }

        // The winner becomes this transaction's dialog, which also makes terminate refuse from now
        // on.
        this.setDialogActivityHandle(win);
    }

    // Ends the dialogs dropped by stopEarlyDialogs; dialogs whose activity has not started are ended later.
    synchronized void removeEarlyDialogs() {
        if (this.deletedDialogs != null) {
            Iterator dialogs = this.deletedDialogs.iterator();

            while (dialogs.hasNext()) {
                final DialogActivityHandle dialog = (DialogActivityHandle) dialogs.next();
                // Each dialog is removed from the pending list before it is ended.
                dialogs.remove();
                final SipDialogActivity activity = (SipDialogActivity) this.controller.resolveActivityObject(dialog);
                if (activity != null) {
                    AbstractDialogState dialogState = activity.getDialogStateObject();
                    dialogState.onDialogStart();
                    boolean open;

                    try {
                        open = dialogState.isOpen();
                        if (!open) {
                            dialogState.trace("removeEarlyDialogs: activity not started yet, defer end event");
                            // An activity that is not open yet gets its end scheduled on the
                            // dialog state rather than ended now.
                            dialogState.scheduleTask(new Runnable() {
                                @Override
                                public void run() {
                                    controller.endActivity(dialog);
                                }
                            });
                        }
                    } finally {
                        dialogState.onDialogStop();
                    }

                    // An open activity is ended after onDialogStop, outside the bracketed section.
                    if (open) {
                        this.controller.endActivity(dialog);
                    }
                }
            }

            // Clearing the list makes a repeated call do nothing and lets a later stopEarlyDialogs
            // register the task again.
            this.deletedDialogs = null;
        }

    }

    synchronized boolean hasForkedDialogs() {
        // More than one registered tag means the request was answered by more than one dialog.
        return this.dialogs != null && this.dialogs.size() > 1;
    }

    /**
     * The queue is concurrent, so tasks can be added without holding this object's lock.
     */
    void addCleanupTask(Runnable task) {
        this.cleanupTasks.add(task);
    }

    void cleanup() {
        // Polls until the queue is empty, so tasks added while it runs are also executed. A
        // failing task is only logged, so the tasks after it still run.
        for (Runnable task = this.cleanupTasks.poll(); task != null; task = this.cleanupTasks.poll()) {
            try {
                task.run();
            } catch (Throwable e) {
                this.controller.getTracer().warning("unexpected exception in cleanup task", e);
            }
        }

        try {
            // The wrapped transaction is terminated only after every task has run.
            // ObjectInUseException is ignored.
            this.wrapped.terminate();
        } catch (ObjectInUseException e) {
        }

    }

    protected final AbstractSipResourceAdaptor controller;
    private final SipActivityHandle activityHandle;
    /**
     * Maps tags to dialog handles. It stays null until the first tag is registered.
     */
    private Map<String, DialogActivityHandle> dialogs = null;
    private DialogActivityHandle dialogHandle = null;
    private boolean dialogInitiating = false;
    private boolean dialogTerminating = false;
    /**
     * Holds dialogs dropped by stopEarlyDialogs that are waiting for removeEarlyDialogs to end
     * them.
     */
    private List<DialogActivityHandle> deletedDialogs = null;
    private String initialTag = null;
    private volatile Object applicationData = null;
    private final ConcurrentLinkedQueue<Runnable> cleanupTasks = new ConcurrentLinkedQueue();
}
