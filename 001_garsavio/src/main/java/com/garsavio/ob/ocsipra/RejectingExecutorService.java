package com.garsavio.ob.ocsipra;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

/**
 * An {@link java.util.concurrent.ExecutorService ExecutorService} implementation that does
 * not provide any real execution service (in other words - an implementation that rejects all
 * tasks).  Every task is passed to the supplied Rejection handler at the point at which it is
 * submitted, so that custom rejection handling can be performed.
 */
public final class RejectingExecutorService
        extends AbstractExecutorService
{
    /**
     * Receive the Rejection handler to use
     * @param handler the custom rejection handler to call
     */
    public RejectingExecutorService(RejectedExecutionHandler handler)
    {
        if (handler == null) {
            throw new NullPointerException("handler is null");
        }
        this.handler = handler;
    }

    /**
     * Called by the ExecutorService to start a new task.  The task is always handed to the
     * rejection handler.
     * @param command  the runnable task
     * @throws java.util.concurrent.RejectedExecutionException if the handler rejects the task
     */
    public void execute(Runnable command)
    {
        // The executor argument is null, so the handler must not dereference it. submit and
        // invokeAll from AbstractExecutorService arrive here wrapped in a FutureTask, which
        // completes only if the handler runs it.
        handler.rejectedExecution(command, null);
    }

    //
    // The following do nothing methods are no-ops.
    //

    /**
     * Shutdown the executor.  This method is no-op.
     */
    public void shutdown()
    {
    }

    /**
     * Shutdown the executor.  This method is no-op.
     * @return An empty List of Runnables
     */
    public List<Runnable> shutdownNow()
    {
        // Nothing is ever queued, so there is nothing to return.
        return Collections.emptyList();
    }

    /**
     * Check to see if the shutdown.  This always returns true.
     * @return always returns true as this Executor is always shutdown.
     */
    public boolean isShutdown()
    {
        // Reports shut down from construction onwards, even though execute still hands tasks to
        // the handler.
        return true;
    }

    /**
     * Check to see if the shutdown.  This always returns true.
     * @return always true as this Executor terminates immediately when shutdown
     */
    public boolean isTerminated()
    {
        return true;
    }

    /**
     * Wait for any running methods to terminate.  For this implementation, it always
     * returns true immediately
     * @param timeout param is ignored
     * @param unit    param is ignored
     * @return always returns true immediately
     */
    public boolean awaitTermination(long timeout, TimeUnit unit)
    {
        return true;
    }

    /**
     * Reset the Rejection handler at runtime.
     * @param handler custom rejection handler to use
     */
    public void setHandler(RejectedExecutionHandler handler)
    {
        if (handler == null) {
            throw new NullPointerException("handler is null");
        }

        // The field is volatile, so a handler swapped here is seen by execute on other threads
        // without locking.
        this.handler = handler;
    }

    /**
     * Get the Rejection handler in -use.
     * @return currently registered custom rejection handler
     */
    public RejectedExecutionHandler getHandler()
    {
        return handler;
    }

    // INSTANCE FIELDS ================================================================================================

    private volatile RejectedExecutionHandler handler;
}
