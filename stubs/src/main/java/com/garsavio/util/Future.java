/* Stand-in for the SLEE container's API: the container is a host program, not rebuilt here. Called members only. */
package com.garsavio.util;

/** A value handed from one thread to another: getValue blocks until setValue has been called. */
public class Future {
    private Object value;
    private boolean set;

    public synchronized void setValue(Object value) {
        this.value = value;
        set = true;
        notifyAll();
    }

    public synchronized Object getValue() {
        boolean interrupted = false;
        while (!set) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return value;
    }
}
