/*
 * Runs each task synchronously inside execute, on the submitting thread, and reports submitted,
 * rejected and executed counts and run times to a FiberStatsListener. A count of tasks in
 * progress, guarded by this object's monitor, lets isTerminated and awaitTermination wait for
 * tasks still running after shutdown.
 */
package com.garsavio.ob.ocsipra;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task on the thread that submits it, reporting fiber statistics. After shutdown every
 * task goes to the rejection handler, with a null executor argument as in
 * {@link RejectingExecutorService}.
 */
public class CallerThreadExecutorService extends AbstractExecutorService {

    private final FiberStatsListener listener;
    private final RejectedExecutionHandler handler;
    /**
     * Set by shutdown and never cleared; read and written only under this object's lock.
     */
    private boolean shutdown;
    /**
     * Tasks now inside run; several can run at once, because each calling thread runs its own
     * task.
     */
    private int running;

    public CallerThreadExecutorService(FiberStatsListener listener, RejectedExecutionHandler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        boolean accepted;
        // The shutdown check and the increment happen under one lock, so a task accepted just
        // before shutdown is counted and awaitTermination waits for it.
        synchronized (this) {
            accepted = !shutdown;
            if (accepted) {
                running++;
            }
        }
        if (!accepted) {
            listener.reportFiberTasksRejected(1);
            handler.rejectedExecution(command, null);
            return;
        }
        listener.reportFiberTasksSubmitted(1);
        long start = System.nanoTime();
        try {
            command.run();
        } finally {
            listener.reportFiberTaskExecTime(System.nanoTime() - start);
            listener.reportFiberTasksExecuted(1);
            synchronized (this) {
                running--;
                // Wakes threads blocked in awaitTermination so they check isTerminated again.
                notifyAll();
            }
        }
    }

    @Override
    public synchronized void shutdown() {
        shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Nothing is ever queued.
        shutdown();
        return Collections.emptyList();
    }

    @Override
    public synchronized boolean isShutdown() {
        return shutdown;
    }

    @Override
    public synchronized boolean isTerminated() {
        return shutdown && running == 0;
    }

    @Override
    public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Example: a 2 second timeout sets the deadline 2,000,000,000 ns from now; each wakeup
        // recomputes the time left, and timedWait releases the lock so finishing tasks can lower
        // running.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!isTerminated()) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }
}
