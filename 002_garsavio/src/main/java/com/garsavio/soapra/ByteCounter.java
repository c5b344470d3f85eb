package com.garsavio.soapra;

/**
 * Used for bytes tx/rx statistics.
 */
public interface ByteCounter
{
  /**
   * delta is the number of bytes just received, and below, just sent.
   */
  void incrementBytesRx(long delta);
  void incrementBytesTx(long delta);
}
