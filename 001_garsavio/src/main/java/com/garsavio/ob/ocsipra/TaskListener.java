package com.garsavio.ob.ocsipra;

import java.util.concurrent.Future;

/**
 * Runnable that is notified when a task completes and when its own run ends.
 */
public interface TaskListener extends Runnable {

    /**
     * Executed by the thread that completes.
     *
     * @param task the completed task
     */
    void setFuture(Future task);
    
    
    /**
     * Executed at the end of run.
     */
    void finish();
}
