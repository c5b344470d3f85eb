package com.garsavio.ob.ocsipra;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractTaskExecutor extends DelegatingExecutorService {

    private final ExecutorService executor;

    public AbstractTaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    protected ExecutorService getDelegate() {
        return executor;
    }

    /**
     * Tasks accepted here skip the TaskListener wrapping.
     */
    protected abstract boolean canRunDirectly(Runnable task);

    protected void beforeTask(TaskListener task) {
    }

    protected void afterTask(TaskListener task) {
    }

    protected void reject(Runnable task) {
        throw new RejectedExecutionException();
    }

    @Override
    public void execute(Runnable task) {
        if (canRunDirectly(task)) {
            super.execute(task);
        } else if (task instanceof TaskListener) {
            final TaskListener listener = (TaskListener) task;
            super.execute(listener);
            RunnableFutureTask futureTask = new RunnableFutureTask(new Runnable() {
                public void run() {
                    listener.finish();
                    afterTask(listener);
                }
            });
            // The future is attached and beforeTask runs before submission, so the listener
            // already has its future when finish fires.
            beforeTask(listener);
            listener.setFuture(futureTask);
            try {
                super.execute(futureTask);
            }
            catch (RejectedExecutionException e) {
                // If the executor refuses the future task, it runs on the calling thread, so finish
                // and afterTask still happen.
                futureTask.run();
            }
        } else {
            // Tasks that cannot run directly and are not TaskListeners go here. By default they
            // are refused with RejectedExecutionException.
            reject(task);
        }
    }

    private class RunnableFutureTask extends FutureTask<Runnable> {
        RunnableFutureTask(Runnable r) {
            // The future's result is the wrapped runnable itself.
            super(r, r);
        }
    }

}
