package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.util.Iterator;

public interface ConnectionManager
{
    /**
     * Returns the transport used to reach targetEndpoint from localEndpoint. Callers send through
     * it when no existing connection serves the target.
     */
    public SipTransport getSipTransport(Endpoint localEndpoint, Endpoint targetEndpoint) throws IOException;

    /**
     * Adds the supplied listening point.
     */
    public void addListeningPoint(Endpoint endpoint) throws IOException;

    /**
     * removes the supplied listening point.
     */
    public void deleteListeningPoint(Endpoint endpoint);

    /**
     * Tests whether the endpoint is one this manager listens on.
     */
    boolean isLocalEndpoint(Endpoint remote);

    /**
     * The iterator is raw, so its element type is not checked at compile time.
     */
    public Iterator listeningPointIterator();

    public TransportStats getTransportStats();

}
