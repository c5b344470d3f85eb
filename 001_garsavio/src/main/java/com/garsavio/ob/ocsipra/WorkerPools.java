/*
 * Builds the task executor for a SIP stack from the stack's workerPoolSize and workerQueueSize
 * properties. A pool size below one yields DirectExecutor, which runs each task on the calling
 * thread. Otherwise a fixed-size ThreadPoolExecutor is wrapped in BoundedExecutor. BoundedExecutor
 * wraps every submitted task in a TrackedTask subclass, limits admission with a semaphore of
 * queueSize permits, and updates the shared WorkerPoolStats as tasks are queued, started, finished
 * or rejected. A permit taken for a task is given back either when that task starts or when it is
 * rejected.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.stats.WorkerPoolStats;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates worker pools used by {@link SipStackImpl} instances to execute tasks.
 */
class WorkerPools {

	/** Default worker pool size used unless explicitly configured otherwise. */
	public static int defaultPoolSize = 4;

	/** Default per-pool queue size used unless explicitly configured otherwise. */
	public static int defaultQueueSize = 50;

	static ExecutorService createExecutor(SipStackImpl stack) {
		int poolSize = stack.getIntProperty("opencloud.sip.workerPoolSize", defaultPoolSize);

		// A zero or negative size, e.g. workerPoolSize=0, disables pooling entirely, and the queue
		// size property is then never read.
		if (poolSize < 1) {
			return new DirectExecutor();
		}

		int queueSize = stack.getIntProperty("opencloud.sip.workerQueueSize", defaultQueueSize);

		return createPool(stack, poolSize, queueSize);
	}

