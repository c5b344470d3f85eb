package com.garsavio.ob.ocsipra;

import com.garsavio.soapra.PrefixedTracer;

import javax.slee.facilities.Tracer;

public class TracerFactory implements TracerAccessor
{
    private final String prefix;
    
    public TracerFactory()
    {
        this(null);
    }
    
    public TracerFactory(String prefix)
    {
        this.prefix = prefix;
    }
    
    @Override
    public Tracer getTracer(String name)
    {
        if (prefix != null)
        {
            // An empty name gives the prefix alone. Otherwise the two are joined with a dot, so
            // "sip" and "tx" give "sip.tx".
            name = name.isEmpty() ?  prefix : (prefix + "." + name);
        }
        return log4jAvailable ? new Log4jTracer(name) : new SimpleTracer(name);
    }

    /**
     * A tracer that prefixes every message of the parent with "[prefix]", e.g. a connection's
     * endpoint.
     */
    public static Tracer createTracer(Tracer parent, Object prefix)
    {
        return new PrefixedTracer(parent, prefix);
    }

    /**
     * Two prefixes, "[first]  [second]  message", e.g. the local and the remote endpoint.
     */
    public static Tracer createTracer(Tracer parent, Object first, Object second)
    {
        return createTracer(createTracer(parent, first), second);
    }

    /**
     * Makes a tracer from {@link #createTracer} show the given object, e.g. a socket once it is
     * connected, in place of its prefix. Other tracers are left as they are.
     */
    public static void attach(Tracer tracer, Object prefix)
    {
        if (tracer instanceof PrefixedTracer)
        {
            ((PrefixedTracer) tracer).setPrefixObject(prefix);
        }
    }

    /**
     * Log4j is detected by loading the class by name, so this code does not depend on log4j being
     * present.
     */
    private static boolean isLog4jPresent()
    {
        try
        {
            TracerFactory.class.getClassLoader().loadClass("org.apache.log4j.Logger");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * This is evaluated once, at class initialisation, so every tracer created uses the same
     * implementation.
     */
    private static final boolean log4jAvailable = isLog4jPresent();
}
