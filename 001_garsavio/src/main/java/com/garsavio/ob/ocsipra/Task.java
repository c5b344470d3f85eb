package com.garsavio.ob.ocsipra;

/**
 * Implementations must supply both run() from Runnable and execute(); this interface does not tie
 * the two together.
 */
public interface Task extends Runnable {
    /**
     * Execute the task.
     */
    void execute();
}
