package com.garsavio.slee.resources.sip.ra;

/**
 * An exception indicating that an activity could not be started.
 */
public class CouldNotStartActivityException extends Exception
{
  public CouldNotStartActivityException(String msg)
  {
    super(msg);
  }

  /**
   * Keeps the underlying failure as the cause for diagnosis.
   */
  public CouldNotStartActivityException(String msg, Throwable t)
  {
    super(msg, t);
  }
}
