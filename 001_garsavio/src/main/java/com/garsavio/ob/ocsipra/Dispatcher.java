package com.garsavio.ob.ocsipra;

import java.util.concurrent.Executor;

/**
 * Work dispatching interface: an executor that can also report whether it is idle.
 */
public interface Dispatcher extends Executor {

    /**
     * Execute the given {@code task}.
     *
     * @param task the task to execute.
     */
    @Override
    void execute(Runnable task);

    /**
     * Test whether the dispatcher is idle.
     *
     * @return true if the dispatcher is idle.
     */
    boolean isIdle();
}
