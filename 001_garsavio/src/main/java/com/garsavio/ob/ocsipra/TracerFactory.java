package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.soapra.PrefixedTracer;

import javax.net.ssl.SSLSocket;
import javax.slee.facilities.Tracer;

public class TracerFactory implements TracerFactory2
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

    /**
     * A tracer whose messages start with the endpoint, for a transport's listening point.
     */
    public static Tracer createTracer(Tracer parent, Endpoint endpoint)
    {
        return new PrefixedTracer(parent, endpoint);
    }

    /**
     * A tracer whose messages start with "local->remote", for one connection.
     */
    public static Tracer createTracer(Tracer parent, Endpoint localEndpoint, Endpoint remoteEndpoint)
    {
        return new PrefixedTracer(parent, localEndpoint + "->" + remoteEndpoint);
    }

    /**
     * Once a connection has its socket, its tracer's messages start with the socket instead.
     */
    public static void attach(Tracer tracer, SSLSocket socket)
    {
        if (tracer instanceof PrefixedTracer)
        {
            ((PrefixedTracer) tracer).setPrefixObject(socket);
        }
    }
}
