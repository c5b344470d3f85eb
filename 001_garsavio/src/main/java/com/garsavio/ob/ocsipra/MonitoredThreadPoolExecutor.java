/*
 * Wraps a ThreadPoolExecutor so that task submissions, rejections and runs are reported to a
 * FiberStatsListener. execute counts the submission, counts and rethrows a rejection, then reports
 * the queue length. beforeExecute reports active and idle threads and stores a start time for each
 * worker. afterExecute reads that start time on the same worker to report run time and one
 * executed task.
 */
package com.garsavio.ob.ocsipra;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that reports its tasks and threads to a fiber statistics listener.
 */
public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor {

    private final FiberStatsListener listener;
    /**
     * Holds the nanoTime start of the task running on each worker; beforeExecute sets it and
     * afterExecute reads it.
     */
    private final ThreadLocal<Long> startTime = new ThreadLocal<Long>();

    public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler,
            FiberStatsListener listener) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        this.listener = listener;
    }

    @Override
    public void execute(Runnable command) {
        listener.reportFiberTasksSubmitted(1);
        try {
            super.execute(command);
        } catch (RejectedExecutionException e) {
            listener.reportFiberTasksRejected(1);
            // Rethrown so callers still see the rejection; the waiting count is then not reported.
            throw e;
        }
        listener.reportFiberTasksWaiting(getQueue().size());
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable task) {
        int active = getActiveCount();
        listener.reportFibersExecuting(active);
        // Idle is the pool threads that are not active: a pool size of 4 with 3 active reports 1
        // idle.
        listener.reportFibersIdle(getPoolSize() - active);
        startTime.set(System.nanoTime());
    }

    @Override
    protected void afterExecute(Runnable task, Throwable failure) {
        listener.reportFiberTaskExecTime(System.nanoTime() - startTime.get());
        // Counted whether or not the task failed, since the failure argument is not looked at.
        listener.reportFiberTasksExecuted(1);
        listener.reportFiberTasksWaiting(getQueue().size());
    }
}