	private static ExecutorService createPool(SipStackImpl stack, int poolSize, int queueSize) {
		final WorkerPoolStats poolStats = stack.getStatsManager().getPoolStats("WorkerPool");

		// Each pool thread counts itself in threadsTotal and threadsAvailable for its whole
		// lifetime; the finally block undoes both counts even when the thread ends by an
		// exception.
		StackThreadFactory threadFactory = new StackThreadFactory(stack, "pool") {
			@Override
			public Thread newThread(Runnable r) {
				return new SubNamedThread(r) {
					@Override
					public void run() {
						poolStats.incrementThreadsTotal(1);
						poolStats.incrementThreadsAvailable(1);
						try {
							super.run();
						} finally {
							poolStats.incrementThreadsTotal(-1);
							poolStats.incrementThreadsAvailable(-1);
						}
					}
				};
			}
		};

		// underlying pool is unbounded but tasks can only be queued if permitted
		ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize,
				60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), threadFactory);

		return new BoundedExecutor(pool, poolStats, poolSize, queueSize);
	}

	private static class BoundedExecutor extends AbstractTaskExecutor {

		private final WorkerPoolStats poolStats;
		private final Semaphore permits;

		BoundedExecutor(ThreadPoolExecutor pool, WorkerPoolStats poolStats, int poolSize, int queueSize) {
			super(ExecutorWrapper.wrap(pool, poolSize * 2));

			this.poolStats = poolStats;
			// Holds the queue limit: with queueSize 50, fifty tasks can hold a permit at once, and
			// the fifty-first fails tryAcquire until one of them starts or is rejected.
			this.permits = new Semaphore(queueSize);
		}

		/**
		 * Recording the tryAcquire outcome on the task lets onTaskStarted or rejected release the
		 * permit exactly once, and only when one was actually taken.
		 */
		@Override
		protected boolean canRunDirectly(Runnable task) {
			((TrackedTask) task).permitted = permits.tryAcquire();
			return ((TrackedTask) task).permitted;
		}

		@Override
		public void execute(Runnable command) {
			try {
				// The task is wrapped before it is handed on, so canRunDirectly and the start and
				// finish hooks always receive a TrackedTask.
				super.execute(wrap(command));

				// Counted only after super.execute returns, so a rejected submission never raises
				// the queue size; onTaskStarted lowers it again.
				poolStats.incrementQueueSize(1);
			} catch (RejectedExecutionException r) {
				poolStats.incrementRejects(1);

				throw r;
			}
		}

		/**
		 * Wraps a task to allow us access to its start and completion events.
		 */
		private Runnable wrap(final Runnable work) {
			// Tasks that are both TaskListener and Task are tested first, so the wrapper keeps both
			// interfaces.
			if (work instanceof TaskListener) {
				if (work instanceof Task) {
					return new CancellableRejectableTask((TaskListener) work);
				} else {
					return new CancellableTask((TaskListener) work);
				}
			} else if (work instanceof Task) {
				return new RejectableTask((Task) work);
			} else {
				return new TrackedTask(work);
			}
		}

		/**
		 * Called when an {@link TaskListener} is resumed.
		 */
		@Override
		protected void afterTask(TaskListener task) {
			poolStats.incrementFlowControlResumes(1);
		}

		/**
		 * Called when an {@link TaskListener} is suspended.
		 */
		@Override
		protected void beforeTask(TaskListener task) {
			poolStats.incrementFlowControlSuspends(1);
		}

		private void onTaskStarted(TrackedTask task) {
			poolStats.incrementQueueSize(-1);
			poolStats.sampleQueueTime(System.nanoTime() - task.enqueueTime);
			// The running task takes one thread out of the available count, and onTaskFinished
			// puts it back.
			poolStats.incrementThreadsAvailable(-1);

			if (task.permitted) {
				// a queued task leaving the queue
				permits.release();
			}
		}

		private void onTaskFinished(TrackedTask task, Throwable t) {
			poolStats.incrementThreadsAvailable(1);
			poolStats.sampleProcessingTime(System.nanoTime() - task.startTime);
		}

		class TrackedTask implements Runnable {

			protected final Runnable task;
			/**
			 * Fixed when the wrapper is built in execute, so the sampled queue time covers the
			 * wait from submission until run begins.
			 */
			private final long enqueueTime = System.nanoTime();
			private long startTime;
			protected boolean permitted;

			TrackedTask(Runnable task) {
				this.task = task;
			}

			@Override
			public void run() {
				onTaskStarted(this);

				startTime = System.nanoTime();

				// success is set before onTaskFinished is called, so if that call itself throws,
				// the catch does not record the task as finished a second time.
				boolean success = false;
				try {
					task.run();

					success = true;
					onTaskFinished(this, null);
				} catch (RuntimeException | Error e) {
					if (!success) {
						onTaskFinished(this, e);
					}

					throw e;
				}
			}

			@Override
			public final int hashCode() {
				// Delegates to the wrapped task so the wrapper hashes like the task it carries.
				return task.hashCode();
			}

		}

		class RejectableTask extends TrackedTask implements Task {

			RejectableTask(Task task) {
				super(task);
			}

			@Override
			public void rejected() {
				poolStats.incrementRejects(1);

				// A rejected task never reaches onTaskStarted, so this is the only place its
				// permit can be returned.
				if (permitted) {
					// if we were queued and removed, release a queue slot
					permits.release();
				}

				((Task) task).rejected();
			}

		}

		class CancellableTask extends TrackedTask implements TaskListener {

			CancellableTask(TaskListener task) {
				super(task);
			}

			@Override
			public void setFuture(Future future) {
				((TaskListener) task).setFuture(future);
			}

			@Override
			public void finish() {
				((TaskListener) task).finish();
			}

		}

		class CancellableRejectableTask extends RejectableTask implements TaskListener {

			CancellableRejectableTask(TaskListener task) {
				super((Task) task);
			}

			@Override
			public void setFuture(Future future) {
				((TaskListener) task).setFuture(future);
			}

			@Override
			public void finish() {
				((TaskListener) task).finish();
			}

		}

	}

	private static class DirectExecutor extends AbstractExecutorService {

		private boolean shutdownFlag = false;

		@Override
		public void shutdown() {
			shutdownFlag = true;
		}

		@Override
		public List<Runnable> shutdownNow() {
			shutdownFlag = true;
			return Collections.emptyList();
		}

		@Override
		public boolean isShutdown() {
			return this.shutdownFlag;
		}

		@Override
		public boolean isTerminated() {
			// No task is ever held, so the executor counts as terminated as soon as it is shut
			// down, and awaitTermination returns true at once.
			return this.shutdownFlag;
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			return true;
		}

		@Override
		public void execute(Runnable command) {
			if (this.shutdownFlag) {
				throw new RejectedExecutionException();
			}

			// Runs on the caller's thread, so any exception from the task reaches the caller of
			// execute.
			command.run();
		}

	}

}
