package com.garsavio.slee.resources.config;

import javax.slee.resource.InvalidConfigurationException;

/**
 * Exception thrown when verification of the ResourceAdaptor configuration fails.
 */
public class UndefinedConfigPropertyException extends InvalidConfigurationException
{
  /**
   * The message is always empty; the type alone identifies the failure.
   */
  public UndefinedConfigPropertyException()
  {
    super("");
  }
}
