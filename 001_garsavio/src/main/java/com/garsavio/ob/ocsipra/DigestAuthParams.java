package com.garsavio.ob.ocsipra;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.sip.address.URI;

/**
 * Base class all requiring digest-authentication parameters.
 *
 */
public abstract class DigestAuthParams extends ParameterizedHeaderBase
{
    public DigestAuthParams(String headerName)
    {
        super(headerName);
    }

    protected DigestAuthParams(DigestAuthParams that)
    {
        super(that);

        this.scheme = that.scheme;
        // The URI is cloned so the copy and the original do not share one URI object. A null URI
        // stays null.
        this.uri = (that.uri == null
                   ? null
                   : (URI)that.uri.clone());
        this.nonceCount = that.nonceCount;
    }

    /**
     * Sets the authentication method (e.g. Digest).
     *
     * @param scheme the authentication method.
     */
    public void setScheme(String scheme)
    {
        this.scheme = scheme;
    }

    /**
     * Returns the authentication method (e.g. Digest).
     *
     * @return the authentication method.
     */
    public String getScheme()
    {
        return scheme;
    }
    
    /**
     * Sets the realm.
     *
     * @param realm the realm string.
     * @throws java.text.ParseException
     */
    public void setRealm(String realm) throws ParseException
    {
        storeParameter("realm", realm, true);
    }

    /**
     * Returns the realm.
     *
     * @return the realm string.
     */
    public String getRealm()
    {
        return getParameter("realm");
    }

    /**
     * Sets the nonce.
     *
     * @param nonce the nonce string.
     * @throws java.text.ParseException
     */
    public void setNonce(String nonce) throws ParseException
    {
        storeParameter("nonce", nonce, true);
    }

    /**
     * Returns the nonce.
     *
     * @return the nonce string.
     */
    public String getNonce()
    {
        return getParameter("nonce");
    }

    /**
     * Sets the client nonce.
     *
     * @param cnonce the client nonce string.
     * @throws java.text.ParseException
     */
    public void setCNonce(String cnonce) throws ParseException
    {
        storeParameter("cnonce", cnonce, true);
    }

    /**
     * Returns the client nonce.
     *
     * @return the client nonce string.
     */
    public String getCNonce()
    {
        return getParameter("cnonce");
    }

    /**
     * Sets the next nonce.
     *
     * @param nextnonce the next nonce string.
     * @throws java.text.ParseException
     */
    public void setNextNonce(String nextnonce) throws ParseException
    {
        storeParameter("nextnonce", nextnonce, true);
    }

    /**
     * Returns the next nonce.
     *
     * @return the next nonce string.
     */
    public String getNextNonce()
    {
        return getParameter("nextnonce");
    }

    /**
     * Sets the response string.
     *
     * @param response the response string.
     * @throws java.text.ParseException
     */
    public void setResponse(String response) throws ParseException
    {
        storeParameter("response", response, true);
    }

    /**
     * Returns the response string.
     *
     * @return the response string.
     */
    public String getResponse()
    {
        return getParameter("response");
    }

    /**
     * Sets the nonce count.
     *
     * @param nc the nonce count.
     * @throws java.text.ParseException
     */
    public void setNonceCount(int nc) throws ParseException
    {
        nonceCount = nc;
        // The count is kept as an int and also stored as its 8-hex-digit form. For example, 1 is
        // stored as "00000001".
        storeParameter("nc", encodeNonceCount(nc), false);
    }

    /**
     * Returns the nonce count.
     *
     * @return the nonce count.
     */
    public int getNonceCount()
    {
        return nonceCount;
    }

    /**
     * Sets the request URI.
     *
     * @param uri the URI.
     */
    public void setURI(URI uri)
    {
        this.uri = uri;
        // uri must not be null, since toString() is called on it. The object is cached alongside
        // its string form.
        storeParameter("uri", uri.toString(), true);
    }

    /**
     * Returns the request URI.
     *
     * @return the request URI.
     */
    public URI getURI()
    {
        return uri;
    }

    /**
     * Sets the algorithm.
     *
     * @param algorithm the algorithm (i.e. MD5).
     * @throws java.text.ParseException
     */
    public void setAlgorithm(String algorithm) throws ParseException
    {
        storeParameter("algorithm", algorithm, false);
    }

    /** 
     * Returns the algorithm.
     *
     * @return the algorithm (i.e. MD5).
     */
    public String getAlgorithm()
    {
        return getParameter("algorithm");
    }

    /**
     * Sets the quality of protection (qop) string.
     *
     * @param qop the quality of protection string.
     * @throws java.text.ParseException
     */
    public void setQop(String qop) throws ParseException
    {
        storeParameter("qop", qop, true);
    }

    /**
     * Returns the quality of protection (qop) string.
     *
     * @return the quality of protection string.
     */
    public String getQop()
    {
        return getParameter("qop");
    }

    /**
     * Sets the opaque string.
     *
     * @param opaque the opaque string.
     * @throws java.text.ParseException
     */
    public void setOpaque(String opaque) throws ParseException
    {
        storeParameter("opaque", opaque, true);
    }

    /**
     * Returns the opaque string.
     *
     * @return the opaque string.
     */
    public String getOpaque()
    {
        return getParameter("opaque");
    }

    /**
     * Sets the domain string.
     *
     * @param domain the domain string.
     * @throws java.text.ParseException
     */
    public void setDomain(String domain) throws ParseException
    {
        storeParameter("domain", domain, true);
    }

    /**
     * Returns the domain string.
     *
     * @return the domain string.
     */
    public String getDomain()
    {
        return getParameter("domain");
    }

