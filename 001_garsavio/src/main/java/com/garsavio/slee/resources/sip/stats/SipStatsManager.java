package com.garsavio.slee.resources.sip.stats;

/**
 * Each stats type can be obtained by name alone, or by name under a parent instance of the same
 * type.
 */
public interface SipStatsManager
{
  /**
   * @param n - Base name of the attribute.
   */
  public WorkerPoolStats getPoolStats(String n);

  /**
   * @param n - Base name of the attribute.
   */
  public WorkerPoolStats getPoolStats(WorkerPoolStats parent, String n);

  /**
   * @param n - Base name of the attribute.
   */
  public TransportStats getTransportStats(String n);

  /**
   * @param n - Base name of the attribute.
   */
  public TransportStats getTransportStats(TransportStats parent, String n);

  /**
   * @param n - Base name of the attribute.
   */
  public TransactionStats getTransactionStats(String n);

  /**
   * @param n - Base name of the attribute.
   */
  public TransactionStats getTransactionStats(TransactionStats parent, String n);
}
