package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.common.TransactionExecutor;

import java.util.concurrent.Callable;

import javax.slee.transaction.CommitListener;
import javax.slee.transaction.RollbackListener;
import javax.slee.transaction.SleeTransaction;
import javax.slee.transaction.SleeTransactionManager;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

/**
 * Helper class for working with transactions.
 */
public class TransactionHelper {

    /**
     * These no-op listeners are for callers that need not react to the outcome. They hold no
     * state, so one shared instance serves everyone.
     */
    public static final CommitListener commitListener = new CommitListener() {
        public void committed() {}
        public void rolledBack(RollbackException e) {}
        public void heuristicMixed(HeuristicMixedException e) {}
        public void heuristicRollback(HeuristicRollbackException e) {}
        public void systemException(SystemException e) {}
    };

    public static final RollbackListener rollbackListener = new RollbackListener() {
        public void rolledBack() {}
        public void systemException(SystemException e) {}
    };

    /**
     * Always throws and never returns. The RuntimeException return type lets callers write "throw
     * rethrow(...)" so the compiler sees the path end. Errors and RuntimeExceptions pass through
     * unchanged, and anything else is wrapped.
     */
    static RuntimeException rethrow(Throwable throwableNotToCast) {
        if (throwableNotToCast instanceof Error) throw(Error) throwableNotToCast;
        if (throwableNotToCast instanceof RuntimeException) throw(RuntimeException) throwableNotToCast;
        throw new RuntimeException(throwableNotToCast);
    }

    /**
     * Unchecked throwables are rethrown first. The method returns normally only when the throwable
     * is checked and not of the given type, leaving the caller to wrap it.
     */
    static <T extends Throwable> void rethrowIfMatches(Throwable throwableNotToCast, Class<T> throwableType1) throws T {
        if (throwableNotToCast instanceof Error) throw(Error) throwableNotToCast;
        if (throwableNotToCast instanceof RuntimeException) throw(RuntimeException) throwableNotToCast;
        if (throwableType1.isInstance(throwableNotToCast)) throw(T) throwableType1.cast(throwableNotToCast);
    }

    static <T1 extends Throwable, T2 extends Throwable> void rethrowIfMatches(Throwable throwableNotToCast, Class<T1> throwableType1, Class<T2> throwableType2) throws T1, T2 {
        if (throwableNotToCast instanceof Error) throw(Error) throwableNotToCast;
        if (throwableNotToCast instanceof RuntimeException) throw(RuntimeException) throwableNotToCast;
        if (throwableType1.isInstance(throwableNotToCast)) throw(T1) throwableType1.cast(throwableNotToCast);
        if (throwableType2.isInstance(throwableNotToCast)) throw(T1) throwableType2.cast(throwableNotToCast);
    }

    private final SleeTransactionManager transactionManager;
    private final TransactionExecutor executor;

    public TransactionHelper(SleeTransactionManager txMgr) {
        this.transactionManager = txMgr;
        this.executor = new TransactionExecutor(txMgr);
    }

    /**
     * Begin a transaction if there is not already an active transaction.
     *
     * @return true if a transaction was started.
     */
    public boolean beginTransaction() {
        try {
            // A transaction that is already active is left in place, and false tells the caller it
            // does not own it. Any failure from the manager is wrapped unchecked.
            if (transactionManager.getSleeTransaction() != null) {
                return false;
            }

            transactionManager.beginSleeTransaction();

            return true;
        } catch(Exception e) {
            throw new RuntimeException("transaction manager error", e);
        }
    }

    /**
     * Register a synchronisation with the active transaction
     *
     * @param sync A Synchronization hook.
     * @throws RollbackException if the transaction has been marked for rollback.
     */
    public void registerSynchronization(Synchronization sync) throws RollbackException {
        try {
            // Needs an active transaction. When getSleeTransaction() returns null, which
            // beginTransaction treats as no transaction, this call throws NullPointerException.
            // The same holds for asyncCommit and asyncRollback.
            transactionManager.getSleeTransaction().registerSynchronization(sync);
        } catch (SystemException se) {
            throw new RuntimeException("transaction manager error", se);
        }
    }

