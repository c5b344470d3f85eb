/*
 * Builds a Tracer on two abstract primitives: isTraceable decides whether a level is on, and
 * trace(level, message, throwable) emits the message. Every per-level check and every
 * severe-to-finest shortcut forwards to one of these with the matching TraceLevel. A subclass
 * therefore supplies those two methods plus getTracerName, and inherits the rest.
 */
package com.garsavio.soapra;

import javax.slee.facilities.TraceLevel;
import javax.slee.facilities.Tracer;

public abstract class TracerBase implements Tracer
{
  public abstract boolean isTraceable(TraceLevel level);
  public abstract void trace(TraceLevel level, String message, Throwable t);

  public abstract String getTracerName();


  /**
   * Returns null, reporting no parent name; a subclass that sits in a tracer hierarchy must
   * override this.
   */
  public String getParentTracerName()
  {
    return null;
  }

  /**
   * Returns null rather than a level, so whether a level is on can be learned only through
   * isTraceable or the enabled checks below.
   */
  public TraceLevel getTraceLevel()
  {
    return null;
  }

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

    /**
     * Each enabled check costs one isTraceable call, and callers such as ServerConnection test
     * isFinestEnabled first so they can skip building the message string.
     */
    public boolean isFinestEnabled()
    {
      return isTraceable(TraceLevel.FINEST);
    }

    public void severe(String message)
    {
      trace(TraceLevel.SEVERE, message);
    }

    public void severe(String message, Throwable t)
    {
      trace(TraceLevel.SEVERE, message, t);
    }

    public void warning(String message)
    {
      trace(TraceLevel.WARNING, message);
    }

    public void warning(String message, Throwable t)
    {
      trace(TraceLevel.WARNING, message, t);
    }

    public void info(String message)
    {
      trace(TraceLevel.INFO, message);
    }

    public void info(String message, Throwable t)
    {
      trace(TraceLevel.INFO, message, t);
    }

    public void config(String message)
    {
      trace(TraceLevel.CONFIG, message);
    }

    public void config(String message, Throwable t)
    {
      trace(TraceLevel.CONFIG, message, t);
    }

    public void fine(String message)
    {
      trace(TraceLevel.FINE, message);
    }

    public void fine(String message, Throwable t)
    {
      trace(TraceLevel.FINE, message, t);
    }

    public void finer(String message)
    {
      trace(TraceLevel.FINER, message);
    }

    public void finer(String message, Throwable t)
    {
      trace(TraceLevel.FINER, message, t);
    }

    public void finest(String message)
    {
      trace(TraceLevel.FINEST, message);
    }

    public void finest(String message, Throwable t)
    {
      trace(TraceLevel.FINEST, message, t);
    }

    /**
     * Passes a null throwable, so the three-argument trace must accept null; every message-only
     * shortcut above ends here.
     */
    public void trace(TraceLevel level, String message)
    {
      trace(level, message, null);
    }

}
