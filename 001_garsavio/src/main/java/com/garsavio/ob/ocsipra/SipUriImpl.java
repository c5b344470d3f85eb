/*
 * Models a SIP or SIPS URI: scheme, optional user and password, host, port, URI parameters (held
 * by GenericUri) and headers. The ttl and lr fields mirror their parameters in both directions:
 * the setters store or delete the parameter, and parameterUpdated/parameterRemoved update the
 * fields when a ttl or lr parameter changes. The secure flag and scheme move together. encode
 * writes the URI text, and clone copies it through the copy constructor.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;
import java.util.Iterator;

import javax.sip.InvalidArgumentException;
import javax.sip.address.SipURI;

public class SipUriImpl
    extends GenericUri
        implements SipURI {

    /**
     * Keeps the case the caller gave, so "SIPS" stays "SIPS"; only setSecure lowercases it.
     */
    private String scheme;

    private String user;
    private String userPassword;
    private boolean secure;
    private String host;
    private int port;
    /**
     * -1 means no ttl parameter; setTTLParam and parameterRemoved both restore this value.
     */
    private int ttl = -1;
    private boolean lr;
    /**
     * Starts as the shared EMPTY_PARAMETERS instance; setHeader swaps in a new MutableParameterMap
     * before the first write rather than writing into the shared one.
     */
    private NameValueParameters headers
        = ParameterConstants.EMPTY_PARAMETERS;

    public SipUriImpl(String user, String host)
        throws IllegalArgumentException {
        this("sip", user, host, -1);
    }

    public SipUriImpl(String user, String host, int port)
        throws IllegalArgumentException {
        this("sip", user, host, port);
    }

    /**
     * The scheme is matched ignoring case: "sip" gives secure false, "sips" gives secure true, and
     * any other value such as "tel" throws. A port of -1 means no port. The user may be null,
     * which drops the user part when encoding.
     */
    public SipUriImpl(String scheme, String user, String host, int port)
        throws IllegalArgumentException {
        if (scheme == null)
            throw new IllegalArgumentException("scheme must not be null");
        if (host == null)
            throw new IllegalArgumentException("host must not be null");

        if (scheme.equalsIgnoreCase("sip")) {
            this.scheme = scheme;
            this.secure = false;
        } else if (scheme.equalsIgnoreCase("sips")) {
            this.scheme = scheme;
            this.secure = true;
        } else {
            throw new IllegalArgumentException
                ("unknown scheme: " + scheme);
        }

        this.user = user;
        this.host = host;
        this.port = port;
    }

    protected SipUriImpl(SipUriImpl other) {
        super(other);

        this.scheme = other.scheme;
        this.user = other.user;
        this.userPassword = other.userPassword;
        this.host = other.host;
        this.port = other.port;
        this.ttl = other.ttl;
        this.secure = other.secure;
        this.lr = other.lr;
        // The headers are cloned, while the immutable strings are shared as they are.
        this.headers = other.headers.clone();
    }

    public void setUser(String user) throws ParseException {
        this.user = user;
    }

    public String getUser() {
        return this.user;
    }

    public void setUserPassword(String password) throws ParseException {
        this.userPassword = password;
    }

    public String getUserPassword() {
        return this.userPassword;
    }

    public boolean isSecure() {
        return this.secure;
    }

    /**
     * Rewrites the scheme in lowercase, so any caller-supplied case is lost.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
        this.scheme = secure ? "sips" : "sip";
    }

    public void setHost(String host) throws ParseException {
        this.host = host;
    }

    public String getHost() {
        return this.host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    public void removePort() {
        // -1 is the no-port value that encode skips.
        this.port = -1;
    }

    public String getHeader(String name) {
        return headers.getParameter(name);
    }

    public void setHeader(String name, String value) throws ParseException {
        if (headers == ParameterConstants.EMPTY_PARAMETERS)
            headers = new MutableParameterMap();
        headers.setParameter(name, value);
    }

    public Iterator getHeaderNames() {
        return headers.getParameterNames();
    }

    public String getTransportParam() {
        return getParameter("transport");
    }

    public void setTransportParam(String transport) throws ParseException {
        storeParameter("transport", transport);
    }

    public int getTTLParam() {
        return ttl;
    }

    public void setTTLParam(int ttl) throws InvalidArgumentException {
        // Only -1 is allowed below zero; it removes the parameter. For example, 5 stores ttl=5 and
        // -1 deletes ttl.
        if (ttl < -1)
            throw new InvalidArgumentException("invalid ttl: " + ttl);

        this.ttl = ttl;

        if (ttl < 0) {
            deleteParameter("ttl");
        } else {
            storeParameter("ttl", Integer.toString(ttl), false);
        }
    }

    public String getMethodParam() {
        return getParameter("method");
    }

    public void setMethodParam(String method) throws ParseException {
        storeParameter("method", method);
    }

    public void setUserParam(String user) throws ParseException {
        storeParameter("user", user);
    }

    public String getUserParam() {
        return getParameter("user");
    }

    public String getMAddrParam() {
        return getParameter("maddr");
    }

    public void setMAddrParam(String maddr) throws ParseException {
        storeParameter("maddr", maddr);
    }

    public boolean hasLrParam() {
        return lr;
    }

    public void setLrParam() {
        // Stored with a null value, so lr appears as a bare flag parameter.
        lr = true;
        storeParameter("lr", null, false);
    }

    public String getScheme() {
        return this.scheme;
    }

    public boolean isSipURI() {
        return true;
    }

    /**
     * The user part is written only when user is set, and the password only alongside it. For
     * example, user "bob", no password, host "host" and port 5060 give "sip:bob@host:5060",
     * followed by the parameters and then the headers.
     */
    public EncodeBuffer encode(EncodeBuffer buffer) {
        buffer.append(scheme).append(':');

        if (user != null) {
            buffer.append(user);

            if (userPassword != null)
                buffer.append(':').append(userPassword);

            buffer.append('@');
        }

        buffer.append(host);

        if (port != -1)
            buffer.append(':').append(Integer.toString(port));

        ((AbstractSipObject) parameters).encode(buffer);
        ((AbstractSipObject) headers).encode(buffer);
        return buffer;
    }

    protected void parameterUpdated(NameValue param) throws ParseException {
        if (param.getName().equalsIgnoreCase("ttl")) {
            String s = param.getValue();
            // A non-numeric or negative value, such as ttl=-3, throws ParseException at offset 0
            // and leaves the ttl field unchanged.
            try {
                int i = Integer.parseInt(s);
                if (i < 0)
                    throw new ParseException("invalid ttl: " + i, 0);
                ttl = i;
            } catch (NumberFormatException ex) {
                throw new ParseException("invalid ttl: " + s, 0);
            }
        } else if (param.getName().equalsIgnoreCase("lr")) {
            lr = true;
        }
    }

    protected void parameterRemoved(String name) {
        if (name.equalsIgnoreCase("ttl")) {
            ttl = -1;
        } else if (name.equalsIgnoreCase("lr")) {
            lr = false;
        }
    }

    public SipUriImpl clone() {
        return new SipUriImpl(this);
    }

    public boolean equals(Object obj) {
        if (obj instanceof SipUriImpl) {
            SipUriImpl other = (SipUriImpl) obj;

            // The scheme is compared case-sensitively, so "SIP" and "sip" URIs differ. User and
            // password comparisons treat two nulls as equal, and the remaining state is left to
            // super.equals.
            return (this == other)
                || (scheme.equals(other.scheme)
                    && host.equals(other.host)
                    && port == other.port
                    && secure == other.secure
                    && (user == null ? other.user == null : user.equals(other.user))
                    && (userPassword == null ? other.userPassword == null : userPassword.equals(other.userPassword))
                    && headers.equals(other.headers)
                    && super.equals(other));
        } else {
            return false;
        }
    }

    public int hashCode() {
        int userVal = (user != null ? user.hashCode() : 0);
        // Uses only host, port, scheme and user, all of which equals also compares, so equal URIs
        // hash alike.
        return JenkinsHash.mix(host.hashCode(), port, scheme.hashCode(), userVal);
    }
}
