package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.address.SipURI;
import javax.slee.facilities.Tracer;

/**
 * Tells whether a host, URI or endpoint is this provider: one of its listening points (for a
 * wildcard listening point, any address of this machine) or one of its virtual addresses. Host
 * names are looked up once and kept in a cache, which refreshCache looks up again and clear
 * empties.
 */
class AddressResolver
{
    AddressResolver(Tracer tracer, List<HostPort> virtualAddresses)
    {
        this.tracer = tracer;
        this.virtualAddresses = virtualAddresses;
    }

    void addEndpoint(Endpoint endpoint)
    {
        endpoints.add(endpoint);
    }

    void removeEndpoint(Endpoint endpoint)
    {
        endpoints.remove(endpoint);
    }

    /**
     * Looks up every cached host name again, and the machine's addresses.
     */
    void refreshCache()
    {
        for (String host : cache.keySet())
            cache.put(host, lookup(host));
        interfaceAddresses = null;
    }

    void clear()
    {
        cache.clear();
        interfaceAddresses = null;
    }

    /**
     * A URI without a port means the default port of its scheme.
     */
    boolean isLocal(SipURI uri)
    {
        int port = uri.getPort() > 0 ? uri.getPort() : uri.isSecure() ? 5061 : 5060;
        return isLocal(uri.getHost(), port);
    }

    /**
     * True if the host is one of this provider's, whatever the port.
     */
    boolean isLocal(String host)
    {
        return isLocal(host, -1);
    }

    boolean isLocal(Endpoint endpoint)
    {
        return isLocal(endpoint.getSocketAddress().getAddress(), endpoint.getPort());
    }

    /**
     * The address of the first listening point bound to one; with only wildcard listening points,
     * an address of this machine that is not loopback (IPv4 first), else the loopback address.
     */
    InetAddress getDefaultAddress()
    {
        for (Endpoint endpoint : endpoints)
        {
            if (!endpoint.isAnyLocalAddress())
                return endpoint.getSocketAddress().getAddress();
        }
        InetAddress fallback = null;
        for (InetAddress address : getInterfaceAddresses())
        {
            if (address.isLoopbackAddress() || address.isLinkLocalAddress()) continue;
            if (address instanceof Inet4Address) return address;
            if (fallback == null) fallback = address;
        }
        return fallback != null ? fallback : InetAddress.getLoopbackAddress();
    }

    private boolean isLocal(String host, int port)
    {
        for (HostPort virtual : virtualAddresses)
        {
            if (virtual.getHost().equalsIgnoreCase(host) && (port == -1 || virtual.getPort() == -1 || virtual.getPort() == port))
                return true;
        }
        InetAddress[] addresses = cache.get(host);
        if (addresses == null)
        {
            addresses = lookup(host);
            cache.put(host, addresses);
        }
        for (InetAddress address : addresses)
        {
            if (isLocal(address, port)) return true;
        }
        return false;
    }

    private boolean isLocal(InetAddress address, int port)
    {
        for (Endpoint endpoint : endpoints)
        {
            if (port != -1 && endpoint.getPort() != port) continue;
            if (endpoint.isAnyLocalAddress() ? getInterfaceAddresses().contains(address) : endpoint.getSocketAddress().getAddress().equals(address))
                return true;
        }
        return false;
    }

    private InetAddress[] lookup(String host)
    {
        try
        {
            return InetAddress.getAllByName(host);
        }
        catch (UnknownHostException ex)
        {
            if (tracer.isFineEnabled()) tracer.fine("cannot resolve " + host);
            return new InetAddress[0];
        }
    }

    private List<InetAddress> getInterfaceAddresses()
    {
        List<InetAddress> addresses = interfaceAddresses;
        if (addresses != null) return addresses;
        addresses = new ArrayList<InetAddress>();
        try
        {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
                addresses.addAll(Collections.list(nif.getInetAddresses()));
        }
        catch (SocketException ex)
        {
            tracer.warning("cannot list the network interfaces", ex);
        }
        interfaceAddresses = addresses;
        return addresses;
    }

    private final Tracer tracer;
    private final List<HostPort> virtualAddresses;
    private final List<Endpoint> endpoints = new CopyOnWriteArrayList<Endpoint>();
    private final Map<String, InetAddress[]> cache = new ConcurrentHashMap<String, InetAddress[]>();
    private volatile List<InetAddress> interfaceAddresses;
}
