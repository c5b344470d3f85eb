package com.garsavio.soapra;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.slee.facilities.Tracer;

/**
 * Owns the I/O thread, which selects on the registered channels and
 * dispatches ready events to the {@link ChannelHandler} attached to each
 * {@link java.nio.channels.SelectionKey}.
 * <p/>
 * Registrations and interest set changes requested from other threads are
 * queued as tasks and run on the I/O thread.  When the I/O thread stops it
 * calls {@link ChannelHandler#destroy()} on every registered handler and
 * closes the selector.
 */
public class SelectorThread {

  /**
   * Constructs a SelectorThread.  A new thread must then be started using
   * {@link #start}
   */
  public SelectorThread(final Tracer tracerInstance) throws IOException {
    // The selector opens here, so channels can be registered before start while no thread is
    // blocked in select.
    this.tracer = tracerInstance;
    selector = Selector.open();
  }

  /**
   * Returns true if the calling thread is  the SelectorThread's I/O thread.
   *
   * @return true if the calling thread is the SelectorThread's I/O thread
   */
  public boolean isIoThread() {
    // ioThread is null before start, so this is false for every caller until then.
    return Thread.currentThread() == ioThread;
  }

  /**
   * Returns the buffer pool of this SelectorThread.
   *
   * @return the task sink
   */
  public BufferPool getTaskSink() {
    return taskSink;
  }

  /**
   * Register an interest in a channel.  May be called from any thread.
   *
   * @param channel the channel to register
   * @param ops the operations to register
   * @param handler the attached handler
   * @return the selection key
   * @throws ClosedChannelException if the channel was closed
   */
  public SelectionKey register(final SelectableChannel channel,
      final int ops, final ChannelHandler handler)
      throws ClosedChannelException {

    if (tracer.isFineEnabled()) {
      tracer.fine("register(" + channel + "," + ops + "," + handler);
    }

    // A queued task would only run after this call returned, so waiting on it from the I/O thread
    // would never finish.
    if (isIoThread()) {
      tracer.fine("register(): I am the I/O thread, doing it myself!");
      return channel.register(selector, ops, handler);
    }

    // Before start nobody is inside select, so registering directly cannot block.
    synchronized (this) {
      if (!started && !stopping) {
        // We are still starting so just do the registration here.
        return channel.register(selector, ops, handler);
      }
    }

    final Future future = submit(new Callable() {
      public Object call() throws Exception {
        assert isIoThread();
        if (tracer.isFineEnabled()) {
          tracer.fine("I/O thread doing registration: " + channel + ","
              + ops + "," + handler);
        }
        return channel.register(selector, ops, handler);
      }
    });

    // Interrupts are ignored so the registration outcome is never lost.
    while (true) {
      try {
        final SelectionKey key = (SelectionKey) future.get();
        // started is false only after runLoop has finished, so the key belongs to a closed
        // selector.
        if (!started) {
          throw new ClosedSelectorException();
        }
        if (tracer.isFineEnabled()) {
          tracer.fine("register(): I/O thread registered key " + key);
        }
        return key;
      } catch (final InterruptedException e) {
        continue;
      } catch (final CancellationException e) {
        // The I/O thread had already stopped, so the selector is closed.
        throw new ClosedSelectorException();
      } catch (final ExecutionException e) {
        final Throwable ex = e.getCause();
        if (tracer.isFineEnabled()) {
          tracer.fine("register(): I/O thread caught exception " + ex);
        }
        // Refills the cause's stack trace at this point before it is rethrown.
        ex.fillInStackTrace();
        if (ex instanceof ClosedChannelException) {
          throw (ClosedChannelException) ex;
        }
        throw (RuntimeException) e.getCause();
      }
    }
  }

