/*
 * Callback that receives counts of bytes received and transmitted.
 */
package com.garsavio.ob.ocsipra;

public interface ByteCounter
{
  void incrementBytesRx(long b);

  void incrementBytesTx(long b);
}
