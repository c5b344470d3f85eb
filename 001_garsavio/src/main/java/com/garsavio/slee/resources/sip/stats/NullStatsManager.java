/*
 * Implements SipStatsManager by handing out three shared static stats objects whose methods all
 * have empty bodies, so every update is dropped and nothing is ever counted. Each lookup method
 * only checks its arguments for null, throwing NullPointerException, and otherwise ignores the
 * name and any parent. Every call for a given stats type returns the same instance, whatever name
 * or parent is passed, and that instance is shared by all NullStatsManager objects. No state is
 * kept per name.
 */
package com.garsavio.slee.resources.sip.stats;

/**
 * No-op <code>SipStatsManager</code> returning shared stats instances that ignore all updates.
 * 
 */
public class NullStatsManager implements SipStatsManager
{
  @Override
  public WorkerPoolStats getPoolStats(String name)
  {
    // The name is checked but never used, so "a" and "b" both get back the one NULL_POOL_STATS
    // object.
    if (name == null)
    {
      throw new NullPointerException("name");
    }
    return NULL_POOL_STATS;
  }

  @Override
  public WorkerPoolStats getPoolStats(WorkerPoolStats parent, String name)
  {
    // Parent is checked before name, so when both are null the exception message is "parent".
    if (parent == null)
    {
      throw new NullPointerException("parent");
    }
    if (name == null)
    {
      throw new NullPointerException("name");
    }
    // The parent is not consulted, so a child lookup returns the very object that was passed as
    // its parent.
    return NULL_POOL_STATS;
  }

  @Override
  public TransportStats getTransportStats(String name)
  {
    if (name == null)
    {
      throw new NullPointerException("name");
    }
    return NULL_TRANSPORT_STATS;
  }

  @Override
  public TransportStats getTransportStats(TransportStats parent, String name)
  {
    if (parent == null)
    {
      throw new NullPointerException("parent");
    }
    if (name == null)
    {
      throw new NullPointerException("name");
    }
    return NULL_TRANSPORT_STATS;
  }

  @Override
  public TransactionStats getTransactionStats(String name)
  {
    if (name == null)
    {
      throw new NullPointerException("name");
    }
    return NULL_TRANSACTION_STATS;
  }

  @Override
  public TransactionStats getTransactionStats(TransactionStats parent, String name)
  {
    if (parent == null)
    {
      throw new NullPointerException("parent");
    }
    if (name == null)
    {
      throw new NullPointerException("name");
    }
    return NULL_TRANSACTION_STATS;
  }

  /**
   * A single instance serves every pool lookup; any n, including a negative one, is discarded.
   */
  private static final WorkerPoolStats NULL_POOL_STATS = new WorkerPoolStats()
  {
    @Override
    public void incrementThreadsTotal(long n)
    {
    }

    @Override
    public void incrementThreadsAvailable(long n)
    {
    }

    @Override
    public void incrementQueueSize(long n)
    {
    }

    @Override
    public void incrementRejects(long n)
    {
    }

    @Override
    public void incrementFlowControlResumes(long n)
    {
    }

    @Override
    public void incrementFlowControlSuspends(long n)
    {
    }

    // Samples are discarded as well, so no timing distribution is ever built.
    @Override
    public void sampleProcessingTime(long value)
    {
    }

    @Override
    public void sampleQueueTime(long value)
    {
    }
  };

  /**
   * A single instance serves every transport lookup; the two byte counters come from ByteCounter,
   * which TransportStats extends.
   */
  private static final TransportStats NULL_TRANSPORT_STATS = new TransportStats()
  {
    @Override
    public void incrementBytesRx(long bytes)
    {
    }

    @Override
    public void incrementBytesTx(long bytes)
    {
    }

    @Override
    public void incrementMessagesRx(long n)
    {
    }

    @Override
    public void incrementMessagesTx(long n)
    {
    }

    @Override
    public void incrementErrorsTx(long n)
    {
    }

    @Override
    public void incrementErrorsRx(long n)
    {
    }

    @Override
    public void incrementConnectionsOut(long n)
    {
    }

    @Override
    public void incrementConnectionsIn(long n)
    {
    }
  };

  /**
   * A single instance serves every transaction lookup; the client and server counters alike ignore
   * n.
   */
  private static final TransactionStats NULL_TRANSACTION_STATS = new TransactionStats()
  {
    @Override
    public void incrementClientTransactionsActive(long n)
    {
    }

    @Override
    public void incrementClientTransactionsCompleted2xx(long n)
    {
    }

    @Override
    public void incrementClientTransactionsCompleted3xx(long n)
    {
    }

    @Override
    public void incrementClientTransactionsCompletedError(long n)
    {
    }

    @Override
    public void incrementClientTransactionsFailed(long n)
    {
    }

    @Override
    public void incrementClientTransactionsFailedTimeout(long n)
    {
    }

    @Override
    public void incrementClientTransactionsRetransmits(long n)
    {
    }

    @Override
    public void incrementServerTransactionsActive(long n)
    {
    }

    @Override
    public void incrementServerTransactionsCompleted2xx(long n)
    {
    }

    @Override
    public void incrementServerTransactionsCompleted3xx(long n)
    {
    }

    @Override
    public void incrementServerTransactionsCompletedError(long n)
    {
    }

    @Override
    public void incrementServerTransactionsFailed(long n)
    {
    }

    @Override
    public void incrementServerTransactionsFailedTimeout(long n)
    {
    }

    @Override
    public void incrementServerTransactionsRetransmits(long n)
    {
    }
  };
}
