package com.garsavio.ob.ocsipra;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorService that hands execution and its life cycle to another ExecutorService. The
 * submitting methods of AbstractExecutorService end in execute, so a subclass that overrides
 * execute sees every task.
 */
public abstract class DelegatingExecutorService extends AbstractExecutorService {

    protected abstract ExecutorService getDelegate();

    @Override
    public void execute(Runnable command) {
        getDelegate().execute(command);
    }

    @Override
    public void shutdown() {
        getDelegate().shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return getDelegate().shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return getDelegate().isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return getDelegate().isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return getDelegate().awaitTermination(timeout, unit);
    }
}