    public void commitAsyncDefault() {
        asyncCommit(commitListener);
    }

    /**
     * Asynchronously commit the active transaction.
     */
    public void asyncCommit(CommitListener listener) {
        try {
            transactionManager.getSleeTransaction().asyncCommit(listener);
        } catch(SystemException e) {
            throw new RuntimeException("transaction manager error", e);
        }
    }

    public void asyncRollback() {
        try {
            transactionManager.getSleeTransaction().asyncRollback(rollbackListener);
        } catch (SystemException se) {
            throw new RuntimeException("transaction manager error", se);
        }
    }


    public boolean isTransactionActive() {
        try {
            return transactionManager.getSleeTransaction() != null;
        } catch (SystemException se) {
            throw new RuntimeException("transaction manager error", se);
        }
    }


    public SleeTransaction getSleeTransaction() {
        try {
            return transactionManager.getSleeTransaction();
        } catch (SystemException se) {
            throw new RuntimeException("transaction manager error", se);
        }
    }

    public SleeTransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Execute the given callable with the transaction executor.
     *
     * @param callable some logic to execute.
     * @return the value returned by {@code callable}.
     */
    public <T> T execute(final Callable<T> callable) {
        try {
            return executor.executeSuspended(callable);
        } catch (TransactionExecutor.ExecutionException e) {
            // Failures from the callable arrive wrapped in ExecutionException. The cause is
            // rethrown unchanged if it is unchecked, and otherwise wrapped.
            throw rethrow(e.getCause());
        }
    }

    /**
     * Execute the given callable with the transaction executor.
     *
     * @param callable some logic to execute.
     * @param throwableType1 a checked throwable type that may be thrown by {@code callable}.
     * @return the value returned by {@code callable}.
     * @throws X if thrown by {@code callable}.
     */
    public <T, X extends java.lang.Exception> T execute(final Callable<T> callable, final Class<X> throwableType1)
            throws X {
        try {
            return executor.executeSuspended(callable);
        } catch (TransactionExecutor.ExecutionException e) {
            // A cause matching the declared checked type is rethrown as that type. Any other
            // checked cause falls through to rethrow and is wrapped.
            rethrowIfMatches(e.getCause(), throwableType1);
            throw rethrow(e.getCause());
        }
    }

    /**
     * Execute the given callable with the transaction executor.
     *
     * @param callable some logic to execute.
     * @param throwableType1 a checked throwable type that may be thrown by {@code callable}.
     * @param throwableType2 a second checked throwable type that may be thrown by {@code callable}.
     * @return the value returned by {@code callable}.
     * @throws X1 if thrown by {@code callable}.
     * @throws X2 if thrown by {@code callable}.
     */
    public <T, X1 extends java.lang.Exception, X2 extends java.lang.Exception> T execute(
            final Callable<T> callable, final Class<X1> throwableType1, final Class<X2> throwableType2)
            throws X1, X2 {
        try {
            return executor.executeSuspended(callable);
        } catch (TransactionExecutor.ExecutionException e) {
            rethrowIfMatches(e.getCause(), throwableType1, throwableType2);
            throw rethrow(e.getCause());
        }
    }

    /**
     * Execute the given callable through {@link TransactionExecutor}'s nested execution,
     * itself run by {@link #execute(Callable, Class)}.
     *
     * @param callable some logic to execute.
     * @param throwableType a checked throwable type that may be thrown by {@code callable}.
     * @return the value returned by {@code callable}.
     * @throws X if thrown by {@code callable}.
     */
    public <T, X extends java.lang.Exception> T executeNested(final Callable<T> callable, final Class<X> throwableType)
            throws X {
        return execute(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Runs inside the callable passed to execute, so a checked exception of
                // throwableType from executeAsync is also unwrapped and rethrown as that type.
                return executor.executeAsync(callable);
            }
        }, throwableType);
    }

}
