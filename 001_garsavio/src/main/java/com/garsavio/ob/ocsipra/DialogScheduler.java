/*
 * Wraps the inherited scheduled pool around a single daemon Timer and makes every submission after
 * shutdown a no-op: execute drops the task, and each schedule variant returns a future that
 * already reports cancelled and done. The factory names the timer after the stack. The constructor
 * hands the timer and three tuning values, read from system properties, to the superclass. Both
 * shutdown paths can cancel the timer: shutdownNow always does so at once, while shutdown does so
 * only once the pool reports termination.
 */
package com.garsavio.ob.ocsipra;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler backed by a daemon Timer that ignores work submitted after shutdown.
 */
class DialogScheduler extends ScheduledThreadPool {

    /**
     * The Timer which executes jobs.
     */
    private final Timer jobTimer;

    DialogScheduler(final Timer timer) {
        // Starts unpaused. jobTimer keeps the timer so shutdown can cancel it.
        super(timer, null, schedulerResolution, commonInterval, maxInterval, null);
        setPaused(false);
        jobTimer = timer;
    }

    static ScheduledExecutorService createScheduler(SipStackImpl context) {
        // The second argument makes the timer thread a daemon, so it does not keep the JVM alive;
        // its name is the stack name followed by /scheduler.
        final Timer timer = new Timer(context.getStackName() + "/scheduler", true);
        return new DialogScheduler(timer);
    }

    @Override
    public void execute(Runnable command) {
        // Tasks handed in after shutdown are dropped silently instead of being rejected with an
        // exception.
        if (isShutdown())
            return;
        super.execute(command);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        // After shutdown the caller gets a placeholder future: isCancelled and isDone are true,
        // and get returns null at once.
        if (isShutdown())
            return new CancelledScheduledFuture<V>();
        return super.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        if (isShutdown())
            return new CancelledScheduledFuture<Object>();
        return super.schedule(command, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        if (isShutdown())
            return new CancelledScheduledFuture<Object>();
        return super.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        if (isShutdown())
            return new CancelledScheduledFuture<Object>();
        return super.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The timer is cancelled here only if super.shutdown left the pool terminated; otherwise
        // it keeps running.
        if (isTerminated()) {
            jobTimer.cancel();
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Unlike shutdown, this cancels the timer unconditionally and before the superclass call.
        jobTimer.cancel();
        return super.shutdownNow();
    }

    private static class CancelledScheduledFuture<V> implements ScheduledFuture<V> {
        public long getDelay(TimeUnit unit) {
            return 0L;
        }

        public int compareTo(Delayed o) {
            return 0;
        }

        /**
         * Returns false because the future counts as already cancelled; compareTo treats all such
         * futures as equal, and getDelay is always zero.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return true;
        }

        public boolean isDone() {
            return true;
        }

        public V get() {
            return null;
        }

        public V get(long timeout, TimeUnit unit) {
            return null;
        }
    }

    /**
     * Each default can be overridden by the named system property. maxInterval defaults to six
     * times the resolved commonInterval, so setting only common_interval also moves it; with a T1
     * of 500 ms the defaults would be 250, 32500 and 195000.
     */
    private static final long schedulerResolution = Long.getLong("opencloud.sip.scheduler.resolution", TransactionTimer.T1 / 2);
    private static final long commonInterval = Long.getLong("opencloud.sip.scheduler.common_interval", 65 * TransactionTimer.T1);
    private static final long maxInterval = Long.getLong("opencloud.sip.scheduler.max_interval", commonInterval * 6);
}
