package com.garsavio.slee.resources.common;

import java.util.concurrent.Callable;

import javax.slee.transaction.CommitListener;
import javax.slee.transaction.RollbackListener;
import javax.slee.transaction.SleeTransaction;
import javax.slee.transaction.SleeTransactionManager;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Executes <code>Callable</code>s in a transactional context.  A valid SLEE transaction must either already be in
 * progress when a <code>Callable</code> is executed, or the <code>Callable</code> will be executed in its own
 * transaction.  Execution strategy for <code>Callable</code>s is controlled by methods on this class:
 * <ul>
 * <li> {@link #execute(java.util.concurrent.Callable)} executes the <code>Callable</code> inside of the current
 * transaction if one exists or, if not, begins a new transaction to execute the callable inside of and either commits
 * the new transaction if the <code>Callable</code> succeeds or rolls back if the <code>Callable</code> throws a
 * <code>RuntimeException</code> or {@link java.lang.Exception}.</li>
 * <li> {@link #executeAsync(java.util.concurrent.Callable)} executes the <code>Callable</code> inside of the current
 * transaction if one exists or, if not, begins a new transaction to execute the callable inside of and
 * asynchronously commits the new transaction or asynchronously rolls back the transaction if the <code>Callable</code>
 * fails.  No attempt is made to propagate to any parent transaction the child transaction's rollback or validity
 * status.</li>
 * <li> {@link #executeAsyncRollback(java.util.concurrent.Callable)} executes the <code>Callable</code> inside of the
 * current transaction if one exists or, if not, begins a new transaction to execute the callable inside of and
 * <em>always asynchronously rolls back</em> the transaction after execution of the {@link java.util.concurrent.Callable}
 * has concluded (regardless of whether the <code>Callable</code> failed or not).  No attempt is made to propagate any
 * status to any parent transaction.</li>
 * <li><code>TransactionExecutor</code> provides a mechanism for executing a callable <em>without</em> a valid SLEE
 * transaction associated with the calling thread through use of the {@link #executeSuspended(java.util.concurrent.Callable)}
 * method.  This method will actively <em>suspend</em> any valid transaction associated with the calling thread (if one
 * exists) and then execute the <code>Callable</code></li>
 * </ul>
 * Execution of a <code>Callable</code> by any of these methods returns the value the <code>Callable</code> returns or
 * throws an <code>ExecutionException</code> if the task throws a checked exception during processing.  Upon completion
 * of execution of one of the above methods, the underlying SLEE transaction (if started by the invoke of the above
 * methods) will have been committed or rolled back, synchronously or asynchronously.
 *
 */
public class TransactionExecutor
{
  /**
   * Constructs a new <code>TransactionExecutor</code> instance which uses the provided
   * <code>SleeTransactionManager</code> to interface with the underlying SLEE transactions subsystem.
   *
   * @param transactionManager <code>SleeTransactionManager</code> to use for transaction interfaces
   * @throws NullPointerException when passed <code>transactionManager</code> is <code>null</code>
   */
  public TransactionExecutor(final SleeTransactionManager transactionManager)
  {
    // Checked here so a missing manager fails at construction rather than on the first execute
    // call.
    if (transactionManager == null)
    {
      throw new NullPointerException("transactionManager");
    }

    this.transactionManager = transactionManager;
  }

  /**
   * Executes the provided <code>Callable</code> using the synchronous execution strategy.  A SLEE transaction will be
   * operational for execution of the <code>Callable</code> returning the value the <code>Callable</code> returns if
   * the <code>Callable</code> succeeds.  If the callable fails with a checked exception an
   * <code>ExecutionException</code> will be thrown.  Successful completion of the <code>Callable</code> results
   * in a SLEE transaction started by this method being committed.  If the provided <code>Callable</code> fails, such
   * a transaction will be rolled back.
   *
   * @param task <code>Callable</code> to execute with SLEE transaction context
   * @throws NullPointerException when passed <code>task</code> is <code>null</code>
   * @throws ExecutionException when the provided <code>Callable</code> fails
   */
  public <T> T execute(final Callable<T> task) throws ExecutionException
  {
    // Commit or rollback has finished before this returns. A failure there surfaces as
    // TransactionManagerException, not ExecutionException.
    return new SyncTask<T>(task).call();
  }

  /**
   * Executes the provided <code>Callable</code> using the asynchronous execution strategy.  A SLEE transaction will be
   * operational for execution of the <code>Callable</code> and asynchronously committed/rolled back if the underlying
   * callable succeeds or fails respectively.  The result of the asynchronous commit/rollback (as well as any exceptions
   * that occur) will be ignored.  If the provided <code>Callable</code> fails, commit will not be attempted.
   *
   * @param task <code>Callable</code> to execute with SLEE transaction context
   * @throws NullPointerException when passed <code>task</code> is <code>null</code>
   * @throws ExecutionException when the provided <code>Callable</code> fails
   */
  public <T> T executeAsync(final Callable<T> task) throws ExecutionException
  {
    // The value is returned without waiting for the commit outcome, and the no-op listeners
    // discard that outcome.
    return new AsyncTask<T>(task).call();
  }

  /**
   * Executes the provided <code>Callable</code> using the asynchronous execution strategy.  A SLEE transaction will be
   * operational for execution of the <code>Callable</code> and asynchronously committed/rolled back (with specified
   * <code>CommitListener</code> and <code>RollbackListener</code>) if the underlying callable succeeds or fails
   * respectively.  The result of the asynchronous commit/rollback is reported to the given listeners.  If the provided
   * <code>Callable</code> fails, commit will not be attempted.
   *
   * @param task             <code>Callable</code> to execute with SLEE transaction context
   * @param commitListener   listener for events describing commit processing of the underlying SLEE transaction
   * @param rollbackListener listener for events describing rollback processing of the underlying SLEE transaction
   * @throws NullPointerException when passed <code>task</code>, <code>commitListener</code> or <code>rollbackListener</code>
   *                              are <code>null</code>
   * @throws ExecutionException   when the provided <code>Callable</code> fails
   */
  public <T> T executeWithListeners(final Callable<T> task, final CommitListener commitListener, final RollbackListener rollbackListener)
          throws ExecutionException
  {
    // Both listeners are checked before the task, whose own null check runs in the TransactionTask
    // constructor below.
    if (commitListener == null)
    {
      throw new NullPointerException("commitListener");
    }
    if (rollbackListener == null)
    {
      throw new NullPointerException("rollbackListener");
    }

    // Overriding the two getters is enough because AsyncTask.finish fetches its listeners through
    // them. The listeners are used only when this call begins the transaction; inside an existing
    // one neither is notified.
    return new AsyncTask<T>(task)
    {
      @Override
      protected CommitListener getCommitListener()
      {
        return commitListener;
      }

      @Override
      protected RollbackListener getRollbackListener()
      {
        return rollbackListener;
      }
    }.call();
  }

  /**
   * Executes the provided <code>Callable</code> using the asynchronous rollback execution strategy.  A SLEE transaction
   * will be operational for execution of the <code>Callable</code> and <em>always</em> asynchronously rolls back
   * regardless of whether the underlying callable succeeds or fails.  The result of the asynchronous rollback (as well
   * as any exceptions that occur) will be ignored.
   *
   * @param task <code>Callable</code> to execute with SLEE transaction context
   * @throws NullPointerException when passed <code>task</code> is <code>null</code>
   * @throws ExecutionException when the provided <code>Callable</code> fails
   */
  public <T> T executeAsyncRollback(final Callable<T> task) throws ExecutionException
  {
    // Rollback touches only a transaction this call begins. When one is already in progress, the
    // task's work stays in it for its owner to finish.
    return new AsyncRollbackTask<T>(task).call();
  }

  /**
   * Executes the provided <code>Callable</code> in the absence of <em>any</em> transactional context regardless of the
   * existence of a SLEE transaction for the calling thread.  Any existing SLEE transaction associated with the calling
   * thread will be <em>suspended</em> and <em>resumed</em> after completion of the provided <code>Callable</code>.  Any
   * commit/rollback triggered during <code>Callable</code> execution will be independent of any associated transaction
   * context (that may have been in-place before execution of this method).
   *
   * @param task <code>Callable</code> task to execute in the absence of any transactional context
   * @throws NullPointerException when passed <code>task</code> is <code>null</code>
   * @throws ExecutionException when the provided <code>Callable</code> fails
   */
  public <T> T executeSuspended(final Callable<T> task) throws ExecutionException
  {
    // SuspendedTask replaces call() entirely, so no transaction is begun and its finish is never
    // reached.
    return new SuspendedTask<T>(task).call();
  }

  /**
   * Base task type for tasks wrapped to be operated with transactional facilities.  Provides template for behavior
   * depending on successful/failed completion of underlying task.
   */
  private abstract class TransactionTask<T> implements Callable<T>
  {
    protected final Callable<T> task;

    /**
     * Constructs a new instance of this class.
     *
     * @param task underlying callable task to perform in a transactional context
     */
    protected TransactionTask(final Callable<T> task)
    {
      // Fails when the task is wrapped, before any transaction is looked up or begun.
      if (task == null)
      {
        throw new NullPointerException("task");
      }

      this.task = task;
    }

    /**
     * Executes the underlying <code>Callable</code> task in a properly initialized/prepared transactional
     * context.  If the current thread has a transaction submits that to the task otherwise begins a new transaction
     * and executes the task with that.  Committing and rolling back of the transaction is controlled by extending
     * classes and may, depending on the context of the transaction, be synchronous or asynchronous.
     *
     * @throws ExecutionException when the underlying callable fails
     */
    public T call() throws ExecutionException
    {
      try
      {
        // check for SLEE transaction state
        SleeTransaction sleeTransaction = transactionManager.getSleeTransaction();
        // Only a transaction begun here is finished here. A transaction already on the thread is
        // joined and left open, so nested execute calls never commit or roll back the outer one.
        boolean inStandaloneTx = false;
        if (sleeTransaction == null)
        {
          // if none exists, start new SLEE transaction
          sleeTransaction = transactionManager.beginSleeTransaction();
          // mark that we *started* the transaction (so commit/rollback of the Tx)
          // downstream will be handled by this thread
          inStandaloneTx = true;
        }
        // Stays false if task.call() throws anything, including an Error, so the finally block
        // then asks for rollback.
        boolean taskSuccessful = false;
        try
        {
          T rc = task.call();
          // mark successfully executed
          taskSuccessful = true;
          return rc;
        }
        catch (RuntimeException e)
        {
          // Unchecked exceptions pass through unwrapped, and the finally block still ends a
          // transaction begun here.
          throw e;
        }
        catch (Exception e)
        {
          // Checked exceptions become ExecutionException. An ExecutionException from a nested
          // executor call is rethrown as is, not wrapped again.
          throw wrapException(e);
        }
        finally
        {
          // completion of callable *should* require a rollback or commit
          if (inStandaloneTx)
          {
            // Runs after the return value is computed but before it reaches the caller. An
            // exception from finish takes the place of both that value and any exception the task
            // threw.
            finish(sleeTransaction, taskSuccessful);
          }
        }
      }
      catch (SystemException e)
      {
        // Comes from getSleeTransaction or beginSleeTransaction; the task has not run in that
        // case.
        throw wrapManagerException(e);
      }
      catch (NotSupportedException e)
      {
        // Raised by beginSleeTransaction and wrapped unchecked like the other manager failures.
        throw wrapManagerException(e);
      }
    }

    /**
     * Called only for a transaction begun by call(). taskSucceeded is true only when the task
     * returned normally.
     */
    protected abstract void finish(SleeTransaction tx, boolean taskSucceeded);

  }

  /**
   * <code>TransactionTask</code> whose job is to suspend any currently executing transaction and execute the underlying
   * task in the absence of that transaction.  After the task has completed, the original transaction (if one existed)
   * is resumed.
   */
  private class SuspendedTask<T> extends TransactionTask<T>
  {
    protected SuspendedTask(final Callable<T> task)
    {
      super(task);
    }

    /**
     * Executes the provided <code>Callable</code> tasks in the absence of a SLEE transaction wrapper.  If a SLEE
     * transaction exists on the calling thread, the transaction will be suspended before execution of the underlying
     * task.  Any transaction suspended before task execution will be resumed after task execution completes.
     *
     * @throws ExecutionException when the underlying callable fails
     */
    @Override
    public T call() throws ExecutionException
    {
      try
      {
        // get the current transaction
        final Transaction tx = transactionManager.getTransaction();
        boolean transactionSuspended = false;
        // Uses getTransaction, not getSleeTransaction, so any transaction on the thread is
        // suspended.
        if (tx != null)
        {
          // if this thread has a transaction -- suspend it and set our flag
          // indicating we must resume from this point when complete
          transactionManager.suspend();
          transactionSuspended = true;
        }
        try
        {
          // Runs with no transaction on the thread, so work done here is not part of the suspended
          // transaction.
          return task.call();
        }
        // transform callable generated exception (excluding runtime)
        // to ExecutionException (allowed throws)
        catch (RuntimeException e)
        {
          throw e;
        }
        catch (Exception e)
        {
          throw wrapException(e);
        }
        finally
        {
          // if the transaction had to be suspended -- make sure
          // we clean up after ourselves by resuming it
          if (transactionSuspended)
          {
            // Also runs when the task throws. A resume failure is wrapped as
            // TransactionManagerException and replaces the task's exception.
            transactionManager.resume(tx);
          }
        }
      }
      catch (SystemException e)
      {
        // Covers getTransaction, suspend and resume.
        throw wrapManagerException(e);
      }
      catch (InvalidTransactionException e)
      {
        // Raised by resume if the suspended transaction is no longer valid.
        throw wrapManagerException(e);
      }
    }

    /**
     * There is nothing to do for execution of this task after the transaction has been <em>suspended</em>.
     *
     * @param ignore   SLEE transaction to commit (or rollback) upon completion
     * @param ignored2 <code>true</code> if <code>task</code> completed successfully or <code>false</code> otherwise
     */
    @Override
    protected void finish(SleeTransaction ignore, boolean ignored2)
    {
      // nothing to do
    }
  }

  /**
   * <code>TransactionTask</code> whose job is to take the underlying task and execute it synchronously returning the
   * value of the underlying <code>Callable</code> task if successful.  Synchronous execution means that the underlying
   * SLEE transaction will be finished (commit or rollback) immediately after completion of the underlying task.
   */
  private class SyncTask<T> extends TransactionTask<T>
  {
    protected SyncTask(final Callable<T> task)
    {
      super(task);
    }

    /**
     * Ends SLEE transaction with <em>synchronous</em> behavior.
     *
     * @param tx            SLEE transaction to commit (or rollback) upon completion
     * @param taskSucceeded true if task completed successfully
     */
    @Override
    protected void finish(final SleeTransaction tx, final boolean taskSucceeded)
    {
      try
      {
        // complete task successfully -- commit transaction
        if (taskSucceeded)
        {
          // If the transaction was marked rollback-only, commit rolls it back and throws
          // RollbackException, which surfaces as TransactionManagerException.
          tx.commit();
        }
        // otherwise complete with synchronous rollback of transaction
        else
        {
          tx.rollback();
        }
      }
      // wrap any exception generated during finish
      catch (Exception e)
      {
        // Also catches unchecked exceptions, so every commit or rollback failure reaches the
        // caller as TransactionManagerException.
        throw wrapManagerException(e);
      }
    }
  }

  /**
   * <code>TransactionTask</code> whose job is to take the underlying task and execute it asynchronously returning the
   * value of the underlying <code>Callable</code> task.  Asynchronous execution means that the underlying SLEE
   * transaction will be <em>scheduled</em> for finish (commit if the underlying task succeeded without exception).
   * If the underlying task throws an exception during execution, only rollback of the transaction may happen.
   */
  class AsyncTask<T> extends TransactionTask<T>
  {
    /**
     * Subclasses change only the listeners (executeWithListeners) or the finish policy
     * (AsyncRollbackTask).
     */
    protected AsyncTask(final Callable<T> task)
    {
      super(task);
    }

    /**
     * Ends SLEE transaction with <em>asynchronous</em> behavior.
     *
     * @param tx            SLEE transaction to commit (or rollback) upon completion
     * @param taskSucceeded true if task completed successfully
     */
    @Override
    protected void finish(final SleeTransaction tx, final boolean taskSucceeded)
    {
      // if the task generated an exception-free-result
      // schedule commit of the transaction
      if (taskSucceeded)
      {
        // Schedules the commit and returns. Its outcome goes only to the listener.
        tx.asyncCommit(getCommitListener());
      }
      // if the underlying task generated an exception,
      // never commit transaction but asynchronously roll back
      else
      {
        // Also reached when the task threw an unchecked exception or an Error.
        tx.asyncRollback(getRollbackListener());
      }
    }

    /**
     * Hook for subclasses. The default discards every commit outcome.
     */
    protected CommitListener getCommitListener()
    {
      return noopCommitListener;
    }

    /**
     * Hook for subclasses, also used by AsyncRollbackTask. The default discards every rollback
     * outcome.
     */
    protected RollbackListener getRollbackListener()
    {
      return noopRollbackListener;
    }
  }

  /**
   * <code>TransactionTask</code> whose job is to take the underlying task and execute it asynchronously <em>rolling
   * back</em> the transaction after task execution even if the task completes successfully.
   */
  private class AsyncRollbackTask<T> extends AsyncTask<T>
  {
    /**
     * Ignores whether the task succeeded: a transaction begun here is always rolled back, through
     * the rollback listener hook.
     */
    protected AsyncRollbackTask(final Callable<T> task)
    {
      super(task);
    }

    /**
     * Ends SLEE transaction with <em>asynchronous rollback</em> behavior.
     *
     * @param tx SLEE transaction to asynchronously rollback upon completion
     */
    @Override
    protected void finish(final SleeTransaction tx, boolean taskResult)
    {
      // always rollback the transaction
      tx.asyncRollback(getRollbackListener());
    }
  }

  /**
   * Transforms an <code>Exception.class</code> into an <code>ExecutionException</code> if it does not already inherit
   * that type.
   *
   * @param e exception to wrap (or cast) to <code>ExecutionException</code>
   * @return resulting <code>ExecutionException</code>
   */
  private ExecutionException wrapException(final Exception e)
  {
    // Returned unchanged so nested executors do not stack wrappers.
    if (e instanceof ExecutionException)
    {
      return (ExecutionException) e;
    }
    return new ExecutionException(e);
  }

  /**
   * Creates a <code>TransactionManagerException</code> (as a subclass of <code>RuntimeException</code>) that wraps an
   * exception that may be thrown by the SLEE transaction subsystem or <code>TransactionExecutor</code> machinery.
   *
   * @param e transaction subsystem exception to wrap in a <code>TransactionManagerException</code>
   * @return resulting <code>TransactionManagerException</code>
   */
  private TransactionManagerException wrapManagerException(final Exception e)
  {
    // An already wrapped manager failure is passed through, not wrapped twice.
    if (e instanceof TransactionManagerException)
    {
      return (TransactionManagerException) e;
    }
    return new TransactionManagerException(e);
  }

  /**
   * Exception class that wraps all <code>Exception</code>s thrown by any parts of the <code>TransactionExecutor</code>
   * subsystem.  Examples include exceptions occurring during invocation and/or execution of any of the
   * <code>TransactionExecutor</code> methods <em>other than</em> any exceptions thrown by tasks executed via one of the
   * "execute" methods.
   */
  public static class TransactionManagerException extends RuntimeException
  {
    /**
     * Constructs a new <code>TransactionManagerException</code> instance with the provided <code>cause</code>.
     *
     * @param cause exception that caused this <code>TransactionManagerException</code>
     */
    TransactionManagerException(final Exception cause)
    {
      // Package-private, so only code in this package creates these.
      super(cause);
    }
  }

  /**
   * Exception class that wraps all <code>Exception</code>s thrown by tasks executed via one of the
   * <code>TransactionExecutor</code> "execute" methods.  One case where no <code>ExecutionException</code> is thrown
   * is in the case where the underlying task throws an exception extending <code>RuntimeException</code>.
   */
  public static class ExecutionException extends Exception
  {
    /**
     * Constructs a new <code>ExecutionException</code> instance with the provided <code>cause</code>.
     *
     * @param cause exception that caused this <code>ExecutionException</code>
     */
    ExecutionException(final Exception cause)
    {
      // Carries only checked exceptions from tasks; see wrapException.
      super(cause);
    }
  }

  /**
   * Managed reference to underlying <code>SleeTransactionManager</code> used internally by this class to
   * interface with the SLEE transactions subsystem.
   */
  private final SleeTransactionManager transactionManager;

  /*************************************************
   * Support classes for asynchronous commit        *
   ************************************************/

  /**
   * No-op implementation of <code>CommitListener</code> used when commit is performed asynchronously with no desired
   * listener to receive the commit event.
   */
  private static final CommitListener noopCommitListener = new CommitListener()
  {
    /**
     * No-op.
     */
    public void committed()
    {
      // noop
    }

    /**
     * No-op.
     */
    public void heuristicMixed(final HeuristicMixedException e)
    {
      // noop
    }

    /**
     * No-op.
     */
    public void heuristicRollback(final HeuristicRollbackException e)
    {
      // noop
    }

    /**
     * No-op.
     */
    public void rolledBack(final RollbackException e)
    {
      // noop
    }

    /**
     * No-op.
     */
    public void systemException(final SystemException e)
    {
      // noop
    }
  };

  /*************************************************
   * Support classes for asynchronous rollback      *
   ************************************************/

  /**
   * No-op implementation of <code>RollbackListener</code> used when rollback is performed asynchronously with no
   * desired listener to receive the rollback event.
   */
  private static final RollbackListener noopRollbackListener = new RollbackListener()
  {
    /**
     * No-op.
     */
    public void rolledBack()
    {
      // noop
    }

    /**
     * No-op.
     */
    public void systemException(final SystemException e)
    {
      // noop
    }
  };
}
