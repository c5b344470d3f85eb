/*
 * Holds an endpoint's resolved socket address and transport name, plus a sent-by value, an owning
 * provider and a listener flag that are set later. The two convenience constructors wrap their
 * arguments in an InetSocketAddress and pass it to the main constructor. That constructor
 * validates the address and caches whether it is IPv6 or the wildcard address. Equality and
 * hashing ignore the case of the transport name, so "udp" and "UDP" endpoints on the same address
 * are equal keys.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Locale;

import javax.sip.ObjectInUseException;

public abstract class AbstractEndpoint implements Endpoint {

    public AbstractEndpoint(final String host, final int port, final String transport) throws UnknownHostException {
        this(new InetSocketAddress(host, port), transport);
    }

    public AbstractEndpoint(final InetAddress addr, final int port, final String transport) throws UnknownHostException {
        this(new InetSocketAddress(addr, port), transport);
    }

    /**
     * Null arguments are rejected with IllegalArgumentException. An unresolved address throws
     * UnknownHostException, and a host name the first constructor could not resolve arrives here
     * unresolved, so every constructed endpoint has a concrete InetAddress.
     */
    public AbstractEndpoint(final InetSocketAddress addr, final String transport) throws UnknownHostException {
        if (addr == null) {
            throw new IllegalArgumentException("address");
        }
        if (transport == null) {
            throw new IllegalArgumentException("transport");
        }
        if (addr.isUnresolved()) {
            throw new UnknownHostException(addr.getHostName());
        }
        this.address = addr;
        this.transport = transport;
        this.anyLocal = addr.getAddress().isAnyLocalAddress();
        this.ipv6 = (addr.getAddress() instanceof Inet6Address);
    }

    final private InetSocketAddress address;
    final private String transport;
    final private boolean ipv6;
    final private boolean anyLocal;

    @Override
    public InetSocketAddress getSocketAddress() {
        return address;
    }

    @Override
    public String getHost() {
        // Returns the numeric address text, never the host name given to the constructor.
        return address.getAddress().getHostAddress();
    }

    @Override
    public int getPort() {
        return address.getPort();
    }

    @Override
    public String getTransport() {
        return transport;
    }

    @Override
    public boolean isIPv6Address() {
        return ipv6;
    }

    @Override
    public boolean isAnyLocalAddress() {
        return anyLocal;
    }

    @Override
    public String getIPAddress() {
        return getHost();
    }

    private String sentByAddress = null;

    public void setSentBy(String sentBy) throws ParseException {
        sentByAddress = sentBy;
    }

    public String getSentBy() {
        return sentByAddress;
    }

    private SipProviderImpl provider = null;

    /**
     * A second non-null provider is refused while one is held, but passing null always clears the
     * slot, so a provider must be detached before another is attached.
     */
    public void setProvider(final SipProviderImpl newProvider) throws ObjectInUseException {
        if (newProvider != null && provider != null) {
            throw new ObjectInUseException(this + ": provider already set");
        } else {
            provider = newProvider;
        }
    }

    public SipProviderImpl getProvider() {
        return provider;
    }

    private boolean listener = false;

    public void setListener(final boolean newListener) {
        listener = newListener;
    }

    public boolean isListener() {
        return listener;
    }

    @Override
    public String toString() {
        return getHost() + ":" + Integer.toString(getPort()) + "/" + transport;
    }

    @Override
    public int hashCode() {
        // Upper- then lower-casing folds the transport, so names that are equal under
        // equalsIgnoreCase hash alike and hashCode stays consistent with equals.
        return address.hashCode() ^ transport.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(final Object oth) {
        if (oth == null) {
            return false;
        }
        if (this == oth) {
            return true;
        }
        // Any AbstractEndpoint subclass can match; only the address and transport are compared,
        // not the provider, sent-by or listener state.
        if (oth instanceof AbstractEndpoint) {
            final AbstractEndpoint that = (AbstractEndpoint) oth;
            return this.address.equals(that.getSocketAddress())
                    && this.transport.equalsIgnoreCase(that.getTransport());
        } else {
            return false;
        }
    }
}