  /**
   * Sets the interestOps of a SelectionKey.  If the caller is on the I/O
   * thread then the request is processed immediately otherwise the request
   * is queued and executed later on the I/O thread.  This is just a
   * bit-mask adjustment.
   *
   * @param key the key
   * @param ops the operations to set
   * @param mask the mask of operations to keep
   * @throws CancelledKeyException if the key was cancelled
   */
  void setInterestOps(final SelectionKey key, final int ops,
      final int mask)
      throws CancelledKeyException {
    if (isIoThread()) {
      applyInterestOps(key, ops, mask);
      return;
    }
    // Returns without waiting, and the change applies on a later pass of the loop.
    submit(new Callable() {
      public Object call() throws Exception {
        return applyInterestOps(key, ops, mask);
      }
    });
  }

  private SelectionKey applyInterestOps(final SelectionKey key,
      final int ops, final int mask) {
    assert isIoThread();
    final int oldOps = key.interestOps();
    // Keep the masked operations and add the requested ones.
    final int newOps = oldOps & mask | ops;
    if (oldOps != newOps) {
      if (tracer.isFineEnabled()) {
        tracer.fine("I/O thread doing interestOps: " + key + ","
            + newOps);
      }
      return key.interestOps(newOps);
    }
    return key;
  }

  /**
   * Wakeup the I/O thread if it is in a <code>Selector.select</code> call.
   * It may may be called from any thread but will do nothing if invoked
   * from the I/O thread.
   */
  void wakeupSelector() {
    // The I/O thread is not inside select when it calls this, and a wakeup would only make its
    // next select return at once.
    if (!isIoThread()) {
      tracer.fine("wakeup()");
      selector.wakeup();
    }
  }

  public void closeChannel(final SelectableChannel channel)
      throws IOException {
    if (channel instanceof SocketChannel) {
      final SocketChannel ch = (SocketChannel) channel;
      try {
        ch.socket().shutdownInput();
      } catch (final IOException ignored) {
        // This can fail if the channel was never connected.
      }
      try {
        ch.socket().shutdownOutput();
      } catch (final IOException ignored) {
        // This can fail if the channel was never connected.
      }
    }
    channel.close();
    // A closed channel's key is only deregistered on the next selection, so selectNow on the I/O
    // thread releases the socket now. Errors are only logged.
    try {
      if (isIoThread()) {
        selector.selectNow();
      } else {
        final Future result = submit(new Callable() {
          public Object call() throws Exception {
            assert isIoThread();
            selector.selectNow();
            return null;
          }
        });

        while (true) {
          try {
            result.get();
            return;
          } catch (final InterruptedException e) {
            continue;
          } catch (final ExecutionException e) {
            // Rethrown to the handler below, which only logs it.
            throw e.getCause();
          }
        }
      }
    } catch (final Throwable ex) {
      tracer.fine("error prodding selector", ex);
    }
  }

  /**
   * Start the thread.  The thread is started in the specified thread group.
   * The SelectorThread is closed by calling {@link #stop}
   *
   * @param group the thread group
   * @param name the name of the I/O thread
   * @return the started I/O thread
   */
  public Thread startInGroup(final ThreadGroup group, final String name) {
    return start(new ThreadFactory() {
      public Thread newThread(final Runnable r) {
        return new Thread(group, r, name);
      }
    });
  }

  /**
   * Starts a new thread.  The I/O thread is created using the specified
   * {@link java.util.concurrent.ThreadFactory}.
   *
   * @param threadFactory the thread factory
   * @return the started I/O thread
   */
  public Thread start(final ThreadFactory threadFactory) {
    // The starting flag rejects concurrent calls. started and stopping reject a second start and a
    // restart after stop.
    if (!starting.compareAndSet(false, true)) {
      throw new IllegalStateException("already starting");
    }
    if (started) {
      throw new IllegalStateException("already started");
    }
    if (stopping) {
      throw new IllegalStateException("tried to restart the I/O thread");
    }
    ioThread = threadFactory.newThread(new Runnable() {
      public void run() {
        runLoop();
      }
    });
    ioThread.start();
    // Waits, ignoring interrupts, until runLoop has set started. From then on, registration from
    // other threads goes through the task queue.
    while (true) {
      try {
        startedLatch.await();
        break;
      } catch (final InterruptedException ignored) {
        // Loop until the latch is triggered.
      }
    }
    assert started;
    starting.set(false);
    return ioThread;
  }

