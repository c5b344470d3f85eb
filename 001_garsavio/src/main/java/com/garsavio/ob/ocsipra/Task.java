package com.garsavio.ob.ocsipra;

/**
 * A task that is told when the executor refuses it after accepting it: run() is then never called.
 */
public interface Task extends Runnable {
    /**
     * Called instead of run() when the task is rejected.
     */
    void rejected();
}
