/*
 * Creates stack threads named "<stack name>/<thread name>/<n>", such as "sip/timer/0", with n
 * counting up from 0 per factory. It makes the stack their uncaught-exception handler.
 */
package com.garsavio.ob.ocsipra;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class StackThreadFactory implements ThreadFactory
{
   StackThreadFactory(SipStackImpl stack, String threadName)
   {
      this.stack = stack;
      this.threadName = threadName;
   }


   public Thread newThread(Runnable r)
   {
      return new NamedThread(r);
   }


   class NamedThread extends Thread
   {
      protected NamedThread(Runnable r)
      {
         // The stack name is read afresh for each new thread.
         super(r,stack.getStackName() + "/" + threadName + "/" + threadCount.getAndIncrement());

         setUncaughtExceptionHandler(stack);
      }
   }

   class SubNamedThread extends NamedThread
   {
      protected SubNamedThread(Runnable r)
      {
         super(r);
      }
   }


   private final AtomicInteger threadCount = new AtomicInteger(0);

   private final SipStackImpl stack;
   private final String threadName;
}