  /**
   * This attempts to stops the SelectorThread.  May be called by any thread.
   * Never completes (synchronously) any I/O activity.
   */
  public void stop() {
    synchronized (this) {
      tracer.fine("close()");
      if (!started) {
        throw new IllegalStateException("not started");
      }
      if (stopping) {
        tracer.fine("close(): already stopping");
        return;
      }
      stopping = true;
    } // synchronized

    // On the I/O thread the flag alone is enough, because the loop exits after its current pass.
    // Other threads wake the selector every 200 ms until the loop reports that it has stopped.
    if (!isIoThread()) {
      while (true) {
        // Prod the selector until the I/O thread reports that it stopped.
        selector.wakeup();

        try {
          if (stoppedLatch.await(200, TimeUnit.MILLISECONDS)) {
            break;
          }
        } catch (InterruptedException e) {
          // retry prod of selector()
        }
      }
    }
    tracer.fine("close(): all done");
  }

  protected int select() throws IOException {
    return selector.select();
  }

  private void runLoop() {
    // Set before the latch is released, so start sees it.
    started = true;
    tracer.fine("I/O thread starting");

    // These collections are only used by the I/O thread.
    final Set selectedKeys = selector.selectedKeys();
    final ArrayList<SelectionKey> keys = new ArrayList<SelectionKey>();

    startedLatch.countDown();

    try {
      while (!stopping) {
        // Queued tasks run before each select, so pending registrations and interest changes take
        // effect before blocking.
        FutureTask task = (FutureTask) pendingTasks.poll();
        while (task != null) {
          // Any exception is stored in the task's Future.
          task.run();
          task = (FutureTask) pendingTasks.poll();
        } // while

        try {
          select();

          if (selectedKeys.isEmpty()) {
            // Woken up by wakeup, stop or register.
            // A new task may have been added.
            continue;
          }

          // keys is reused every pass and emptied by iter.remove. Clearing selectedKeys stops
          // select from reporting the same keys twice.
          keys.addAll(selectedKeys);
          selectedKeys.clear();

          final Iterator iter = keys.iterator();
          while (iter.hasNext()) {
            final SelectionKey key = (SelectionKey) iter.next();
            if (key.isValid()) {
              final ChannelHandler handler =
                (ChannelHandler) key.attachment();
              try {
                // Validity is rechecked before each callback because an earlier callback may have
                // closed the channel.
                if (key.isValid() && key.isAcceptable()) {
                  if (tracer.isFineEnabled()) {
                    tracer.fine(handler + ": onAcceptable()");
                  }
                  handler.onAcceptable();
                }
                if (key.isValid() && key.isConnectable()) {
                  if (tracer.isFineEnabled()) {
                    tracer.fine(handler + ": onConnectable()");
                  }
                  handler.onConnectable();
                }
                if (key.isValid() && key.isReadable()) {
                  if (tracer.isFineEnabled()) {
                    tracer.fine(handler + ": onReadable()");
                  }
                  handler.onReadable();
                }
                if (key.isValid() && key.isWritable()) {
                  if (tracer.isFineEnabled()) {
                    tracer.fine(handler + ": onWritable()");
                  }
                  handler.onWritable();
                }
              } catch (final CancelledKeyException ex) {
                // Do nothing, we got shutdown against our will.
                tracer.fine("key cancelled (stack shutdown?)", ex);
              } catch (final Throwable ex) {
                tracer.warning("unexpected exception", ex);
              }
            }
            iter.remove();
          } // while

        } catch (final ClosedSelectorException ex) {
          tracer.fine("selector closed (stack shutdown?)", ex);
        } catch (final IOException ex) {
          tracer.fine("error during select()", ex);
        } catch (final Throwable ex) {
          tracer.warning("unexpected exception", ex);
        }
      } // while
    } finally {
      tracer.fine("I/O thread closing all channels");

      // Every registered key needs a ChannelHandler attachment. destroy runs once for each key
      // still on the selector.
      final ArrayList<SelectionKey> keys2 = new ArrayList<SelectionKey>();
      keys2.addAll(selector.keys());

      for (final SelectionKey key : keys2) {
        final ChannelHandler handler =
          (ChannelHandler) key.attachment();
        try {
          handler.destroy();
        } catch (final Throwable ex) {
          tracer.warning("unexpected exception destroying handler", ex);
        }
      }
      try {
        selector.close();
      } catch (final IOException ignored) {
        // Do nothing.
      }
      // The flags change only after the selector is closed, so isStopped becomes true only then.
      synchronized (this) {
        stopping = true;
        started = false;
      }

      // Run the tasks queued since the last pass so that their Futures
      // complete.
      FutureTask task = (FutureTask) pendingTasks.poll();
      while (task != null) {
        task.run();
        task = (FutureTask) pendingTasks.poll();
      } // while

      tracer.fine("I/O thread stopped");
      // Releases stop() callers waiting on the latch.
      stoppedLatch.countDown();
    }
  }

