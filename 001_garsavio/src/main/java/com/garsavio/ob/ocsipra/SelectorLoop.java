/*
 * Runs one I/O thread around a java.nio Selector, passing accept, connect, read and write
 * readiness to the ChannelHandler attached to each key. Other threads reach the selector by
 * queuing FutureTasks in pendingTasks and waking the selector; the loop drains the queue before
 * each select, while calls made on the I/O thread run at once. start launches the thread and
 * blocks until the loop has marked itself started, and shutdown sets stopping and waits until the
 * loop has closed its handlers and the selector. The started and stopping flags, changed under the
 * object lock, decide whether registration and closeChannel's selectNow are queued or run on the
 * caller's thread.
 */
package com.garsavio.ob.ocsipra;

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
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.slee.facilities.Tracer;

import com.garsavio.soapra.BufferPool;
import com.garsavio.soapra.PooledBufferPool;

public class SelectorLoop {

   /**
    * Set once by start; isIoThread compares against it to choose between running work inline and
    * queuing it.
    */
   private Thread ioThread;

   /**
    * The selector opens here, before any thread exists, so channels can be registered before
    * start; such registrations run on the caller's thread.
    */
   public SelectorLoop(Tracer tracer) throws IOException {
      this.tracer = tracer;
      selector = Selector.open();
   }

   public boolean isIoThread() {
      return (Thread.currentThread() == ioThread);
   }

   public BufferPool getTaskQueue() {
      return taskQueue;
   }