    /**
     * Sets the username string.
     *
     * @param username the username string.
     * @throws java.text.ParseException
     */
    public void setUsername(String username) throws ParseException
    {
        storeParameter("username", username, true);
    }

    /**
     * Returns the username string.
     *
     * @return the username string.
     */
    public String getUsername()
    {
        return getParameter("username");
    }

    /**
     * Sets the stale flag.
     *
     * @param flag the stale flag.
     */
    public void setStale(boolean flag)
    {
        storeParameter("stale", flag ? "true" : "false", false);
    }

    /**
     * Returns the stale flag.
     *
     * @return true if the stale parameter is "true", false otherwise.
     */
    public boolean isStale()
    {
        String value = getParameter("stale");
        // The check is case-insensitive, so "TRUE" and "True" also give true.
        return (value != null && value.equalsIgnoreCase("true"));
    }

    /**
     * Updates the cached URI and nonce count when a parameter is set and
     * marks quoted parameters.
     *
     * @param nv the updated parameter.
     */
    @Override
    protected void parameterUpdated(NameValue nv) throws ParseException
    {
        // Names match case-insensitively. The URI is re-parsed from the new text so the cached URI
        // follows the parameter value, and a bad URI throws ParseException.
        if (nv.getName().equalsIgnoreCase("uri"))
        {
            uri = UriParser.parse(new HeaderLexer(nv.getValue()));
        }
        else if (nv.getName().equalsIgnoreCase("nc"))
        {
            // This throws ParseException unless the value is exactly 8 hex characters.
            nonceCount = decodeNonceCount(nv.getValue());
        }

        // Quoting depends only on the name, whichever setter or parser supplied the value.
        if (isQuotedParameter(nv.getName()))
        {
            nv.setQuoteValue(true);
        }
    }

    /**
     * Clears the cached URI or nonce count when the parameter is removed.
     *
     * @param name the parameter name.
     */
    @Override
    protected void parameterRemoved(String name)
    {
        if (name.equalsIgnoreCase("uri"))
        {
            uri = null;
        }
        else if (name.equalsIgnoreCase("nc"))
        {
            // -1 is the same "no nonce count" value the field starts with.
            nonceCount = -1;
        }
    }

    /**
     * Encodes the nonce count value to the header representation.
     *
     * @param nc the nonce count value.
     */
    public static String encodeNonceCount(int nc)
    {
        // pad to 8 hex digits.
        StringBuffer sb = new StringBuffer("00000000");
        // For example, 26 gives "1a", which is padded to "0000001a". Negative counts fill all 8
        // digits, so -1 gives "ffffffff".
        String hexString = Integer.toHexString(nc);
        sb.replace(8 - hexString.length(), 8, hexString);
        return sb.toString();
    }

    /**
     * Decodes a nonce count string to an integer.
     *
     * @param nc the nonce count string.
     * @return the nonce count.
     * @throws java.text.ParseException
     */
    public static int decodeNonceCount(String nc) throws ParseException
    {
        try
        {
            // Shorter forms are rejected. For example, "1a" fails here even though it is valid
            // hex.
            if (nc.length() != 8)
            {
                throw new ParseException("Invalid noncecount value: " +
                                         "must be 8-digit hex value", 0);
            }
            
            // The value is parsed as a long so that values above 7fffffff parse. The int cast then
            // wraps them, so "ffffffff" gives -1, mirroring encodeNonceCount.
            return (int)Long.parseLong(nc, 16);
        }
        catch (NumberFormatException ex)
        {
            throw new ParseException("Invalid noncecount value: " + nc, 0);
        }
    }

    /**
     * Outputs the parameter values to the supplied string builder.
     *
     * @param sb the string builder to output to.
     * @return the supplied string builder.
     */
    @Override
    public EncodeBuffer encodeBody(EncodeBuffer sb)
    {
        // The output is the scheme, one space, then the name-value pairs.
        if (scheme != null)
        {
            sb.append(scheme).append(' ');
        }

        Iterator it = getNameValues();
        while (it.hasNext())
        {
            ((NameValue)it.next()).encode(sb);

            // The ", " separator goes only between pairs, never after the last one.
            if (it.hasNext())
            {
                sb.append(", ");
            }
        }

        return sb;
    }
    
    /**
     * Checks if the supplied parameter name is quoted.
     *
     * @param name the parameter name.
     */
    public static boolean isQuotedParameter(String name)
    {
        // The set uses case-insensitive order, so "Realm" and "REALM" count as quoted too.
        return QUOTED_PARAMETER_NAMES.contains(name);
    }
    
    /**
     * The authentication scheme, if specified.
     */
    private String scheme = null;
    
    /**
     * The request URI, if specified.
     */
    private URI uri = null;
    
    /**
     * The nonce count, if specified.
     */
    private int nonceCount = -1;

    /**
     * A collection of parameter names that should be quoted on output.
     */
    private static final Set<String> QUOTED_PARAMETER_NAMES =
        new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The set is filled once at class initialisation and never modified afterwards in this class.
     */
    static
    {
      QUOTED_PARAMETER_NAMES.add("domain");
      QUOTED_PARAMETER_NAMES.add("nonce");
      QUOTED_PARAMETER_NAMES.add("opaque");
      QUOTED_PARAMETER_NAMES.add("qop");
      QUOTED_PARAMETER_NAMES.add("realm");
      QUOTED_PARAMETER_NAMES.add("uri");
      QUOTED_PARAMETER_NAMES.add("cnonce");
      QUOTED_PARAMETER_NAMES.add("nextnonce");
      QUOTED_PARAMETER_NAMES.add("response");
      QUOTED_PARAMETER_NAMES.add("rspauth");
      QUOTED_PARAMETER_NAMES.add("username");
    }
}
