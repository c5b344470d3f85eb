/*
 * Event for a response that forked a dialog. getNewDialog looks up the dialog state by its handle
 * inside the transaction utility, confirms the dialog if it is not yet open, and returns its
 * session. It then starts the SLEE activity outside that callable, and a start failure is recorded
 * for isActivityStartFailed and rethrown as SipException.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.ra.CouldNotStartActivityException;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sip.ResponseEvent;
import javax.sip.SipException;

import net.java.slee.resource.sip.DialogActivity;
import net.java.slee.resource.sip.DialogForkedEvent;

class ForkedDialogResponseEvent implements DialogForkedEvent {

    private final DialogActivityHandler adaptor;
    private final DialogActivityHandle dialogId;
    private final ResponseEvent responseEvent;

    /**
     * Volatile so that a failure set by the thread in getNewDialog is seen by other threads
     * calling isActivityStartFailed.
     */
    private volatile boolean activityStartFailed;

    ForkedDialogResponseEvent(DialogActivityHandler adaptor, DialogActivityHandle dialogId,
        ResponseEvent responseEvent) {
        this.adaptor = adaptor;
        this.dialogId = dialogId;
        this.responseEvent = responseEvent;
    }

    @Override
    public DialogActivity getNewDialog() throws SipException {
        // Carries out of the callable whether this call confirmed the dialog and so must start its
        // activity.
        final AtomicBoolean started = new AtomicBoolean();
        SipDialogActivity activity = adaptor.getContext().getTxUtil().execute(new Callable<SipDialogActivity>() {
            public SipDialogActivity call() {
                AbstractDialogState w = adaptor.getDialogRegistry().getDialogByHandle(dialogId);
                if (w == null) {
                    throw new IllegalStateException("forked dialog state does not exist for " + dialogId);
                }
                w.onDialogStart();
                try {
                    // An already open dialog just yields its session, and no activity is started
                    // for it.
                    if (!w.isOpen()) {
                        started.set(true);
                        w.setConfirmed(true);
                        w.trace("starting activity as SBB-created activity");
                    }
                    return w.getSession();
                } finally {
                    // Runs even if confirming throws, so each onDialogStart is paired with an
                    // onDialogStop.
                    w.onDialogStop();
                }
            }
        });
        if (started.get()) {
            try {
                adaptor.startActivity(dialogId, activity);
            } catch (CouldNotStartActivityException e) {
                activityStartFailed = true;
                throw new SipException("failed to start forked dialog activity", e);
            }
        }
        return activity;
    }

    @Override
    public ResponseEvent getResponseEvent() {
        return responseEvent;
    }

    DialogActivityHandle getDialogId() {
        return dialogId;
    }

    boolean isActivityStartFailed() {
        return activityStartFailed;
    }

}
