package com.garsavio.slee.resources.config;

/**
 * "marker" exception carrying another exception that failed to operate properly during configuration.
 */
public class WrappedConfigPropertyException extends RuntimeException
{
  public WrappedConfigPropertyException(final Exception wrappedException)
  {
    // Unchecked, so it passes through methods declaring no checked exceptions.
    super(wrappedException);
  }
}
