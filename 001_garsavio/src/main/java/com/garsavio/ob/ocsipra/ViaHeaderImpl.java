/*
 * Keeps the sent protocol, transport, host and port as fields, while ttl, maddr, received, branch
 * and rport live in the inherited parameter store. Those accessors are thin wrappers that convert
 * to and from strings. Encoding writes the fields first and then lets the base class append the
 * parameters. Equality compares the fields ignoring case, except the port, and defers to the base
 * for the parameters.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.header.ViaHeader;

/**
 * The Via header: "SIP/2.0/transport host[:port]" and parameters such as branch, received,
 * rport, maddr and ttl. A port of -1 means none.
 */
public class ViaHeaderImpl extends ParameterizedHeaderBase implements ViaHeader {
    /**
     * Starts as SIP_VERSION; setProtocol replaces it as given.
     */
    private String protocol = SIP_VERSION;
    private String transport;
    private String host;
    private int port;

    /**
     * Takes the port as given; the range check happens only in setPort.
     */
    public ViaHeaderImpl(String host, int port, String transport) {
        super("Via");
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    protected ViaHeaderImpl(ViaHeaderImpl other) {
        super(other);
        this.protocol = other.protocol;
        this.transport = other.transport;
        this.host = other.host;
        this.port = other.port;
    }

    @Override
    public ViaHeaderImpl clone() {
        return new ViaHeaderImpl(this);
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHost(String host) throws ParseException {
        this.host = host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) throws InvalidArgumentException {
        // -1 passes and means no port, so encodeBody then leaves the ":port" part out; 65536 or -2
        // is rejected.
        if (port < -1 || port > 65535) {
            throw new InvalidArgumentException("invalid port: " + port);
        }
        this.port = port;
    }

    @Override
    public String getTransport() {
        return transport;
    }

    @Override
    public void setTransport(String transport) throws ParseException {
        this.transport = transport;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public void setProtocol(String protocol) throws ParseException {
        this.protocol = protocol;
    }

    /**
     * @return the ttl parameter, or -1 when absent.
     */
    @Override
    public int getTTL() {
        String ttl = getParameter(TTL_PARAM);
        // A stored ttl that is not a number makes parseInt throw NumberFormatException.
        return ttl == null ? -1 : Integer.parseInt(ttl);
    }

    @Override
    public void setTTL(int ttl) throws InvalidArgumentException {
        // Accepts 0 to 255, for example 16; 256 or -1 is rejected before anything is stored.
        if (ttl < 0 || ttl > 255) {
            throw new InvalidArgumentException("invalid ttl: " + ttl);
        }
        storeParameter(TTL_PARAM, Integer.toString(ttl));
    }

    @Override
    public String getMAddr() {
        return getParameter(MADDR_PARAM);
    }

    @Override
    public void setMAddr(String maddr) throws ParseException {
        storeParameter(MADDR_PARAM, maddr);
    }

    @Override
    public String getReceived() {
        return getParameter(RECEIVED_PARAM);
    }

    @Override
    public void setReceived(String received) throws ParseException {
        storeParameter(RECEIVED_PARAM, received);
    }

    @Override
    public String getBranch() {
        return getParameter(BRANCH_PARAM);
    }

    @Override
    public void setBranch(String branch) throws ParseException {
        storeParameter(BRANCH_PARAM, branch);
    }

    /**
     * Adds an rport parameter without a value, for the server to fill in (RFC 3581).
     */
    @Override
    public void setRPort() throws InvalidArgumentException {
        // Stores the parameter with a null value, which getRPort reports as -1 until a value is
        // set.
        storeParameter(RPORT_PARAM, null);
    }

    /**
     * @return the rport value, or -1 when absent or without a value.
     */
    @Override
    public int getRPort() {
        String rport = getParameter(RPORT_PARAM);
        // Both a missing parameter and one present with an empty value give -1.
        return rport == null || rport.length() == 0 ? -1 : Integer.parseInt(rport);
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // For example, protocol "SIP/2.0", transport "UDP", host "h" and port 5060 encode as
        // "SIP/2.0/UDP h:5060".
        buffer.append(protocol).append('/').append(transport).append(' ').append(host);
        if (port != -1) {
            buffer.append(':').append(Integer.toString(port));
        }
        // The parameters are appended after the sent-by part by the base class.
        return super.encodeBody(buffer);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ViaHeaderImpl)) {
            return false;
        }
        ViaHeaderImpl that = (ViaHeaderImpl) other;
        // Protocol, transport and host match ignoring case, so "udp" equals "UDP"; the port must
        // match exactly, and the parameters are compared by the base class.
        return protocol.equalsIgnoreCase(that.protocol) && transport.equalsIgnoreCase(that.transport)
                && host.equalsIgnoreCase(that.host) && port == that.port && super.equals(that);
    }
}
