package com.garsavio.slee.resources.sip.stats;

import com.garsavio.ob.ocsipra.ByteCounter;

/**
 * Interface to all methods required to track activity on a single transport (or set of transport). The implementation
 * should keep all counters as accurately as possible for all bytes sent/received.
 * <p>
 * Calling counter like statistics incrementN methods with a value less than 0 is not permitted and will lead to
 * unspecified behaviour.
 * 
 */
public interface TransportStats extends ByteCounter
{
  /**
   * Byte counts come from ByteCounter. This adds message, connection and error counts, each split
   * by direction.
   */
  public void incrementMessagesRx(long n);

  public void incrementMessagesTx(long n);

  public void incrementConnectionsIn(long n);

  public void incrementConnectionsOut(long n);

  public void incrementErrorsRx(long n);

  public void incrementErrorsTx(long n);
}
