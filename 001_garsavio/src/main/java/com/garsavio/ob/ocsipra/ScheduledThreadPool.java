/*
 * Runs delayed and repeating tasks on a hierarchical timing wheel: four arrays of buckets of
 * growing span plus a sorted overflow list, advanced one slot per resolution interval by a
 * self-rescheduling tick driven by a Timer or a ScheduledExecutorService. Each schedule call
 * builds a ScheduledTask, and insert places its trigger time in the nearest wheel that can hold
 * it. Each tick drains the current wheel-0 bucket into the executor, and when a cursor wraps it
 * cascades the next bucket of the wheel above down one level. Inserts hold the read lock while
 * ticks and drains hold the write lock, so cursors and nextTickTime move only while no insert is
 * computing a bucket. Each task has its own lock and state machine that the future methods wait
 * on, and repeating tasks re-insert themselves after each normal run.
 */
package com.garsavio.ob.ocsipra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ScheduledThreadPool extends AbstractExecutorService implements ScheduledExecutorService {

  /**
   * Wall-clock time source used by both public constructors; the package-private constructor
   * accepts any Clock instead.
   */
  private static final Clock clock = new Clock() {
    public long now() {
      return System.currentTimeMillis();
    }
  };

  public ScheduledThreadPool(
      ScheduledExecutorService scheduledExecutor,
      ExecutorService executor,
      long resolution, long wheel0Span, long wheel1Span,
      TimingWheelExecutorStats stats)
  {
    this(scheduledExecutor, null, executor, resolution, wheel0Span, wheel1Span, stats, clock);
  }

  public ScheduledThreadPool(
      Timer timer,
      ExecutorService executor,
      long resolution, long wheel0Span, long wheel1Span,
      TimingWheelExecutorStats stats)
  {
    this(null, timer, executor, resolution, wheel0Span, wheel1Span, stats, clock);
  }

  /**
   * The tick is driven by timer when it is non-null, otherwise by scheduledExecutor. Task bodies
   * run on executor, on scheduledExecutor when executor is null, or inline on the submitting
   * thread when both are null.
   */
  ScheduledThreadPool(
      ScheduledExecutorService scheduledExecutor,
      Timer timer,
      ExecutorService executor,
      long resolution, long wheel0Span, long wheel1Span,
      TimingWheelExecutorStats stats,
      Clock clockSource)
  {
    if (resolution <= 0)
      throw new IllegalArgumentException("Invalid resolution (must be >0): " + resolution);

    this.scheduledExecutor = scheduledExecutor;
    this.timer = timer;
    if (executor == null) {
      if (scheduledExecutor != null) {
        this.executor = scheduledExecutor;
      } else {
        this.executor = new SameThreadExecutor();
      }
    } else {
      this.executor = executor;
    }

    // Wheel 0 gets about wheel0Span/resolution slots, clamped to 16..1024 and rounded up to a
    // power of two so slots can wrap with a mask; e.g. a span of 1000 ms at resolution 10 gives
    // 100, rounded to 128.
    int buckets0Estimate = (int) (wheel0Span/resolution);
    if (buckets0Estimate < MIN_WHEEL_SIZE) {
      buckets0Estimate = MIN_WHEEL_SIZE;
    }
    if (buckets0Estimate > MAX_WHEEL_SIZE) {
      buckets0Estimate = MAX_WHEEL_SIZE;
    }
    // highestOneBit(e - 1) << 1 is the smallest power of two not below e: 16 stays 16, 100 becomes
    // 128, 1024 stays 1024.
    int buckets0 = Integer.highestOneBit(buckets0Estimate - 1) << 1;

    // Wheels 1 to 3 share one size, the cube root of how many wheel-0 revolutions wheel1Span
    // covers; e.g. 10,000,000 ms over 128 slots of 10 ms is 7812.5 revolutions, cube root about
    // 19.8, ceiling 20, rounded up to 32.
    int buckets1Estimate = (int) Math.ceil(Math.pow((double) wheel1Span/buckets0/resolution, 1.0/3));
    if (buckets1Estimate < MIN_WHEEL_SIZE) {
      buckets1Estimate = MIN_WHEEL_SIZE;
    }
    if (buckets1Estimate > MAX_WHEEL_SIZE) {
      buckets1Estimate = MAX_WHEEL_SIZE;
    }
    int buckets1 = Integer.highestOneBit(buckets1Estimate - 1) << 1;

    // wheelOffsetN is the number of ticks covered by the wheels below wheel N, and shift0, shift2
    // and shift3 are log2 of the ticks one bucket of wheel 1, 2 and 3 spans; the cascades use
    // these, while insert shifts by one wheel size per level with shift0, shift1 and shift2Bits.
    this.resolution = resolution;
    wheelSize0 = buckets0;
    wheelMask0 = wheelSize0 - 1;
    wheelOffset1 = wheelSize0;
    wheelSize1 = buckets1;
    wheelMask1 = wheelSize1 - 1;
    wheelShift0 = Integer.numberOfTrailingZeros(wheelSize0);
    wheelOffset2 = wheelOffset1 + (wheelSize1 * wheelSize0);
    wheelSize2 = buckets1;
    wheelMask2 = wheelSize2 - 1;
    wheelShift1 = Integer.numberOfTrailingZeros(wheelSize1);
    wheelShift2 = wheelShift1 + wheelShift0;
    wheelOffset3 = wheelOffset2 + (wheelSize2 * wheelSize1 * wheelSize0);
    wheelSize3 = buckets1;
    wheelMask3 = wheelSize3 - 1;
    wheelShift2Bits = Integer.numberOfTrailingZeros(wheelSize2);
    wheelShift3 = wheelShift2Bits + wheelShift2;

    wheel0 = newBuckets(wheelSize0);
    wheel1 = newBuckets(wheelSize1);
    wheel2 = newBuckets(wheelSize2);
    wheel3 = newBuckets(wheelSize3);

    this.stats = stats == null ? new NoOpStats() : stats;
    this.clockSource = clockSource;
    // The first bucket is due at once, and the first tick is scheduled with no delay, so wheel0[0]
    // drains immediately.
    this.nextTickTime = clockSource.now();

    // Only one driver starts; the timer takes precedence if both are given.
    if (this.timer != null) {
      this.timer.schedule(new TimerTick(), 0);
    } else {
      this.scheduledExecutor.schedule(new ExecutorTick(), 0, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * A TimerTask cannot be scheduled twice, so each tick schedules a fresh instance for the
   * absolute time of the next slot; once terminated, the chain stops.
   */
  private final class TimerTick extends TimerTask {
    @Override
    public void run() {
      runExpired();
      if (!terminated) {
        ScheduledThreadPool.this.timer.schedule(new TimerTick(), new Date(nextTickTime));
      }
    }
  }

  /**
   * Reuses itself; the delay is taken from nextTickTime after runExpired and is zero or negative
   * when ticks are behind, which a ScheduledExecutorService treats as no delay.
   */
  private final class ExecutorTick implements Runnable {
    public void run() {
      runExpired();
      if (!terminated) {
        scheduledExecutor.schedule(this, nextTickTime - clockSource.now(), TimeUnit.MILLISECONDS);
      }
    }
  }

  private TwoLockQueue<ScheduledTask<?>>[] newBuckets(int bucketsSize) {
    @SuppressWarnings("unchecked")
    TwoLockQueue<ScheduledTask<?>>[] buckets = new TwoLockQueue[bucketsSize];
    for (int i = 0; i < bucketsSize; i++) {
      buckets[i] = new TwoLockQueue<ScheduledTask<?>>();
    }
    return buckets;
  }

  /**
   * Bounds for both computed wheel sizes; both are powers of two, so rounding a clamped estimate
   * up stays within them.
   */
  private static final int MIN_WHEEL_SIZE = 16;
  private static final int MAX_WHEEL_SIZE = 1024;

  /**
   * Bypasses the wheel: the command goes straight to the executor, counted as executed once
   * accepted, while a rejection is counted and re-thrown.
   */
  public void execute(Runnable command) {
    if (shutdown)
      throw new RejectedExecutionException();
    stats.immediateTasksSubmitted(1);
    try {
      executor.execute(command);
      stats.jobsExecuted(1);
    } catch (RejectedExecutionException re) {
      stats.jobsRejected(1);
      throw re;
    }
  }

  /**
   * The latch is counted down only in shutdownNow, whether called directly or by the tick that
   * finds every bucket empty after shutdown.
   */
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    return terminationLatch.await(timeout, unit);
  }

  public boolean isShutdown() {
    return shutdown;
  }

  public boolean isTerminated() {
    return terminationLatch.getCount() == 0;
  }

  /**
   * New schedules are rejected from here on; queued tasks are cancelled now, or at
   * setPaused(false) if paused, which the pool is from construction.
   */
  public void shutdown() {
    shutdown = true;
    cancelPending();
  }

  /**
   * Lets shutdownNow and cancelPending hand out queued tasks as Runnables; running one sends the
   * task through ScheduledTask.run to the executor, and cancelPending unwraps it to cancel the
   * task.
   */
  private static class TaskWrapper implements Runnable {
    private final ScheduledTask<?> task;
    TaskWrapper(ScheduledTask<?> task) { this.task = task; }
    public void run() { task.run(); }
  }

  /**
   * Under the write lock no tick or insert can move tasks while the wheels are drained. Returned
   * tasks keep their state, and a second call returns an empty list.
   */
  public List<Runnable> shutdownNow() {
    rwLock.writeLock().lock();
    try {
      if (terminated) return Collections.emptyList();
      terminated = true;
      shutdown = true;
      List<Runnable> result = drainAll();
      terminationLatch.countDown();
      return result;
    } finally {
      rwLock.writeLock().unlock();
    }
  }

  /**
   * Each schedule variant fixes the trigger time from the clock in the task constructor and hands
   * the task to insert, which throws RejectedExecutionException after shutdown; the task itself is
   * the returned future.
   */
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    stats.oneShotTasksSubmitted(1);
    ScheduledTask<V> task = new ScheduledTask<V>(callable, delay, unit);
    insert(task);
    return task;
  }

  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    stats.oneShotTasksSubmitted(1);
    ScheduledTask<?> task = new ScheduledTask<Object>(command, null, delay, unit);
    insert(task);
    return task;
  }

  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
    stats.fixedRateTasksSubmitted(1);
    FixedRateTask task = new FixedRateTask(command, initialDelay, period, unit);
    insert(task);
    return task;
  }

  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
    stats.fixedDelayTasksSubmitted(1);
    FixedDelayTask task = new FixedDelayTask(command, initialDelay, delay, unit);
    insert(task);
    return task;
  }

  /**
   * Within this class pausing only defers cancelPending; ticks and inserts continue. Unpausing
   * after shutdown performs the cancellation that shutdown skipped.
   */
  public void setPaused(boolean paused) {
    this.paused = paused;
    if (!paused && isShutdown()) {
      cancelPending();
    }
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * The callable is wrapped so a run that returns normally re-inserts the task, while a run that
   * throws does not, ending the repetition with that exception in the run's future.
   */
  private abstract class PeriodicTask extends ScheduledTask<Object> {
    PeriodicTask(Runnable runnable, long delay, TimeUnit unit) {
      super(runnable, null, delay, unit);
    }

    @Override
    protected Callable<Object> wrap(final Callable<Object> callable) {
      return new Callable<Object>() {
        public Object call() throws Exception {
          Object result = callable.call();
          reschedule();
          return result;
        }
      };
    }

    // A periodic task never completes normally; this only returns by throwing
    @Override
    public Object get() throws InterruptedException, ExecutionException {
      // Each pass waits until the current run has been handed to the executor, then waits on that
      // run's future; a normal result moves on to the next run, so only cancellation, a failing
      // run or interruption ends the call.
      for (;;) {
        Future<Object> current;
        lock.lock();
        try {
          for (;;) {
            if (state == TaskState.EXECUTING || state == TaskState.CANCELLED) break;
            stateChanged.await();
          }
          if (state == TaskState.CANCELLED) throw new CancellationException();
          current = future;
        } finally {
          lock.unlock();
        }
        current.get();
      }
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      // One budget spans all runs: the time spent in each run's get is subtracted before waiting
      // for the next run.
      long nanos = unit.toNanos(timeout);
      for (;;) {
        Future<Object> current;
        lock.lock();
        try {
          for (;;) {
            if (state == TaskState.EXECUTING || state == TaskState.CANCELLED) break;
            if (nanos <= 0L) throw new TimeoutException();
            nanos = stateChanged.awaitNanos(nanos);
          }
          if (state == TaskState.CANCELLED) throw new CancellationException();
          current = future;
        } finally {
          lock.unlock();
        }
        long start = System.nanoTime();
        current.get(nanos, TimeUnit.NANOSECONDS);
        nanos -= System.nanoTime() - start;
      }
    }

    /**
     * Called on the executor thread at the end of a run: returns the task to INIT, waking get
     * callers, moves the trigger time forward and re-inserts it, which sets WAITING. If insert
     * rejects because of shutdown, the task becomes CANCELLED instead.
     */
    private void reschedule() {
      stats.repeatedTasksRescheduled(1);
      lock.lock();
      try {
        if (state == TaskState.CANCELLED) return;
        // PENDING is possible when the executor runs the callable inside submit, before run has
        // recorded the future.
        assert state == TaskState.EXECUTING || state == TaskState.PENDING;
        state = TaskState.INIT;
        stateChanged.signalAll();
        future = null;
        advance();
        try {
          insert(this);
          assert state == TaskState.WAITING;
        } catch (RejectedExecutionException e) {
          assert state == TaskState.INIT;
          state = TaskState.CANCELLED;
        }
      } finally {
        lock.unlock();
      }
    }

    protected abstract void advance();
  }

  private class FixedDelayTask extends PeriodicTask {
    private final long delayMillis;

    FixedDelayTask(Runnable command, long initialDelay, long delay, TimeUnit unit) {
      super(command, initialDelay, unit);
      // Converted to milliseconds with a floor of 1, e.g. 500 microseconds becomes 1.
      this.delayMillis = Math.max(1, unit.toMillis(delay));
    }

    @Override
    protected void advance() {
      // Measured from when the run finished, since reschedule runs after the callable returns;
      // e.g. a run ending at 5030 with a 100 ms delay next triggers at 5130.
      triggerTime.set(clockSource.now() + delayMillis);
    }
  }

  private class FixedRateTask extends PeriodicTask {
    private final long periodMillis;

    FixedRateTask(Runnable command, long initialDelay, long period, TimeUnit unit) {
      super(command, initialDelay, unit);
      this.periodMillis = Math.max(1, unit.toMillis(period));
    }

    @Override
    protected void advance() {
      // Adds to the previous trigger time, not the clock, so runs keep their phase: 1000 becomes
      // 1100 whenever the run ended. A trigger time already past is clamped by insert into the
      // current bucket, so a run that fell behind runs again on the next drain.
      triggerTime.addAndGet(periodMillis);
    }
  }

  /**
   * Serves as both the wheel entry and the caller's future. state, future and bucketEntry change
   * only under lock, and stateChanged is signalled on transitions so get can wait for EXECUTING or
   * CANCELLED.
   */
  private class ScheduledTask<V> implements ScheduledFuture<V> {
    ScheduledTask(Callable<V> callable, long delay, TimeUnit unit) {
      this.callable = wrap(callable);
      // Negative delays trigger now; toMillis truncates, so a delay under 1 ms also triggers now.
      this.triggerTime = new AtomicLong(clockSource.now() + Math.max(0, unit.toMillis(delay)));
    }

    ScheduledTask(Runnable runnable, V result, long delay, TimeUnit unit) {
      this.callable = wrap(Executors.callable(runnable, result));
      this.triggerTime = new AtomicLong(clockSource.now() + Math.max(0, unit.toMillis(delay)));
    }

    /**
     * Hook for PeriodicTask; it is called from the constructor, before subclass fields are
     * assigned.
     */
    protected Callable<V> wrap(Callable<V> callable) {
      return callable;
    }

    /**
     * Compares the remaining delays in milliseconds and returns -1, 0 or 1.
     */
    public int compareTo(Delayed o) {
      return Long.signum((getTriggerTime() - clockSource.now()) - o.getDelay(TimeUnit.MILLISECONDS));
    }

    public long getDelay(TimeUnit unit) {
      return unit.convert(getTriggerTime() - clockSource.now(), TimeUnit.MILLISECONDS);
    }

    /**
     * A WAITING task is unlinked from its bucket. A PENDING task's future is cancelled by run
     * once submit returns. An EXECUTING task counts as cancelled only if its future agrees.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
      lock.lock();
      try {
        switch (state) {
          case INIT:
            state = TaskState.CANCELLED;
            stateChanged.signalAll();
            stats.tasksCancelled(1);
            return true;
          case WAITING:
            // bucketEntry is set only while WAITING; unlinking it keeps the tick from ever running
            // the task.
            bucketEntry.remove();
            bucketEntry = null;
            state = TaskState.CANCELLED;
            stateChanged.signalAll();
            stats.tasksCancelled(1);
            stats.jobsWaiting(-1);
            return true;
          case PENDING:
            state = TaskState.CANCELLED;
            stateChanged.signalAll();
            stats.tasksCancelled(1);
            return true;
          case EXECUTING:
            // Only the executor's verdict counts: a run that has already finished cannot be
            // cancelled, and the state stays EXECUTING.
            if (future.cancel(mayInterruptIfRunning)) {
              state = TaskState.CANCELLED;
              stateChanged.signalAll();
              stats.tasksCancelled(1);
              return true;
            }
            return false;
          case CANCELLED:
            return false;
          default:
              throw new AssertionError("Bad state: " + state);
        }
      } finally {
        stateChanged.signalAll();
        lock.unlock();
      }
    }

    public boolean isCancelled() {
      lock.lock();
      try {
        switch (state) {
          case INIT:
          case WAITING:
          case PENDING:
          case EXECUTING:
            return false;
          case CANCELLED:
            return true;
          default:
              throw new AssertionError("Bad state: " + state);
        }
      } finally {
        lock.unlock();
      }
    }

    public V get() throws InterruptedException, ExecutionException {
      Future<V> current;
      lock.lock();
      try {
        for (;;) {
          // Waiting ends at EXECUTING, when there is a future to delegate to, or at CANCELLED; the
          // run's outcome is then awaited on the executor's future outside the task lock.
          if (state == TaskState.EXECUTING || state == TaskState.CANCELLED) break;
          stateChanged.await();
        }
        if (state == TaskState.CANCELLED) throw new CancellationException();
        current = future;
      } finally {
        lock.unlock();
      }
      return current.get();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      long nanos = unit.toNanos(timeout);
      Future<V> current;
      lock.lock();
      try {
        for (;;) {
          if (state == TaskState.EXECUTING || state == TaskState.CANCELLED) break;
          // The timeout is shared: whatever is left after waiting for the state is passed on to
          // the executor's future.
          if (nanos <= 0L) throw new TimeoutException();
          nanos = stateChanged.awaitNanos(nanos);
        }
        if (state == TaskState.CANCELLED) throw new CancellationException();
        current = future;
      } finally {
        lock.unlock();
      }
      return current.get(nanos, TimeUnit.NANOSECONDS);
    }

    public boolean isDone() {
      lock.lock();
      try {
        switch (state) {
          case INIT:
          case WAITING:
          case PENDING:
            return false;
          case EXECUTING:
            // After the hand-off, done means the executor has finished the run.
            return future.isDone();
          case CANCELLED:
            return true;
        }
        throw new AssertionError("Bad state: " + state);
      } finally {
        lock.unlock();
      }
    }

    long getTriggerTime() {
      return triggerTime.get();
    }

    /**
     * Called by insert under the read lock; the task must be in INIT, so it enters a bucket at
     * most once per run.
     */
    void enqueue(TwoLockQueue<ScheduledTask<?>> bucket) {
      lock.lock();
      try {
        assert state == TaskState.INIT;
        bucketEntry = bucket.insert(this);
        state = TaskState.WAITING;
        stateChanged.signalAll();
        stats.jobsWaiting(1);
      } finally {
        lock.unlock();
      }
    }

    /**
     * Cascade step under the write lock. A task cancelled after the tick peeked it has already
     * been unlinked, so it is skipped.
     */
    void moveTo(TwoLockQueue<ScheduledTask<?>> bucket) {
      lock.lock();
      try {
        if (state == TaskState.CANCELLED) return;
        assert state == TaskState.WAITING;
        bucketEntry.remove();
        bucketEntry = bucket.insert(this);
      } finally {
        lock.unlock();
      }
    }

    /**
     * Marks PENDING under the lock, submits with the lock released, then records the future unless
     * the state has moved on. Submitting unlocked lets cancel and get proceed during submit and
     * keeps a same-thread executor from running the body under the task lock.
     */
    void run() {
      lock.lock();
      try {
        if (state == TaskState.CANCELLED) return;
        assert state == TaskState.WAITING;
        // The caller has already taken the task out of its bucket, so the handle is dropped rather
        // than removed.
        bucketEntry = null;
        state = TaskState.PENDING;
        stateChanged.signalAll();
        stats.jobsWaiting(-1);
      } finally {
        lock.unlock();
      }
      Future<V> f;
      try {
        f = executor.submit(callable);
        stats.jobsExecuted(1);
      } catch (RejectedExecutionException e) {
        stats.jobsRejected(1);
        final ExecutionException failure = new ExecutionException(e);
        // A rejected submit becomes a finished future whose get throws an ExecutionException
        // wrapping the rejection, so waiters see the failure instead of blocking.
        f = new Future<V>() {
          public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
          }

          public V get() throws ExecutionException {
            throw failure;
          }

          public V get(long timeout, TimeUnit unit) throws ExecutionException {
            throw failure;
          }

          public boolean isCancelled() {
            return false;
          }

          public boolean isDone() {
            return true;
          }
        };
      }
      lock.lock();
      try {
        // WAITING here means a same-thread executor already ran a periodic task inside submit and
        // reschedule re-inserted it; that run's future is not kept.
        if (state == TaskState.WAITING) return;
        if (state == TaskState.CANCELLED) {
          // Cancelled while submit ran: the submitted run is cancelled without interruption and
          // the task stays CANCELLED.
          f.cancel(false);
          return;
        }
        assert state == TaskState.PENDING;
        future = f;
        state = TaskState.EXECUTING;
        stateChanged.signalAll();
      } finally {
        lock.unlock();
      }
    }

    protected final Callable<V> callable;
    protected final ReentrantLock lock = new ReentrantLock();
    protected final Condition stateChanged = lock.newCondition();
    protected TaskState state = TaskState.INIT;
    protected Future<V> future;
    protected TwoLockQueue.Handle<ScheduledTask<?>> bucketEntry;
    protected final AtomicLong triggerTime;
  }

  /**
   * INIT is outside any bucket, WAITING is in a bucket, PENDING is being submitted, EXECUTING has
   * the executor's future recorded, CANCELLED is final; periodic tasks return to INIT after each
   * run.
   */
  private enum TaskState {
    INIT,
    WAITING,
    PENDING,
    EXECUTING,
    CANCELLED
  }

  /**
   * Runs each task inline on the thread that submits it. Its lifecycle methods do nothing, and
   * awaitTermination returns false at once.
   */
  private static class SameThreadExecutor extends AbstractExecutorService {
    public boolean awaitTermination(long timeout, TimeUnit unit)
    {
      return false;
    }
    public boolean isShutdown() {
      return false;
    }
    public boolean isTerminated() {
      return false;
    }
    public void shutdown() {
    }
    public List<Runnable> shutdownNow() {
      return Collections.emptyList();
    }
    public void execute(Runnable command) {
      command.run();
    }
  }

  /**
   * Advances one slot per elapsed resolution interval, so a late tick catches up; e.g. resolution
   * 10, nextTickTime 1000 and now 1035 drain the slots due at 1000, 1010, 1020 and 1030 and return
   * 4.
   */
  int runExpired() {
    long now = clockSource.now();
    int ticks = 0;
    while (nextTickTime <= now && !terminated) {
      advanceWheel();
      ticks++;
    }
    return ticks;
  }

  void advanceWheel() {
    stats.timerTicks(1);

    // Tasks are run until the bucket is seen empty while holding the write lock; inserts hold the
    // read lock, so none can land in this bucket between that check and the cursor moving. The
    // loop exits holding the write lock, which the finally block releases.
    TwoLockQueue<ScheduledTask<?>> bucket = wheel0[cursor0];
    for (;;) {
      ScheduledTask<?> task;
      while ((task = bucket.poll()) != null) {
        task.run();
      }
      rwLock.writeLock().lock();
      if (bucket.isEmpty()) break;
      // Tasks arrived while draining: release the lock and drain again
      rwLock.writeLock().unlock();
    }
    try {
      nextTickTime += resolution;
      cursor0++;
      // Most ticks end here; wheel 1 cascades only when cursor0 wraps, and each higher wheel only
      // when the cursor below it also wraps.
      if (cursor0 < wheelSize0) return;
      cursor0 = 0;

      bucket = wheel1[cursor1];
      ScheduledTask<?> peekTask;
      int cascade = 0;
      // cursor0 is 0 now, so remaining ticks index wheel0 directly; e.g. resolution 10,
      // nextTickTime 2000 and trigger 2075 give ceil(75/10) = 8, so wheel0[8].
      while ((peekTask = bucket.peek()) != null) {
        int index = (int) ((peekTask.getTriggerTime() - nextTickTime + resolution - 1)/resolution);
        peekTask.moveTo(wheel0[index]);
        cascade++;
      }
      stats.cascadedWheel1ToWheel0(cascade);
      cursor1++;
      if (cursor1 < wheelSize1) return;
      cursor1 = 0;

      bucket = wheel2[cursor2];
      cascade = 0;
      while ((peekTask = bucket.peek()) != null) {
        // Remaining ticks beyond wheel0's span, divided by the ticks per wheel1 bucket; with
        // 16-slot wheels, a task 40 ticks out gives n = 24 and goes to wheel1[1], which cascades
        // after 32 ticks into wheel0[8].
        long n = ((peekTask.getTriggerTime() - nextTickTime + resolution - 1)/resolution) - wheelOffset1;
        int index = (int) (n >> wheelShift0);
        peekTask.moveTo(wheel1[index]);
        cascade++;
      }
      stats.cascadedWheel2ToWheel1(cascade);
      cursor2++;
      if (cursor2 < wheelSize2) return;
      cursor2 = 0;

      bucket = wheel3[cursor3];
      cascade = 0;
      while ((peekTask = bucket.peek()) != null) {
        // Same step one level up: skip the ticks covered by wheels 0 and 1, then divide by the
        // ticks one wheel2 bucket spans.
        long n = ((peekTask.getTriggerTime() - nextTickTime + resolution - 1)/resolution) - wheelOffset2;
        int index = (int) (n >> wheelShift2);
        peekTask.moveTo(wheel2[index]);
        cascade++;
      }
      stats.cascadedWheel3ToWheel2(cascade);
      cursor3++;
      if (cursor3 < wheelSize3) return;
      cursor3 = 0;

      cascade = 0;
      // The overflow list is sorted by trigger time, so the first task too far for wheel3 ends the
      // scan; every task after it is later still.
      while ((peekTask = overflowQueue.peek()) != null) {
        long n = ((peekTask.getTriggerTime() - nextTickTime + resolution - 1)/resolution) - wheelOffset3;
        int index = (int) (n >> wheelShift3);
        if (index >= wheelSize3) break;
        peekTask.moveTo(wheel3[index]);
        cascade++;
      }
      stats.cascadedOverflowToWheel3(cascade);
    } finally {
      // Checked on every tick after shutdown; shutdownNow reacquires the write lock this thread
      // already holds.
      if (shutdown) terminateIfIdle();
      rwLock.writeLock().unlock();
    }
  }

  /**
   * Terminates only when every bucket and the overflow list are empty; otherwise a later tick
   * tries again.
   */
  private void terminateIfIdle() {
    for (TwoLockQueue<ScheduledTask<?>> bucket : wheel0) {
      if (!bucket.isEmpty()) return;
    }
    for (TwoLockQueue<ScheduledTask<?>> bucket : wheel1) {
      if (!bucket.isEmpty()) return;
    }
    for (TwoLockQueue<ScheduledTask<?>> bucket : wheel2) {
      if (!bucket.isEmpty()) return;
    }
    for (TwoLockQueue<ScheduledTask<?>> bucket : wheel3) {
      if (!bucket.isEmpty()) return;
    }
    if (!overflowQueue.isEmpty()) return;
    shutdownNow();
  }

  /**
   * Converts the trigger time to whole ticks past nextTickTime, rounded up, then per level into
   * revolutions of the wheel below beyond the current one; the read lock keeps the cursors and
   * nextTickTime fixed meanwhile.
   */
  private void insert(ScheduledTask<?> task) {
    if (shutdown) throw new RejectedExecutionException("Executor is shutting down");
    stats.jobsScheduled(1);
    rwLock.readLock().lock();
    try {
      long ticks = (task.getTriggerTime() - nextTickTime + resolution - 1)/resolution;
      // Already due: goes to the current bucket, drained by the next tick.
      if (ticks < 0) ticks = 0;
      if (ticks < wheelSize0) {
        // Masking wraps the slot; with 16 slots, cursor0 10 and 12 ticks, the task goes to
        // wheel0[6], which the cursor reaches 12 advances later.
        int index = (int) ((cursor0 + ticks) & wheelMask0);
        task.enqueue(wheel0[index]);
        stats.jobsToWheel0(1);
        return;
      }
      // Counts whole wheel0 revolutions after the current one; with 16 slots, cursor0 10 and 20
      // ticks, ((20 + 10) >> 4) - 1 = 0 picks wheel1[cursor1], which cascades in 6 ticks into
      // wheel0[14].
      ticks = ((ticks + cursor0) >> wheelShift0) - 1;

      if (ticks < wheelSize1) {
        int index = (int) ((cursor1 + ticks) & wheelMask1);
        task.enqueue(wheel1[index]);
        stats.jobsToWheel1(1);
        return;
      }
      // Same step for the next level, counting revolutions of wheel1.
      ticks = ((ticks + cursor1) >> wheelShift1) - 1;

      if (ticks < wheelSize2) {
        int index = (int) ((cursor2 + ticks) & wheelMask2);
        task.enqueue(wheel2[index]);
        stats.jobsToWheel2(1);
        return;
      }
      ticks = ((ticks + cursor2) >> wheelShift2Bits) - 1;

      if (ticks < wheelSize3) {
        int index = (int) ((cursor3 + ticks) & wheelMask3);
        task.enqueue(wheel3[index]);
        stats.jobsToWheel3(1);
        return;
      }

      // Beyond wheel3; waits in the sorted overflow list until cursor3 wraps.
      stats.jobsToOverflow(1);
      task.enqueue(overflowQueue);
    } finally {
      rwLock.readLock().unlock();
    }
  }

  /**
   * Skipped while paused. Tasks are drained under the write lock and cancelled only after it is
   * released.
   */
  private void cancelPending() {
    if (isPaused()) return;
    List<Runnable> orphaned;
    rwLock.writeLock().lock();
    try {
      orphaned = drainAll();
    } finally {
      rwLock.writeLock().unlock();
    }
    for (Runnable task : orphaned) {
      ((TaskWrapper) task).task.cancel(false);
    }
  }

  /**
   * Caller must hold the write lock. Empties wheels 0 to 3 and then the overflow list, wrapping
   * each task; no task state is changed here.
   */
  private List<Runnable> drainAll() {
    assert rwLock.isWriteLockedByCurrentThread();
    List<Runnable> result = new ArrayList<Runnable>();
    for (TwoLockQueue<ScheduledTask<?>> bucket : wheel0) {
      ScheduledTask<?> task;
      while ((task = bucket.poll()) != null)
        result.add(new TaskWrapper(task));
    }
    for (TwoLockQueue<ScheduledTask<?>> bucket : wheel1) {
      ScheduledTask<?> task;
      while ((task = bucket.poll()) != null)
        result.add(new TaskWrapper(task));
    }
    for (TwoLockQueue<ScheduledTask<?>> bucket : wheel2) {
      ScheduledTask<?> task;
      while ((task = bucket.poll()) != null)
        result.add(new TaskWrapper(task));
    }
    for (TwoLockQueue<ScheduledTask<?>> bucket : wheel3) {
      ScheduledTask<?> task;
      while ((task = bucket.poll()) != null)
        result.add(new TaskWrapper(task));
    }
    ScheduledTask<?> task;
    while ((task = overflowQueue.poll()) != null)
      result.add(new TaskWrapper(task));
    return result;
  }

  /**
   * Holds tasks beyond wheel3's range, ordered by trigger time so the cascade can stop at the
   * first task still too far.
   */
  private final SortedLockingList<ScheduledTask<?>> overflowQueue =
      new SortedLockingList<ScheduledTask<?>>(new Comparator<ScheduledTask<?>>() {
        public int compare(ScheduledTask<?> o1, ScheduledTask<?> o2) {
          return Long.signum(o1.getTriggerTime() - o2.getTriggerTime());
        }
      });

  // Timer wheel parameters
  private final long resolution;

  private final int wheelSize0;
  private final int wheelMask0;
  private final int wheelOffset1;

  private final int wheelSize1;
  private final int wheelMask1;
  private final int wheelShift0;
  private final int wheelOffset2;

  private final int wheelSize2;
  private final int wheelMask2;
  private final int wheelShift1;
  private final int wheelShift2;
  private final int wheelOffset3;

  private final int wheelSize3;
  private final int wheelMask3;
  private final int wheelShift3;

  private final int wheelShift2Bits;

  /**
   * Each wheel is an array of buckets; a task sits in at most one bucket at a time.
   */
  private final TwoLockQueue<ScheduledTask<?>>[] wheel0;
  private final TwoLockQueue<ScheduledTask<?>>[] wheel1;
  private final TwoLockQueue<ScheduledTask<?>>[] wheel2;
  private final TwoLockQueue<ScheduledTask<?>>[] wheel3;

  /**
   * Clock time at which wheel0[cursor0] is due; it grows by resolution per tick and, like the
   * cursors, changes only under the write lock.
   */
  private long nextTickTime;
  /**
   * cursor0 moves every tick, and each higher cursor moves when the one below wraps to 0.
   */
  private int cursor0;
  private int cursor1;
  private int cursor2;
  private int cursor3;

  /**
   * Read lock for inserts, which may run in parallel; write lock for ticks and draining.
   */
  private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

  private final ExecutorService executor;
  private final ScheduledExecutorService scheduledExecutor;
  private final Timer timer;

  /**
   * Set by shutdown or shutdownNow and never cleared.
   */
  private volatile boolean shutdown;
  /**
   * The pool starts paused, so shutdown alone cancels nothing until setPaused(false).
   */
  private volatile boolean paused = true;

  /**
   * Set by shutdownNow under the write lock; stops runExpired and the tick chain.
   */
  private boolean terminated;
  private final CountDownLatch terminationLatch = new CountDownLatch(1);
  private final TimingWheelExecutorStats stats;
  private final Clock clockSource;

  /**
   * Millisecond time source for trigger times and tick due times.
   */
  interface Clock {

    long now();

  }

  /**
   * Used when the constructor is given null stats; every count is discarded.
   */
  public class NoOpStats implements TimingWheelExecutorStats {

    public void immediateTasksSubmitted(long n) {
    }

    public void repeatedTasksRescheduled(long n) {
    }

    public void oneShotTasksSubmitted(long n) {
    }

    public void fixedDelayTasksSubmitted(long n) {
    }

    public void fixedRateTasksSubmitted(long n) {
    }

    public void tasksCancelled(long n) {
    }

    public void jobsScheduled(long n) {
    }

    public void jobsExecuted(long n) {
    }

    public void jobsRejected(long n) {
    }

    public void jobsWaiting(long n) {
    }

    public void timerTicks(long n) {
    }

    public void jobsToWheel0(long n) {
    }

    public void jobsToWheel1(long n) {
    }

    public void jobsToWheel2(long n) {
    }

    public void jobsToWheel3(long n) {
    }

    public void jobsToOverflow(long n) {
    }

    public void cascadedWheel1ToWheel0(long n) {
    }

    public void cascadedWheel2ToWheel1(long n) {
    }

    public void cascadedWheel3ToWheel2(long n) {
    }

    public void cascadedOverflowToWheel3(long n) {
    }

  }

}
