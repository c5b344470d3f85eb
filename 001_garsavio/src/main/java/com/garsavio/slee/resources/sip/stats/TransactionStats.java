/*
 * Declares counter hooks for SIP client and server transactions, with one matching set of seven
 * methods for each side. NullStatsManager implements every method as a no-op.
 */
package com.garsavio.slee.resources.sip.stats;

/**
 * Interface to all methods required to track JAIN SIP Client and Server Transaction usage.
 * 
 */
public interface TransactionStats
{
  /**
   * Client-side counters cover active, completed by response class, failed, timed-out and
   * retransmitted transactions.
   */
  public void incrementClientTransactionsActive(long n);

  public void incrementClientTransactionsCompleted2xx(long n);

  public void incrementClientTransactionsCompleted3xx(long n);

  public void incrementClientTransactionsCompletedError(long n);

  public void incrementClientTransactionsFailed(long n);

  public void incrementClientTransactionsFailedTimeout(long n);

  public void incrementClientTransactionsRetransmits(long n);

  /**
   * Server-side counters mirror the client set one for one.
   */
  public void incrementServerTransactionsActive(long n);

  public void incrementServerTransactionsCompleted2xx(long n);

  public void incrementServerTransactionsCompleted3xx(long n);

  public void incrementServerTransactionsCompletedError(long n);

  public void incrementServerTransactionsFailed(long n);

  public void incrementServerTransactionsFailedTimeout(long n);

  public void incrementServerTransactionsRetransmits(long n);
}
