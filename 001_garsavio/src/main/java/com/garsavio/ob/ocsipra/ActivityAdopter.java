/*
 * Adopts a batch of activity handles by running a task on the worker executor. If the executor
 * rejects the task, every handle is ended on the calling thread instead. The task runs inside the
 * caller's SLEE transaction if there is one, otherwise in one it begins itself. For each handle
 * that maps to a registered, non-terminated dialog, the task fires the dialog's state event
 * between onDialogStart and onDialogStop. Every other handle is ended. A transaction the task
 * began is committed or rolled back asynchronously, with listeners that ignore the outcome.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.ra.CouldNotStartActivityException;
import com.garsavio.slee.resources.sip.ra.FTSipResourceAdaptor;

import java.util.concurrent.RejectedExecutionException;

import javax.sip.SipException;
import javax.slee.resource.ActivityHandle;
import javax.slee.transaction.CommitListener;
import javax.slee.transaction.RollbackListener;
import javax.slee.transaction.SleeTransaction;
import javax.slee.transaction.SleeTransactionManager;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * Activity adopter for dialog activities.
 */
public class ActivityAdopter extends DialogActivityHandler {
    /**
     * Fetched once in the constructor by casting the adaptor to SipResourceAdaptor, so an adaptor
     * of another class fails construction with ClassCastException.
     */
    private final SleeTransactionManager transactionManager;

    public ActivityAdopter(FTSipResourceAdaptor sipResourceAdaptor) throws SipException {
        super(sipResourceAdaptor);
        transactionManager = ((SipResourceAdaptor) sipResourceAdaptor).getResourceAdaptorContext().getSleeTransactionManager();
    }

    @Override
    public void startDialogActivity(AbstractDialogState dialog) throws CouldNotStartActivityException {
        // Differs from activateDialog only in the boolean passed to startActivity: true here,
        // false there; the final argument is the same in both.
        startActivity(dialog.getDialogKey(), dialog.getSession(), true, 16777219);
    }

    @Override
    public void activateDialog(AbstractDialogState dialog) throws CouldNotStartActivityException {
        startActivity(dialog.getDialogKey(), dialog.getSession(), false, 16777219);
    }


    /**
     * A RejectedExecutionException does not drop the handles: runFallback ends them all
     * synchronously, without a transaction and without looking at their dialogs.
     */
    public void adoptActivities(ActivityHandle[] activityHandles) {
        AdoptTask adoptTask = new AdoptTask(activityHandles);
        try {
            getWorker().execute(adoptTask);
        } catch (RejectedExecutionException rex) {
            adoptTask.runFallback();
        }
    }

    /**
     * Returns true only when the registry has a dialog for the handle and its state is not
     * terminated; a false result makes the caller end the activity. onDialogStop runs in finally,
     * so it always pairs with onDialogStart even if fireStateEvent throws.
     */
    private boolean adoptFailover(DialogActivityHandle activityHandle) {
        AbstractDialogState dialog = getDialogRegistry().getDialogByHandle(activityHandle);
        if (dialog != null && !dialog.getState().isTerminated()) {
            dialog.onDialogStart();
            try {
                dialog.fireStateEvent();
            } finally {
                dialog.onDialogStop();
            }
            return true;
        }
        return false;
    }

    class AdoptTask implements Runnable {
        private final ActivityHandle[] activityHandles;

        AdoptTask(ActivityHandle[] activityHandles) {
            this.activityHandles = activityHandles;
        }

        public void run() {

            try {
                boolean commit = false;
                // An existing transaction is joined and left for its owner to finish; only a
                // transaction begun here (localTx) is committed or rolled back below.
                SleeTransaction tx = transactionManager.getSleeTransaction();
                boolean localTx = (tx == null);
                if (tx == null) {
                    tx = transactionManager.beginSleeTransaction();
                }
                try {
                    for (int i = 0; i < activityHandles.length; i++) {
                        if (activityHandles[i] instanceof DialogActivityHandle) {
                            // Handles that are not DialogActivityHandle, and dialog handles with
                            // no live dialog, fall through to endActivity.
                            if (adoptFailover((DialogActivityHandle) activityHandles[i])) {
                                continue;
                            }
                        }
                        endActivity(activityHandles[i]);
                    }
                    // Set only after every handle is processed, so an exception from any handle
                    // leaves it false and rolls back the locally begun transaction before the
                    // exception reaches the outer catch.
                    commit = true;
                } finally {
                    if (localTx) {
                        if (commit) {
                            tx.asyncCommit(commitListener);
                        } else {
                            tx.asyncRollback(rollbackListener);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are logged and not rethrown, including failures to begin, commit or
                // roll back the transaction.
                tracer.warning("error adopting activities", e);
            }

        }

        void runFallback() {
            tracer.warning("adopt activities task unable to execute, ending failed over activities");
            for (int i = 0; i < activityHandles.length; i++) {
                endActivity(activityHandles[i]);
            }
        }
    }


    TransactionHelper getTxUtil() {
        return getContext().getTxUtil();
    }

    /**
     * Both listeners are shared, stateless no-ops, so the outcome of the asynchronous commit or
     * rollback is not observed.
     */
    private static final CommitListener commitListener = new CommitListener() {
        public void committed() {}

        public void rolledBack(RollbackException rbx) {}

        public void heuristicMixed(HeuristicMixedException hmx) {}

        public void heuristicRollback(HeuristicRollbackException hrx) {}

        public void systemException(SystemException sex) {}
    };

    private static final RollbackListener rollbackListener = new RollbackListener() {
        public void rolledBack() {}

        public void systemException(SystemException e) {}
    };
}
