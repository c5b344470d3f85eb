/*
 * Supplies a named Tracer; Acceptor and HttpStack obtain their tracers through it.
 */
package com.garsavio.soapra;

import javax.slee.facilities.Tracer;

public interface TracerFactory {
    public Tracer createTracer(String name);
}