  /**
   * Returns true if the IO thread has done it shutdown work.
   *
   * @return true if the IO thread has done it shutdown work.
   */
  boolean isStopped() {
    return stopping && !started;
  }

  /**
   * Get the selector used by the receiver.
   *
   * @return the selector
   */
  protected Selector getSelector() {
    return selector;
  }

  /**
   * Submit a task to be run.  If called from the SelectorThread then it
   * executes the task immediately, otherwise it enqueues the task an
   * returns a future.
   *
   * @param callable the task to run
   * @return a Future for the task
   */
  public <T> FutureTask<T> submit(final Callable<T> callable) {
    // On the I/O thread the task has already run when this returns. Any exception it threw is kept
    // in the returned Future.
    return runOrEnqueue(callable, isIoThread());
  }

  /**
   * Submit a task to be run.  If <code>runNow</code> is true then it
   * executes the task immediately, otherwise it enqueues the task an
   * returns a future.
   *
   * @param callable the task to run
   * @param runNow whether to run the task immediately
   * @return a Future for the task
   */
  <T> FutureTask<T> runOrEnqueue(final Callable<T> callable,
      final boolean runNow) {

    final FutureTask<T> task = new FutureTask<T>(callable);
    if (runNow) {
      task.run();
    } else {
      // The task is added before wakeup, so the woken loop finds it when it drains the queue.
      pendingTasks.add(task);
      // Assume that pendingTasks.add() happen-before wakeup.
      selector.wakeup();
      // The loop drains the queue for the last time after it marks itself stopped, so tasks that
      // may have missed that drain are cancelled here.
      if (isStopped()) {
        FutureTask pending = pendingTasks.poll();
        while (pending != null) {
          pending.cancel(false);
          pending = pendingTasks.poll();
        }
      }
    }
    return task;
  }

  private final ConcurrentLinkedQueue<FutureTask> pendingTasks =
    new ConcurrentLinkedQueue<FutureTask>();

  /**
   * These flags are volatile because they are read by other threads without the lock, for example
   * started in register.
   */
  private volatile boolean stopping = false;
  private volatile boolean started = false;
  private final Selector selector;
  private final BufferPool taskSink = new PooledBufferPool();
  private final CountDownLatch startedLatch = new CountDownLatch(1);
  private final CountDownLatch stoppedLatch = new CountDownLatch(1);
  private Thread ioThread;
  private final AtomicBoolean starting = new AtomicBoolean(false);
  private final Tracer tracer;
}
