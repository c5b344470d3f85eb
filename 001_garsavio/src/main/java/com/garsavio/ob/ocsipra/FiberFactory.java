package com.garsavio.ob.ocsipra;

/**
 * Configuration of a fiber stage: the transform applied to each task, the listener and the stats.
 * buildStage creates the dispatcher that runs the stage's tasks.
 */
public abstract class FiberFactory {
    private final Transform<Runnable> transform;
    private final FiberListener listener;
    private final FiberStats stats;

    protected FiberFactory(Transform<Runnable> transform, FiberListener listener, FiberStats stats) {
        this.transform = transform;
        this.listener = listener;
        this.stats = stats;
    }

    public Transform<Runnable> getTransform() {
        return transform;
    }

    public FiberListener getListener() {
        return listener;
    }

    public FiberStats getStats() {
        return stats;
    }

    public abstract Dispatcher buildStage();
}
