package com.garsavio.ob.ocsipra;

import javax.slee.facilities.TraceLevel;

/**
 * The tracer {@link TracerFactory} falls back to when log4j is absent: messages at INFO and above
 * go to System.err as "LEVEL name: message", with the cause's stack trace.
 */
public class SimpleTracer extends TracerBase
{
   public SimpleTracer(String name)
   {
      this.name = name;
   }


   public String getTracerName()
   {
      return name;
   }


   public boolean isTraceable(TraceLevel level)
   {
      return !TraceLevel.INFO.isHigherLevel(level);
   }


   public void trace(TraceLevel level, String message, Throwable cause)
   {
      if (!isTraceable(level))
      {
         return;
      }
      System.err.println(level + " " + name + ": " + message);
      if (cause != null)
      {
         cause.printStackTrace();
      }
   }


   private final String name;
}
