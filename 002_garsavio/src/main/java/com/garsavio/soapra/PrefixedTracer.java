/*
 * Forwards every trace call to a parent Tracer, after putting a bracketed prefix before the
 * message. The parent also answers the name and level queries.
 */
package com.garsavio.soapra;

import javax.slee.facilities.TraceLevel;
import javax.slee.facilities.Tracer;

/**
 * A wrapper for other Tracers that prepends the string representation of an arbitrary object to every tracer message.
 */
public class PrefixedTracer extends TracerBase {
    public PrefixedTracer(Tracer parent, Object prefixObject) {
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        this.parentTracer = parent;
        setPrefixObject(prefixObject);
    }

    /**
     * Clearing the cache makes the next trace rebuild the prefix from the new object.
     */
    public void setPrefixObject(Object obj) {
        this.prefixObject = obj;
        this.cachedPrefix = null;
    }

    @Override
    public String getTracerName() {
        return parentTracer.getTracerName();
    }

    @Override
    public boolean isTraceable(TraceLevel traceLevel) {
        return parentTracer.isTraceable(traceLevel);
    }

    @Override
    public void trace(TraceLevel traceLevel, String message, Throwable throwable) {
        // The prefix is built from toString on first use, and a null object prints as null. An
        // object 42 gives messages like "[42]  text". Concurrent first calls may each build it.
        if (cachedPrefix == null) {
            cachedPrefix = "[" + (prefixObject != null ? prefixObject.toString() : "null") + "]" + "  ";
        }

        parentTracer.trace(traceLevel, cachedPrefix + message, throwable);
    }

    private final Tracer parentTracer;
    private Object prefixObject;

    private volatile String cachedPrefix;
}
