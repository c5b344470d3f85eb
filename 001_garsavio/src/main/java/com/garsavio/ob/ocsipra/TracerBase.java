/*
 * Base for SLEE tracers: a subclass supplies the name, a level check and the three-argument trace,
 * and every convenience method here is routed to those. Each isXxxEnabled method asks isTraceable
 * with its level. Each named-level method calls trace with that level, and the two-argument forms
 * pass a null cause through. No parent tracer name or trace level is kept, so both getters return
 * null.
 */
package com.garsavio.ob.ocsipra;

import javax.slee.facilities.TraceLevel;
import javax.slee.facilities.Tracer;

public abstract class TracerBase implements Tracer
{
   public abstract String getTracerName();


   public String getParentTracerName()
   {
      return null;
   }


   public TraceLevel getTraceLevel()
   {
      return null;
   }


   public abstract boolean isTraceable(TraceLevel level);


   public abstract void trace(TraceLevel level, String message, Throwable cause);


   /**
    * Level checks let callers skip building costly messages, as the transaction code does before
    * its finest traces.
    */
   public boolean isSevereEnabled()
   {
      return isTraceable(TraceLevel.SEVERE);
   }


   public boolean isWarningEnabled()
   {
      return isTraceable(TraceLevel.WARNING);
   }


   public boolean isInfoEnabled()
   {
      return isTraceable(TraceLevel.INFO);
   }


   public boolean isConfigEnabled()
   {
      return isTraceable(TraceLevel.CONFIG);
   }


   public boolean isFineEnabled()
   {
      return isTraceable(TraceLevel.FINE);
   }


   public boolean isFinerEnabled()
   {
      return isTraceable(TraceLevel.FINER);
   }


   public boolean isFinestEnabled()
   {
      return isTraceable(TraceLevel.FINEST);
   }


   /**
    * Goes through the two-argument trace, so a subclass that overrides it, as Log4jTracer does,
    * handles these calls directly.
    */
   public void severe(String message)
   {
      trace(TraceLevel.SEVERE,message);
   }


   public void severe(String message, Throwable cause)
   {
      trace(TraceLevel.SEVERE,message,cause);
   }


   public void warning(String message)
   {
      trace(TraceLevel.WARNING,message);
   }


   public void warning(String message, Throwable cause)
   {
      trace(TraceLevel.WARNING,message,cause);
   }


   public void info(String message)
   {
      trace(TraceLevel.INFO,message);
   }


   public void info(String message, Throwable cause)
   {
      trace(TraceLevel.INFO,message,cause);
   }


   public void config(String message)
   {
      trace(TraceLevel.CONFIG,message);
   }


   public void config(String message, Throwable cause)
   {
      trace(TraceLevel.CONFIG,message,cause);
   }


   public void fine(String message)
   {
      trace(TraceLevel.FINE,message);
   }


   public void fine(String message, Throwable cause)
   {
      trace(TraceLevel.FINE,message,cause);
   }


   public void finer(String message)
   {
      trace(TraceLevel.FINER,message);
   }


   public void finer(String message, Throwable cause)
   {
      trace(TraceLevel.FINER,message,cause);
   }


   public void finest(String message)
   {
      trace(TraceLevel.FINEST,message);
   }


   public void finest(String message, Throwable cause)
   {
      trace(TraceLevel.FINEST,message,cause);
   }


   public void trace(TraceLevel level, String message)
   {
      // A null cause stands for none, so the three-argument trace of a subclass must accept null.
      trace(level,message,null);
   }
}
