/*
 * Static helpers that build single-threaded fiber executors with a bounded queue, provide a shared
 * FiberStats that ignores every report, and wrap a Dispatcher so each task passes through a
 * transform first. The constructor is private, so the class is never instantiated.
 */
package com.garsavio.ob.ocsipra;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools
{
    private ThreadPools()
    {
    }

    public static FiberFactory createExecutor(String name, int queueSize)
    {
        return createBoundedExecutor(name, 1, 1, queueSize);
    }

    /**
     * Both size arguments are ignored: the pool always has one core and one maximum thread, idle
     * for up to 30 seconds. A task submitted when the queue of queueSize is full is refused by
     * AbortPolicy.
     */
    public static FiberFactory createBoundedExecutor(String name, int coreSizeIgnored, int maxSizeIgnored, int queueSize)
    {
        ExecutorService executor =
            FiberExecutors.newFiberExecutorService(
                // core pool size
                1,
                // max pool size
                1,
                // keep alive time
                30000L,
                // units
                TimeUnit.MILLISECONDS,
                // queue size
                queueSize,
                // thread factory
                new NamedThreadFactory(name),
                // rejected execution handler
                new ThreadPoolExecutor.AbortPolicy(),
                // listener
                FiberExecutors.getDefaultListener());

        return new ExecutorStageConfig(executor);

    }

    /**
     * Every report method discards its value; a single shared instance is returned by
     * getNoOpStats.
     */
    private final static class NoOpStats implements FiberStats
    {

        public void reportFiberTasksWaiting(long l)
        {
            // no-op
        }

        public void reportFiberTasksSubmitted(long l)
        {
            // no-op
        }

        public void reportFiberTasksExecuted(long l)
        {
            // no-op
        }

        public void reportFiberTasksRejected(long l)
        {
            // no-op
        }

        public void reportFiberTaskWaitTime(long l)
        {
            // no-op
        }

        public void reportFiberTaskExecTime(long l)
        {
            // no-op
        }

        public void reportFibersWaiting(long l)
        {
            // no-op
        }

        public void reportFibersExecuting(long l)
        {
            // no-op
        }
    }

    private static final FiberStats noOpStats = new NoOpStats();

    public static FiberStats getNoOpStats()
    {
        return noOpStats;
    }

    /**
     * With a null transform the dispatcher is returned as it is; otherwise each runnable is passed
     * through transform.apply before being dispatched, and isIdle is forwarded unchanged.
     */
    public static final Dispatcher wrapExecutor(Dispatcher dispatcher, Transform<Runnable> transform)
    {
        if(transform == null)
        {
            return dispatcher;
        }
        else
        {
            return new Dispatcher()
            {

                public void execute(Runnable runnable)
                {
                    dispatcher.execute(transform.apply(runnable));
                }

                public boolean isIdle()
                {
                    return dispatcher.isIdle();
                }
            };
        }
    }
}
