package com.garsavio.ob.ocsipra;

/**
 * Fiber statistics of an executor service, with the count of idle threads.
 */
public interface FiberStatsListener extends FiberStats {

    /**
     * @param value the count of threads waiting for a task
     */
    void reportFibersIdle(long value);
}
