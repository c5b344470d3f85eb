package com.garsavio.ob.ocsipra;

import java.util.concurrent.ExecutorService;

/**
 * Wraps an executor so that tasks with equal hashCode() run one at a time, in the order they were
 * submitted: a task goes to lane hashCode() modulo the lane count, and each lane is a fiber.
 */
final class ExecutorWrapper extends DelegatingExecutorService {

    static ExecutorService wrap(ExecutorService executor, int lanes) {
        return new ExecutorWrapper(executor, lanes);
    }

    private final ExecutorService executor;
    private final FiberExecutor[] lanes;

    private ExecutorWrapper(ExecutorService executor, int lanes) {
        this.executor = executor;
        this.lanes = new FiberExecutor[Math.max(1, lanes)];
        for (int i = 0; i < this.lanes.length; i++) {
            this.lanes[i] = new FiberExecutor(executor, null, null);
        }
    }

    @Override
    protected ExecutorService getDelegate() {
        return executor;
    }

    @Override
    public void execute(Runnable task) {
        lanes[Math.floorMod(task.hashCode(), lanes.length)].execute(task);
    }
}
