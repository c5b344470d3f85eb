/*
 * Configures a stage that runs work on a supplied Executor, optionally passing tasks through a
 * queue Transform, and builds Dispatchers from it. The wrapped executor is built on the first
 * buildStage call and cached, and each setter that changes the executor or queue clears that cache
 * so the next build reflects the change. Every buildStage call still creates a fresh FiberExecutor
 * around the cached executor, using the current listener and stats.
 */
package com.garsavio.ob.ocsipra;

import java.util.concurrent.Executor;

public class ExecutorStageConfig extends FiberFactory {
    private Executor executor;
    private Transform<Runnable> queue;
    /**
     * Volatile so a value cached by one thread is seen by others; null means it must be rebuilt
     * from executor and queue.
     */
    private volatile Executor cachedExecutor;

    public ExecutorStageConfig(Executor executor) {
        this(executor, null, null, null, null);
    }

    public ExecutorStageConfig(Executor executor, Transform<Runnable> queue,
            Transform<Runnable> transform, FiberListener listener, FiberStats stats) {
        super(transform, listener, stats);
        if (executor == null) {
            throw new NullPointerException("executor is null");
        }
        this.executor = executor;
        this.queue = queue;
    }

    @Override
    public ExecutorStageConfig clone() {
        // The copy starts with no cached executor and builds its own on first use.
        return new ExecutorStageConfig(getExecutor(), getQueue(), getTransform(), getListener(),
                getStats());
    }

    public ExecutorStageConfig setExecutor(Executor executor) {
        if (executor == null) {
            throw new NullPointerException("executor is null");
        }
        this.executor = executor;
        this.cachedExecutor = null;
        return this;
    }

    public Executor getExecutor() {
        return executor;
    }

    public ExecutorStageConfig setQueue(Transform<Runnable> queue) {
        this.queue = queue;
        this.cachedExecutor = null;
        return this;
    }

    public Transform<Runnable> getQueue() {
        return queue;
    }

    @Override
    public Dispatcher buildStage() {
        // Read into a local once, so the null check and the later use see the same value even if a
        // setter clears the field concurrently.
        Executor exec = cachedExecutor;
        if (exec == null) {
            exec = FiberExecutors.wrapExecutor(getExecutor(), getQueue());
            cachedExecutor = exec;
        }

        return ThreadPools.wrapExecutor(new FiberExecutor(exec, getListener(), getStats()),
                getTransform());
    }
}