   /**
    * Blocking form of registerAsync with a no-op listener: it waits for the key and unwraps the
    * task's failure, rethrowing ClosedChannelException, runtime exceptions and errors as they are
    * and wrapping any other checked cause.
    */
   public SelectionKey register(SelectableChannel ch, int ops, ChannelHandler handler) throws ClosedChannelException {
      try {
         return registerAsync(ch, ops, handler, ChannelRegistrationListener.NO_OP).get();
      } catch (InterruptedException ie) {
         // very unexpected since this method blocks until the job is done or exception
         Thread.currentThread().interrupt();
         throw new RuntimeException(ie);
      } catch (ExecutionException ee) {
         // The registration task's exception arrives wrapped in ExecutionException; its cause is
         // what channel.register itself threw.
         Throwable cause = ee.getCause();
         if (cause instanceof ClosedChannelException) {
            throw (ClosedChannelException) cause;
         }
         if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
         }
         if (cause instanceof Error) {
            throw (Error) cause;
         }
         throw new RuntimeException("unexpected exception", cause);
      }
   }

   /**
    * Registers a channel with the handler as key attachment and returns a Future for the key.
    * Before start or after stop the registration runs now on the calling thread; while the loop
    * runs it is queued, or run at once when called on the I/O thread. The listener must not be
    * null and hears of success or failure from RegistrationTask.done on whichever thread ran the
    * task.
    */
   public Future<SelectionKey> registerAsync(final SelectableChannel channel,
                                               final int ops,
                                               final ChannelHandler handler,
                                               ChannelRegistrationListener listener)
   {
      if(tracer.isFineEnabled())
         tracer.fine("register("+channel+","+ops+","+handler+", listener="+listener+")");

      // this task will notify the registration listener when execution completes
      RegistrationTask task = new RegistrationTask(new Callable<SelectionKey>()
      {
         public SelectionKey call() throws Exception
         {
            // Used only in the trace text; the registration step is the same on either thread.
            boolean inIoThread = isIoThread();
            boolean fineEnabled = tracer.isFineEnabled();
            try
            {
               if(fineEnabled)tracer.fine("register(): doing registration"+(inIoThread?" in I/O thread":"")+
                      ": "+channel+","+ops+","+handler);
               // The handler becomes the key's attachment, which runLoop and its shutdown path
               // cast back to ChannelHandler.
               SelectionKey key = channel.register(selector, ops, handler);
               if(fineEnabled)tracer.fine("register():"+(inIoThread ? " I/O thread":"")+" registered key "+key);
               return key;
            }
            catch(Exception e)
            {
               if(fineEnabled)tracer.fine("register():"+(inIoThread ? " I/O thread":"")+" caught exception", e);
               // Rethrown so the FutureTask records it; done() then hands it to the listener and
               // register unwraps it.
               throw e;
            }
         }
      }, listener);

      // Registration is done inline here whenever the I/O thread is not running; otherwise it is
      // queued while the lock is held.
      synchronized(this)
      {
         // runLoop sets started, and clears it before its final drain, under this same lock, so a
         // task either sees started and is queued in time for the loop to run it, or sees it false
         // and runs here; it can't be queued after the last drain.
         if(!started)
         {
            tracer.fine("register(): I/O thread not started, current thread will do registration");
            task.run();
         }
         else
            submitTask(task);
      }
      return task;
   }

   /**
    * Changes a key's interest set to (current & mask) | ops. On the I/O thread it applies at once
    * and may throw CancelledKeyException; from another thread it is queued and the caller does not
    * wait, so a failure stays in the future that is not returned.
    */
   void changeInterestOps(final SelectionKey key, final int ops, final int mask)
      throws CancelledKeyException
   {
      if(isIoThread())
         applyInterestOps(key, ops, mask);
      else
         submit(new Callable<SelectionKey>()
         {
            public SelectionKey call() throws Exception
            {
               return applyInterestOps(key, ops, mask);
            }
         });
   }
   
   /**
    * Must run on the I/O thread. Example: current OP_READ|OP_WRITE (1|4 = 5) with mask ~OP_WRITE
    * and ops 0 gives 5 & ~4 | 0 = 1, read only; with mask -1 and ops OP_WRITE, 1 becomes 5. The
    * interest set is written only when it changes.
    */
   private SelectionKey applyInterestOps(SelectionKey key, int interestOps, int mask)
   {
      assert isIoThread();                

      int currentOps = key.interestOps();
      int newOps = (currentOps & mask) | interestOps;
      if(currentOps != newOps)
      {
         if(tracer.isFineEnabled())
            tracer.fine("I/O thread doing interestOps: "+key+","+newOps);   
         return key.interestOps(newOps);
      }
      return key;
   }

   /**
    * Skipped on the I/O thread: it is not blocked in select there, and a wakeup would only make
    * its next select return at once.
    */
   void wakeup() {
      if (!isIoThread()) {
         tracer.fine("wakeup()");
         selector.wakeup();
      }
   }

   /**
    * Shuts down both directions of a socket, ignoring errors, closes the channel, then runs
    * selectNow so the selector deregisters the key that closing cancelled. selectNow runs here on
    * the I/O thread or when the loop is not running; otherwise it is queued and this call waits
    * for it. Only the close itself can throw to the caller.
    */
   public void closeChannel(SelectableChannel channel) throws IOException {
      if (channel instanceof SocketChannel) {
         SocketChannel socketChannel = (SocketChannel) channel;
         try { socketChannel.socket().shutdownInput(); } catch (IOException ignore) { }
         try { socketChannel.socket().shutdownOutput(); } catch (IOException ignore) { }
      }
      channel.close();
      try {
         if (isIoThread()) {
            selector.selectNow();
         }
         else {
            Future f;
            // Same lock as runLoop's flag changes, so the started check and the queuing can't
            // straddle the loop's exit.
            synchronized (this) {
               // No loop runs queued tasks before start or after stop, so select here instead.
               if (!started) {
                  selector.selectNow();
                  return;
               }
               f = submit(new Callable<Integer>() {
                  public Integer call() throws Exception {
                     assert isIoThread();
                     selector.selectNow();
                     return null;
                  }
               });
            }
            // Interrupts are ignored and the wait repeated, so this returns only once the queued
            // selectNow has run or failed.
            while (true) {
               try {
                  f.get();
                  break;
               }
               catch (InterruptedException e) {
                  continue;  // keep trying
               }
               catch (ExecutionException e) {
                  // Rethrows the task's own failure so the outer catch logs it.
                  throw e.getCause();
               }
            }
         }
      }
      catch (Throwable t) {
         // errors while prodding the selector are only logged
         tracer.fine("error prodding selector", t);
      }
   }

   /**
    * Convenience over start that names the I/O thread and puts it in the given group.
    */
   public Thread startThread(final ThreadGroup group, final String name)
   {
      return start(new ThreadFactory()
      {
         public Thread newThread(Runnable r)
         {
            return new Thread(group, r, name);
         }
      });
   }

   /**
    * Launches the I/O thread once per instance. The CAS on starting rejects a concurrent start,
    * and the started and stopping checks reject a second start or a restart after shutdown. It
    * then waits, ignoring interrupts, for runLoop to count down startedLatch, which happens after
    * started is set, so on return queued work will be picked up by the loop.
    */
   public Thread start(ThreadFactory factory) {
      if (!starting.compareAndSet(false, true)) {
         throw new IllegalStateException("already starting");
      }
      if (started) {
         throw new IllegalStateException("already started");
      }
      if (stopping) {
         throw new IllegalStateException("tried to restart the I/O thread");
      }

      ioThread = factory.newThread(new Runnable() {
         public void run() {
            runLoop();
         }
      });
      ioThread.start();

      while (true) {
         try {
            startedLatch.await();
            break;
         } catch (InterruptedException ignore) { }
      }
      assert started;

      starting.set(false);

      return ioThread;
   }

   /**
    * Throws unless the loop is started, and returns at once if shutdown is already under way. From
    * another thread it wakes the selector every 200 ms until stoppedLatch opens, so on return the
    * handlers and selector have been closed. Called on the I/O thread it returns at once, and the
    * loop exits when it next checks stopping.
    */
   public void shutdown() {

      synchronized (this) {
         tracer.fine("close()");
         if (!started) {
            throw new IllegalStateException("not started");
         }
         if (stopping) {
            tracer.fine("close(): already stopping");
            return;
         }
         else {
            stopping = true;
         }
      }

      if (!isIoThread()) {
         // wake the I/O thread until it has stopped itself
         while (true) {
            selector.wakeup();
            try {
               if (stoppedLatch.await(200, TimeUnit.MILLISECONDS)) {
                  break;
               }
            } catch (InterruptedException ignore) { }
         }
      }

      tracer.fine("close(): all done");
   }
   
   /**
    * Blocks with no timeout; the loop relies on selector.wakeup from submit, submitTask and
    * shutdown to return early. Subclasses can override how the loop blocks.
    */
   protected int select() throws IOException
   {
      return selector.select();
   }

   /**
    * Body of the I/O thread. Each pass drains pendingTasks, selects and dispatches the selected
    * keys; the finally block closes the handlers and the selector, flips the flags and drains the
    * tasks left over.
    */
   private void runLoop() {
      synchronized (this) {
         // Set under the lock registerAsync and closeChannel hold, and before startedLatch opens,
         // so start() returns only once work will be queued to this loop.
         started = true;
      }
      tracer.fine("I/O thread starting");
      // The selector's live selected-key set, fetched once and reused on every pass.
      Set<SelectionKey> keys = selector.selectedKeys();
      List<SelectionKey> keysCopy = new ArrayList<SelectionKey>();
      FutureTask task;
      startedLatch.countDown();
      try {
         while (!stopping) {

            // run pending tasks
            task = pendingTasks.poll();
            while (task != null) {
               task.run();
               task = pendingTasks.poll();
            }

            // do select
            try {
               select();
               // No ready keys, as after a wakeup for queued tasks or shutdown; go back to check
               // stopping and drain the queue.
               if (keys.isEmpty()) {
                  continue;
               }
               // Dispatch works from a copy and the live set is cleared first: a handler that
               // calls closeChannel on this thread runs selectNow, which changes the live set
               // while it would be iterated.
               keysCopy.addAll(keys);
               keys.clear();

               // read/write pending data
               Iterator<SelectionKey> _keys = keysCopy.iterator();
               while (_keys.hasNext()) {
                  ChannelHandler handler;
                  SelectionKey key = _keys.next();
                  // A key seen earlier in this pass may have been cancelled by another handler;
                  // each readiness check repeats isValid because a handler can close its own
                  // channel mid-dispatch, and the ready tests throw CancelledKeyException on a
                  // cancelled key.
                  if (key.isValid()) {
                     handler = (ChannelHandler) key.attachment();
                     try {
                        if (key.isValid() && key.isAcceptable()) {
                           if(tracer.isFineEnabled())tracer.fine(handler+": onAcceptable()");
                           handler.onAcceptable();
                        }
                        if (key.isValid() && key.isConnectable()) {
                           if(tracer.isFineEnabled())tracer.fine(handler+": onConnectable()");
                           handler.onConnectable();
                        }
                        if (key.isValid() && key.isReadable()) {
                           if(tracer.isFineEnabled())tracer.fine(handler+": onReadable()");
                           handler.onReadable();
                        }
                        if (key.isValid() && key.isWritable()) {
                           if(tracer.isFineEnabled())tracer.fine(handler+": onWritable()");
                           handler.onWritable();
                        }
                     }
                     catch (CancelledKeyException e) {
                        tracer.fine("key cancelled (stack shutdown?)", e);
                     }
                     catch (Throwable t) {
                        // Any other handler failure is logged and the next key is handled, so one
                        // handler can't stop the I/O thread.
                        tracer.warning("unexpected exception", t);
                     }
                  }
                  // Removed whether or not it was dispatched, leaving keysCopy empty for the next
                  // pass.
                  _keys.remove();
               }
            }
            catch (ClosedSelectorException e) {
               // This and the two catches below only log; the loop keeps going until stopping is
               // set.
               tracer.fine("selector closed (stack shutdown?)", e);
            }
            catch (IOException e) {
               tracer.fine("error during select()", e);
            }
            catch (Throwable t) {
               tracer.warning("unexpected exception", t);
            }
         }
      }
      finally {

         // close all channels
         tracer.fine("I/O thread closing all channels");
         // Copied so that a selectNow run while a handler closes, as closeChannel does on this
         // thread, can't change the set being walked.
         List<SelectionKey> allKeys = new ArrayList<SelectionKey>();
         allKeys.addAll(selector.keys());
         Iterator<SelectionKey> i = allKeys.iterator();
         while (i.hasNext()) {
            ChannelHandler h = (ChannelHandler) i.next().attachment();
            try {
               // Keys registered with a null handler are skipped.
               if (h != null) {
                  h.close();
               }
            }
            catch (Throwable t) {
               tracer.warning("unexpected exception closing handler", t);
            }
         }
         try {
            // Closing the selector cancels and deregisters every remaining key.
            selector.close();
         }
         catch (IOException ignore) { }

         // Set under the same lock registerAsync checks, so after this isStopped() is true and
         // registrations run inline instead of being queued.
         synchronized (this) {
            stopping = true;
            started = false;
         }

         // Runs tasks queued before the flags flipped, so their futures complete; registrations
         // from here on run inline.
         task = pendingTasks.poll();
         while (task != null) {
            task.run();
            task = pendingTasks.poll();
         }

         tracer.fine("I/O thread stopped");
         // Releases shutdown(), which waits on this latch.
         stoppedLatch.countDown();
      }
   }

   /**
    * True only after the loop has exited; shutdown sets stopping earlier, while started is still
    * true.
    */
   boolean isStopped()
   {
      return stopping && !started;
   }

   protected Selector getSelector()
   {
      return selector;
   }

   /**
    * Runs the callable now on the I/O thread, so the returned future is already done; otherwise
    * queues it for the loop and returns at once.
    */
   public <T> FutureTask<T> submit(Callable<T> callable) {
      return submit(callable, isIoThread());
   }

   <T> FutureTask<T> submit(Callable<T> callable, boolean ioThread) {
      FutureTask<T> task = new FutureTask<T>(callable);
      // The flag lets a caller that already knows which thread it is on skip isIoThread.
      if (ioThread) {
         task.run();
      }
      else {
         pendingTasks.add(task);
         // Woken after adding so a blocked select returns and the loop drains the queue; if the
         // loop is not in select, its next select returns immediately.
         selector.wakeup();
      }
      return task;
   }

   <T> FutureTask<T> submitTask(FutureTask<T> task) {
      // Same as submit for a ready-made FutureTask, which lets RegistrationTask keep its done()
      // hook.
      return submitTask(task, isIoThread());
   }

   <T> FutureTask<T> submitTask(FutureTask<T> task, boolean ioThread) {
      if (ioThread) {
         task.run();
      }
      else {
         pendingTasks.add(task);
         selector.wakeup();
      }
      return task;
   }

   /**
    * FutureTask that reports its outcome to a ChannelRegistrationListener from done(), on the
    * thread that ran it; listener exceptions are logged rather than passed on.
    */
   private class RegistrationTask extends FutureTask<SelectionKey>
   {
      private final ChannelRegistrationListener listener;

      RegistrationTask(Callable<SelectionKey> callable, ChannelRegistrationListener listener)
      {
         super(callable);
         if(listener == null)throw new NullPointerException("listener");
         this.listener = listener;
      }

      @Override
      protected void done()
      {
         // A cancelled registration tells the listener nothing.
         if(isCancelled())
            return;
         try
         {
            // done() runs after completion, so get() returns without blocking and
            // InterruptedException is not expected.
            notifyRegistered(get());
         }
         catch(InterruptedException e)
         {
            throw new AssertionError();
         }
         catch(ExecutionException e)
         {
            notifyFailed(e.getCause());
         }
      }

      private void notifyRegistered(SelectionKey key)
      {
         try
         {
            listener.onRegistered(key);
         }
         catch(Throwable t)
         {
            tracer.warning("unexpected exception in ChannelRegistrationListener", t);
         }
      }

      private void notifyFailed(Throwable t)
      {
         try
         {
            listener.onFailed(t);
         }
         catch(Throwable t2)
         {
            tracer.warning("unexpected exception in ChannelRegistrationListener", t2);
         }
      }
   }

   /**
    * Filled from any thread by submit and submitTask, emptied by the I/O thread before each select
    * and once more after the loop exits.
    */
   private final ConcurrentLinkedQueue<FutureTask> pendingTasks =
      new ConcurrentLinkedQueue<FutureTask>();
   /**
    * Set by shutdown and by the loop on exit; checked at the top of every loop pass.
    */
   private volatile boolean stopping = false;
   /**
    * True from the start of runLoop until its final cleanup; with stopping it marks new (both
    * false), running, stopping and stopped (stopping only).
    */
   private volatile boolean started = false;
   private final Selector selector;
   private final BufferPool taskQueue = new PooledBufferPool();
   /**
    * Opened once by runLoop; start waits on it.
    */
   private final CountDownLatch startedLatch = new CountDownLatch(1);
   /**
    * Opened once at the end of runLoop; shutdown waits on it.
    */
   private final CountDownLatch stoppedLatch = new CountDownLatch(1);
   /**
    * Guards against two threads running start at once.
    */
   private final AtomicBoolean starting = new AtomicBoolean(false);
   private final Tracer tracer;
}
