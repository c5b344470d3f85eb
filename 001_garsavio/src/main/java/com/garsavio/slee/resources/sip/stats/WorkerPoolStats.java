package com.garsavio.slee.resources.sip.stats;

/**
 * Interface for tracking statistics for a JAIN SIP Thread Pool instance.
 * <p>
 * Calling counter like statistics incrementN methods with a value less than 0 is not permitted and will lead to
 * unspecified behaviour.
 * <p>
 * The accuracy of all addition / subtraction operations for incrementN methods should be as high as possible.
 * 
 */
public interface WorkerPoolStats
{
  /**
   * Set the Thread count used in calculating average thread usage.
   */
  public void incrementThreadsTotal(long n);

  /**
   * Set the Thread available count used in calculating average thread usage.
   */
  public void incrementThreadsAvailable(long n);

  /**
   * To track how much work is backedup (queued) in the pool.
   */
  public void incrementQueueSize(long n);

  /**
   * To track the number of rejects to the the StatsManager
   */
  public void incrementRejects(long n);

  /**
   * Attempts to pipe the flow control signals to the StatsManager.
   * 
   * @param n - How many times this signal has been incremented so far.
   */
  public void incrementFlowControlResumes(long n);

  /**
   * You should pipe the flow control signals to the StatsManager.
   * <p>
   * The number of times the flow control has been signalled.
   */
  public void incrementFlowControlSuspends(long n);

  /**
   * Data for calculating atom distribution relating to processing time.
   * 
   * @param processingTime - Time in milliseconds taken to process.
   */
  public void sampleProcessingTime(long processingTime);

  /**
   * Data for calculating atom distribution relating to queuing time.
   * 
   * @param processingTime - Time in milliseconds taken to queue.
   */
  public void sampleQueueTime(long processingTime);
}
