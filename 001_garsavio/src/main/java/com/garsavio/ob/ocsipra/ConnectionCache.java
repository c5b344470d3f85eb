/*
 * Caches transports per pair of local and remote endpoints, holding each through a soft reference
 * so the garbage collector may reclaim it. Entries whose reference has been cleared are removed
 * when a lookup finds them. Every public method synchronizes on the instance.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ConnectionCache
{
    public synchronized void store(Endpoint localEndpoint, Endpoint remoteEndpoint, SipTransport connection)
    {
        // Storing again for an equal endpoint pair replaces the earlier entry.
        connections.put(new EndpointKey(localEndpoint,remoteEndpoint), new SoftReference<SipTransport>(connection));
    }

    public synchronized SipTransport lookup(Endpoint localEndpoint, Endpoint remoteEndpoint)
    {
        final EndpointKey key = new EndpointKey(localEndpoint,remoteEndpoint);
        final SoftReference<SipTransport> ref = connections.get(key);
        if (ref == null)
            return null;
        final SipTransport connection = ref.get();
        // The transport was reclaimed, so the stale key is dropped and the lookup reports a miss.
        if (connection == null)
        {
            connections.remove(key);
            return null;
        }
        else
        {
            return connection;
        }
    }

    public synchronized void clear()
    {
        connections.clear();
    }

    private static class EndpointKey
    {
        private final Endpoint first;
        private final Endpoint second;

        EndpointKey(Endpoint first, Endpoint second)
        {
            this.first = first;
            this.second = second;
        }

        public int hashCode()
        {
            // Only the first endpoint is hashed, which matches equals, since equal keys share an
            // equal first endpoint; first must be non-null.
            return first.hashCode();
        }

        public boolean equals(Object obj)
        {
            // The second endpoint may be null, and two null second endpoints count as equal.
            return
                (obj == this || obj instanceof EndpointKey &&
                    first.equals(((EndpointKey)obj).first) &&
                    ( second == null ? ((EndpointKey)obj).second == null : second.equals(((EndpointKey)obj).second)));
        }
    }

    private final Map<EndpointKey,SoftReference<SipTransport>> connections = new HashMap<EndpointKey, SoftReference<SipTransport>>();

}
