/*
 * Stand-in for the SLEE container's transaction manager: plain local transactions, at most one on a
 * thread, with no transactional resources. Commit runs the registered synchronizations; the
 * asynchronous forms complete at once on the calling thread.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import javax.slee.transaction.CommitListener;
import javax.slee.transaction.RollbackListener;
import javax.slee.transaction.SleeTransaction;
import javax.slee.transaction.SleeTransactionManager;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

final class HostTransactions implements SleeTransactionManager {
    private final ThreadLocal<LocalTransaction> current = new ThreadLocal<>();

    public SleeTransaction beginSleeTransaction() throws NotSupportedException {
        if (current.get() != null) throw new NotSupportedException("a transaction is already active on this thread");
        LocalTransaction tx = new LocalTransaction();
        current.set(tx);
        return tx;
    }

    public void begin() throws NotSupportedException {
        beginSleeTransaction();
    }

    public SleeTransaction getSleeTransaction() {
        return current.get();
    }

    public Transaction getTransaction() {
        return current.get();
    }

    public SleeTransaction asSleeTransaction(Transaction tx) {
        if (tx == null) throw new NullPointerException("tx");
        if (!(tx instanceof LocalTransaction)) throw new IllegalArgumentException("not a transaction of this host: " + tx);
        return (LocalTransaction) tx;
    }

    public int getStatus() {
        LocalTransaction tx = current.get();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    public void commit() throws RollbackException {
        active().commit();
    }

    public void rollback() {
        active().rollback();
    }

    public void setRollbackOnly() {
        active().setRollbackOnly();
    }

    public void asyncCommit(CommitListener listener) {
        active().asyncCommit(listener);
    }

    public void asyncRollback(RollbackListener listener) {
        active().asyncRollback(listener);
    }

    public void setTransactionTimeout(int seconds) {
        // Local transactions here never time out.
    }

    public Transaction suspend() {
        LocalTransaction tx = current.get();
        current.remove();
        return tx;
    }

    public void resume(Transaction tx) throws InvalidTransactionException {
        if (current.get() != null) throw new IllegalStateException("a transaction is already active on this thread");
        if (!(tx instanceof LocalTransaction) || ((LocalTransaction) tx).status != Status.STATUS_ACTIVE && ((LocalTransaction) tx).status != Status.STATUS_MARKED_ROLLBACK) {
            throw new InvalidTransactionException("not an active transaction of this host: " + tx);
        }
        current.set((LocalTransaction) tx);
    }

    private LocalTransaction active() {
        LocalTransaction tx = current.get();
        if (tx == null) throw new IllegalStateException("no transaction on this thread");
        return tx;
    }

    private final class LocalTransaction implements SleeTransaction {
        private final List<Synchronization> synchronizations = new ArrayList<>();
        private int status = Status.STATUS_ACTIVE;

        public synchronized void registerSynchronization(Synchronization sync) throws RollbackException {
            if (status == Status.STATUS_MARKED_ROLLBACK) throw new RollbackException("transaction is marked for rollback");
            checkOpen();
            synchronizations.add(sync);
        }

        public synchronized void commit() throws RollbackException {
            checkOpen();
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                complete(Status.STATUS_ROLLEDBACK);
                throw new RollbackException("transaction was marked for rollback");
            }
            try {
                for (Synchronization sync : new ArrayList<>(synchronizations)) sync.beforeCompletion();
            } catch (RuntimeException e) {
                complete(Status.STATUS_ROLLEDBACK);
                throw (RollbackException) new RollbackException("beforeCompletion failed").initCause(e);
            }
            complete(Status.STATUS_COMMITTED);
        }

        public synchronized void rollback() {
            checkOpen();
            complete(Status.STATUS_ROLLEDBACK);
        }

        public synchronized void setRollbackOnly() {
            checkOpen();
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        public synchronized int getStatus() {
            return status;
        }

        public void asyncCommit(CommitListener listener) {
            try {
                commit();
                if (listener != null) listener.committed();
            } catch (RollbackException e) {
                if (listener != null) listener.rolledBack(e);
            }
        }

        public void asyncRollback(RollbackListener listener) {
            rollback();
            if (listener != null) listener.rolledBack();
        }

        /**
         * This stub always throws here, whereas a JTA transaction enlists the XAResource so that
         * it takes part in the commit.
         */
        public boolean enlistResource(XAResource resource) {
            throw new UnsupportedOperationException("this host's transactions take no resources");
        }

        public boolean delistResource(XAResource resource, int flag) {
            throw new UnsupportedOperationException("this host's transactions take no resources");
        }

        private void checkOpen() {
            if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK) {
                throw new IllegalStateException("transaction already completed");
            }
        }

        /** Ends the transaction: it leaves its thread and each synchronization hears the outcome. */
        private void complete(int outcome) {
            status = outcome;
            if (current.get() == this) current.remove();
            for (Synchronization sync : synchronizations) sync.afterCompletion(outcome);
        }
    }
}
