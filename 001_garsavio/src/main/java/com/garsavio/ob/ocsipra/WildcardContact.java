/*
 * Represents the '*' Contact value as one shared NameAddress paired with a placeholder SipURI. The
 * setters overridden on both objects do nothing, and clone and deserialization hand back the same
 * shared objects. encode writes only '*', and isWildcard lets callers tell this contact apart from
 * a normal address.
 */
package com.garsavio.ob.ocsipra;

import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.Iterator;

import javax.sip.InvalidArgumentException;
import javax.sip.address.SipURI;
import javax.sip.address.URI;

public class WildcardContact extends NameAddress
{
    /**
     * Private, so WILDCARD is the only instance this class creates; readResolve keeps it so across
     * Java serialization.
     */
    private WildcardContact() {
        super(WILDCARD_URI);
    }

    /**
     * Ignores the name; getDisplayName always gives null.
     */
    @Override
    public void setDisplayName(String name) throws ParseException
    {
    }

    @Override
    public String getDisplayName()
    {
        return null;
    }

    /**
     * Ignored, so getURI keeps returning WILDCARD_URI.
     */
    @Override
    public void setURI(URI uri)
    {
    }

    /**
     * WILDCARD is built before WILDCARD_URI, so the URI handed to the constructor is still null;
     * it is returned from here instead.
     */
    @Override
    public URI getURI()
    {
        return WILDCARD_URI;
    }

    /**
     * Any WildcardContact equals any other, matching the single shared instance.
     */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof WildcardContact;
    }

    @Override
    public WildcardContact clone()
    {
        return WILDCARD;
    }

    @Override
    public boolean isWildcard()
    {
        return true;
    }

    @Override
    public EncodeBuffer encode(EncodeBuffer h)
    {
        // Writes just '*', with no angle brackets, display name or parameters.
        return h.append('*');
    }

    /**
     * Java serialization calls this after reading an instance and swaps it for WILDCARD, so
     * comparing against the shared instance by identity keeps working.
     */
    private Object readResolve() throws ObjectStreamException
    {
        return WILDCARD;
    }

    public static final WildcardContact WILDCARD = new WildcardContact();
    /**
     * Placeholder URI: the user part reads '*', every other getter apart from isSipURI gives null,
     * 0 or false, and every setter and remover does nothing.
     */
    public static final SipURI WILDCARD_URI = new SipURI()
    {
        @Override
        public void setUser(String user) throws ParseException
        {
        }

        @Override
        public String getUser()
        {
            // Only the user part carries the wildcard, so code reading the user sees '*'.
            return "*";
        }

        @Override
        public void setUserPassword(String password) throws ParseException
        {
        }

        @Override
        public String getUserPassword()
        {
            return null;
        }

        @Override
        public boolean isSecure()
        {
            return false;
        }

        @Override
        public void setSecure(boolean secure)
        {
        }

        @Override
        public void setHost(String host) throws ParseException
        {
        }

        @Override
        public String getHost()
        {
            return null;
        }

        @Override
        public void setPort(int port)
        {
        }

        @Override
        public int getPort()
        {
            // Always 0, because setPort and removePort are ignored.
            return 0;
        }

        @Override
        public void removePort()
        {
        }

        @Override
        public String getParameter(String name)
        {
            return null;
        }

        @Override
        public void setParameter(String name,
                                 String value)
            throws ParseException
        {
        }

        @Override
        public String getHeader(String name)
        {
            return null;
        }

        @Override
        public void setHeader(String name,
                              String value)
            throws ParseException
        {
        }

        // Null rather than an empty iterator; callers walking header names must check for null
        // first.
        @Override
        public Iterator getHeaderNames()
        {
            return null;
        }

        // Null rather than an empty iterator; callers walking parameter names must check for null
        // first.
        @Override
        public Iterator getParameterNames()
        {
            return null;
        }

        @Override
        public String getTransportParam()
        {
            return null;
        }

        @Override
        public void setTransportParam(String transport)
            throws ParseException
        {
        }

        @Override
        public int getTTLParam()
        {
            return 0;
        }

        @Override
        public void setTTLParam(int ttl)
            throws InvalidArgumentException
        {
        }

        @Override
        public String getMethodParam()
        {
            return null;
        }

        @Override
        public void setMethodParam(String method)
            throws ParseException
        {
        }

        @Override
        public void removeParameter(String name)
        {
        }

        @Override
        public void setUserParam(String userParam)
            throws ParseException
        {
        }

        @Override
        public String getUserParam()
        {
            return null;
        }

        @Override
        public String getMAddrParam()
        {
            return null;
        }

        @Override
        public void setMAddrParam(String host)
            throws ParseException
        {
        }

        @Override
        public boolean hasLrParam()
        {
            return false;
        }

        @Override
        public void setLrParam()
        {
        }

        @Override
        public String getScheme()
        {
            return null;
        }

        // Returns itself, so a cloned wildcard URI stays the same shared placeholder.
        @Override
        public Object clone()
        {
            return WILDCARD_URI;
        }

        // Reports true, matching the SipURI type this object implements.
        @Override
        public boolean isSipURI()
        {
            return true;
        }
    };

}
