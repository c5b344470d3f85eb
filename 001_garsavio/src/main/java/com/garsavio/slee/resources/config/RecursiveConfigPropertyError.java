package com.garsavio.slee.resources.config;

/**
 * Error raised for a recursively defined configuration property.
 */
public class RecursiveConfigPropertyError extends Error
{
  /**
   * Extends Error, so catch (Exception) blocks do not intercept it.
   */
  public RecursiveConfigPropertyError(final String msg)
  {
    super(msg);
  }
}
