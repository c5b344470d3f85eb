/*
 * Static factories that build thread-pool executor services from validated settings, and wrap
 * executors so every submitted task passes through a decorator first. newFiberExecutorService
 * checks its arguments and fills in defaults for the rejection handler and thread factory. It then
 * picks one of three results: a CallerThreadExecutorService when the maximum pool size is zero, a
 * plain ThreadPoolExecutor when no listener is given, or a MonitoredThreadPoolExecutor that
 * reports to the listener. The two wrap methods return the delegate itself when there is nothing
 * to decorate.
 */
package com.garsavio.ob.ocsipra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class FiberExecutors {

    private FiberExecutors() {
    }

    /**
     * Every task the returned service rejects fails with a RejectedExecutionException carrying the
     * given message, because the handler throws instead of queueing or dropping.
     */
    public static RejectingExecutorService newRejectingExecutor(final String message) {
        return new RejectingExecutorService(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                throw new RejectedExecutionException(message);
            }
        });
    }

    /**
     * The checks run in order, so a zero maximum with a positive core size fails the corePoolSize
     * > maxPoolSize check before reaching the caller-thread branch.
     */
    public static ExecutorService newFiberExecutorService(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, int queueCapacity, ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler, FiberStatsListener listener) {

        if (corePoolSize < 0)
            throw new IllegalArgumentException("corePoolSize < 0");

        if (maximumPoolSize < 0)
            throw new IllegalArgumentException("maxPoolSize < 0");

        if (corePoolSize > maximumPoolSize)
            throw new IllegalArgumentException("corePoolSize > maxPoolSize");

        if (keepAliveTime < 0)
            throw new IllegalArgumentException("keepAliveTime < 0");

        if (rejectedExecutionHandler == null) {
            rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();
        }

        // With a maximum of zero, the pool settings are not used: keepAliveTime, unit,
        // queueCapacity and threadFactory are all ignored. A null listener is replaced by the
        // no-op one here, while the pool branch below treats null as "unmonitored".
        if (maximumPoolSize == 0) {
            return new CallerThreadExecutorService(listener == null ? getDefaultListener() : listener, rejectedExecutionHandler);
        }

        BlockingQueue<Runnable> taskQueue;
        // A SynchronousQueue stores nothing, so each task needs an idle or new thread. Once
        // maximumPoolSize threads are busy, the rejection handler runs. Any other capacity gives a
        // bounded queue, and ThreadPoolExecutor only grows past the core size when that queue is
        // full. For example, with core 2, max 4 and capacity 10, the third task waits in the
        // queue, and threads 3 and 4 start only once 10 tasks are queued. A negative capacity
        // makes the LinkedBlockingQueue constructor throw IllegalArgumentException.
        if (queueCapacity == 0) {
            taskQueue = new SynchronousQueue<Runnable>();
        } else {
            taskQueue = new LinkedBlockingQueue<Runnable>(queueCapacity);
        }

        if (threadFactory == null) {
            threadFactory = Executors.defaultThreadFactory();
        }

        if (listener == null) {
            return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, taskQueue, threadFactory, rejectedExecutionHandler);
        }

        return new MonitoredThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, taskQueue, threadFactory, rejectedExecutionHandler, listener);
    }

    public static FiberStatsListener getDefaultListener() {
        return NO_OP_LISTENER;
    }


    /**
     * Every method is empty, so reports sent to it are discarded. As a static final field, it is
     * set during class initialization, before getDefaultListener can return it.
     */
    private static final FiberStatsListener NO_OP_LISTENER = new FiberStatsListener() {

        public void reportFiberTasksWaiting(long value) {
        }

        public void reportFiberTasksSubmitted(long value) {
        }

        public void reportFiberTasksExecuted(long value) {
        }

        public void reportFiberTasksRejected(long value) {
        }

        public void reportFiberTaskWaitTime(long sample) {
        }

        public void reportFiberTaskExecTime(long sample) {
        }

        public void reportFibersWaiting(long value) {
        }

        public void reportFibersExecuting(long value) {
        }

        public void reportFibersIdle(long value) {
        }

    };

    /**
     * Decorates each command on every execute call and passes only the decorated runnable to the
     * delegate.
     */
    private static final class WrappingExecutor implements Executor {
        private final Executor delegate;
        private final Transform<Runnable> taskDecorator;

        WrappingExecutor(Executor delegate, Transform<Runnable> taskDecorator) {
            this.delegate = delegate;
            this.taskDecorator = taskDecorator;
        }

        public void execute(Runnable command) {
            delegate.execute(taskDecorator.apply(command));
        }
    }

    /**
     * Overrides every submission path so that Runnables go through runnableDecorator and Callables
     * through callableDecorator before reaching the delegate. getDelegate hands the same delegate
     * to the DelegatingExecutorService base.
     */
    private static final class WrappingExecutorService extends DelegatingExecutorService {

        private final ExecutorService delegate;
        private final Transform<Runnable> runnableDecorator;
        private final Transform<Callable<?>> callableDecorator;

        WrappingExecutorService(ExecutorService delegate, Transform<Runnable> runnableDecorator, Transform<Callable<?>> callableDecorator) {
            this.delegate = delegate;
            this.runnableDecorator = runnableDecorator;
            this.callableDecorator = callableDecorator;
        }

        /**
         * The cast is unchecked: callableDecorator works on Callable<?>, so it must return a
         * callable that yields the same type T as its input.
         */
        @SuppressWarnings({"unchecked"})
        private <T> Callable<T> decorateCallable(Callable<T> callable) {
            return (Callable<T>) callableDecorator.apply(callable);
        }

        /**
         * Builds a new list in the source collection's iteration order. This keeps the futures
         * from invokeAll lined up with the caller's tasks.
         */
        private <T> Collection<Callable<T>> decorateCallables(Collection<? extends Callable<T>> callables) {
            Collection<Callable<T>> decorated = new ArrayList<Callable<T>>(callables.size());
            for (Callable<T> callable : callables) {
                decorated.add(decorateCallable(callable));
            }
            return decorated;
        }

        @Override
        protected ExecutorService getDelegate() {
            return delegate;
        }

        @Override
        public void execute(Runnable command) {
            delegate.execute(runnableDecorator.apply(command));
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            return delegate.submit(decorateCallable(task));
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            // Only the runnable is decorated; the result value goes to the delegate unchanged.
            return delegate.submit(runnableDecorator.apply(task), result);
        }

        @Override
        public Future<?> submit(Runnable task) {
            return delegate.submit(runnableDecorator.apply(task));
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
            return delegate.invokeAll(decorateCallables(tasks));
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.invokeAll(decorateCallables(tasks), timeout, unit);
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
            return delegate.invokeAny(decorateCallables(tasks));
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return delegate.invokeAny(decorateCallables(tasks), timeout, unit);
        }
    }

    /**
     * If both decorators are null, the delegate is returned unwrapped. If only one is null, it is
     * replaced by Transform.identity(), so the wrapper never holds a null decorator.
     */
    public static final ExecutorService wrapExecutorService(ExecutorService delegate, Transform<Runnable> runnableDecorator, Transform<Callable<?>> callableDecorator) {
        if (runnableDecorator == null && callableDecorator == null) {
            return delegate;
        }
        if (runnableDecorator == null) {
            runnableDecorator = Transform.identity();
        }
        if (callableDecorator == null) {
            callableDecorator = Transform.identity();
        }
        return new WrappingExecutorService(delegate, runnableDecorator, callableDecorator);
    }

    /**
     * A null decorator returns the delegate itself rather than a wrapper.
     */
    public static final Executor wrapExecutor(Executor delegate, Transform<Runnable> taskDecorator) {
        if (taskDecorator == null) {
            return delegate;
        }
        return new WrappingExecutor(delegate, taskDecorator);
    }

}
