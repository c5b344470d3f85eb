package com.garsavio.ob.ocsipra;

import javax.slee.facilities.Tracer;

/**
 * Hands out tracers by name, e.g. the RA context's tracers or {@link TracerFactory}'s own.
 */
public interface TracerAccessor
{
    Tracer getTracer(String name);
}
