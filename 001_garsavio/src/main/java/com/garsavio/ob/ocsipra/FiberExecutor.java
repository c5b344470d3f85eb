package com.garsavio.ob.ocsipra;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * A fiber: runs its tasks one at a time, in the order they were submitted, on the threads of an
 * underlying executor. At most one runner of the fiber is in the executor at a time; it runs the
 * queued tasks in turn.
 */
public class FiberExecutor implements Dispatcher {

    private final Executor executor;
    private final FiberStats stats;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
    private final ArrayDeque<Long> queuedAt = new ArrayDeque<Long>();
    private boolean scheduled;

    /**
     * The listener and stats may be null.
     */
    public FiberExecutor(Executor executor, FiberListener listener, FiberStats stats) {
        if (executor == null) {
            throw new NullPointerException("executor is null");
        }
        this.executor = executor;
        this.stats = stats == null ? ThreadPools.getNoOpStats() : stats;
    }

    @Override
    public void execute(Runnable task) {
        stats.reportFiberTasksSubmitted(1);
        synchronized (this) {
            queue.add(task);
            queuedAt.add(System.nanoTime());
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        schedule(task);
    }

    @Override
    public synchronized boolean isIdle() {
        return !scheduled;
    }

    /**
     * Hands the runner to the executor. If the executor refuses it, the queued tasks are dropped:
     * the one being submitted (if any) gets the exception, the others that are a {@link Task} are
     * told they were rejected.
     */
    private void schedule(Runnable submitted) {
        try {
            executor.execute(runner);
        } catch (RejectedExecutionException e) {
            Runnable[] dropped;
            synchronized (this) {
                dropped = queue.toArray(new Runnable[0]);
                queue.clear();
                queuedAt.clear();
                scheduled = false;
            }
            stats.reportFiberTasksRejected(dropped.length);
            for (Runnable task : dropped) {
                if (task != submitted && task instanceof Task) {
                    ((Task) task).rejected();
                }
            }
            if (submitted != null) {
                throw e;
            }
        }
    }

    private synchronized Runnable next() {
        Runnable task = queue.poll();
        if (task == null) {
            scheduled = false;
        } else {
            stats.reportFiberTaskWaitTime(System.nanoTime() - queuedAt.poll());
        }
        return task;
    }

    private void resume() {
        synchronized (this) {
            if (queue.isEmpty()) {
                scheduled = false;
                return;
            }
        }
        schedule(null);
    }

    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            for (Runnable task = next(); task != null; task = next()) {
                long start = System.nanoTime();
                try {
                    task.run();
                } catch (RuntimeException | Error e) {
                    // The exception ends this thread's run; a new runner carries on with the rest
                    // of the fiber.
                    resume();
                    throw e;
                } finally {
                    stats.reportFiberTaskExecTime(System.nanoTime() - start);
                    stats.reportFiberTasksExecuted(1);
                }
            }
        }
    };
}
