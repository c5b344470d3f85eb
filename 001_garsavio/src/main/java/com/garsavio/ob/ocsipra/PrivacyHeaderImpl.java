package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.header.ims.PrivacyHeader;

import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import javax.sip.header.ExtensionHeader;

/**
 * The SIP Privacy header. Manages the parsed privacy values.
 *
 */
public class PrivacyHeaderImpl extends BaseHeader implements PrivacyHeader, ExtensionHeader
{
    /**
     * The default is "none", held as an empty set.
     */
    public PrivacyHeaderImpl()
    {
        super("Privacy");
        setPrivacyValue("none");
    }

    public PrivacyHeaderImpl(String privacy)
    {
        super("Privacy");
        setPrivacyValue(privacy);
    }

    protected PrivacyHeaderImpl(PrivacyHeaderImpl ph)
    {
        super(ph);
        // The SortedSet constructor is chosen here, so the copy keeps case-insensitive ordering.
        privacyValues = new TreeSet(ph.privacyValues);
    }

    public Object clone()
    {
        return new PrivacyHeaderImpl(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Convenience methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Indicates whether the requested privacy is "none".  Equivalent to:<br/>
     * {@code isPrivacyRequested("none")}.
     * @return {@code true} if no privacy was requested, {@code false} if not.
     */
    public boolean isNoPrivacyRequested()
    {
        // "none" is never stored; an empty set represents it.
        return privacyValues.isEmpty();
    }

    /**
     * Indicates whether the requested privacy is "header".  Equivalent to:<br/>
     * {@code isPrivacyRequested("header")}.
     * @return {@code true} if privacy was requested, {@code false} if not.
     */
    public boolean isHeaderPrivacyRequested()
    {
        // The set ignores case, so "HEADER" also matches.
        return privacyValues.contains("header");
    }

    /**
     * Indicates whether the requested privacy is "session".  Equivalent to:<br/>
     * {@code isPrivacyRequested("session")}.
     * @return {@code true} if privacy was requested, {@code false} if not.
     */
    public boolean isSessionPrivacyRequested()
    {
        return privacyValues.contains("session");
    }

    /**
     * Indicates whether the requested privacy is "user".  Equivalent to:<br/>
     * {@code isPrivacyRequested("user")}.
     * @return {@code true} if privacy was requested, {@code false} if not.
     */
    public boolean isUserPrivacyRequested()
    {
        return privacyValues.contains("user");
    }

    /**
     * Indicates whether the requested privacy is "critical".  Equivalent to:<br/>
     * {@code isPrivacyRequested("critical")}.
     * @return {@code true} if privacy was requested, {@code false} if not.
     */
    public boolean isCriticalPrivacyRequested()
    {
        return privacyValues.contains("critical");
    }

    /**
     * Indicates whether the requested privacy is "id".  Equivalent to:<br/>
     * {@code isPrivacyRequested("id")}.
     * @return {@code true} if privacy was requested, {@code false} if not.
     */
    public boolean isIDPrivacyRequested()
    {
        return privacyValues.contains("id");
    }

    /**
     * Indicates whether the requested privacy includes the specified privacy value.
     * @param privacy the privacy value to check for, e.g. "none", "header", "session", "user", "critical", "id".
     * @return {@code true} if privacy was requested, {@code false} if not.
     * @exception NullPointerException if {@code privacy} is {@code null}
     */
    public boolean isPrivacyRequested(String privacy)
    {
        if (privacy == null) throw new NullPointerException();
        // "none" is tested as emptiness because it is never stored.
        if (privacy.equalsIgnoreCase("none"))
            return privacyValues.isEmpty();
        else
            return privacyValues.contains(privacy);
    }

    /**
     * Sets the privacy type, replacing any previous value.
     * @param privacy the privacy value to set, e.g. "none", "header", "session", "user", "critical", "id".
     * @exception NullPointerException if {@code privacy} is {@code null}
     */
    public void setPrivacyValue(String privacy)
    {
        if (privacy == null) throw new NullPointerException();
        privacyValues.clear();
        // "none", in any case, just leaves the set empty.
        if (privacy.equalsIgnoreCase("none") == false)
            privacyValues.add(privacy);
    }

    /**
     * Adds a privacy type to this {@link PrivacyHeader} object.  If the current header already includes a "none" value,
     * an {@link IllegalArgumentException} is thrown.
     * @param privacy the privacy value to add, e.g. "header", "session", "user", "critical", "id".
     * @exception NullPointerException if {@code privacy} is {@code null}
     * @throws IllegalArgumentException if this header already contains "none", or if {@code privacy} is "none"
     */
    public void addPrivacyValue(String privacy)
    {
        if (privacy == null) throw new NullPointerException();
        // A "none" header must be changed with setPrivacyValue before values can be added. For
        // example, "none" then addPrivacyValue("user") throws, but setPrivacyValue("user") then
        // addPrivacyValue("id") gives "id;user".
        if (privacyValues.isEmpty())
        {
            throw new IllegalArgumentException("may not modify privacy value when privacy=none");
        }
        else if (privacy.equalsIgnoreCase("none"))
        {
            throw new IllegalArgumentException("privacy value of \"none\" must occur by itself");
        }
        // Values differing only in case collapse into one entry.
        privacyValues.add(privacy);
    }

    /**
     * Removes a privacy type from this header.  If {@code privacy} is not present in the header, this method is a no-op.
     * @param privacy the privacy to remove.
     * @throws IllegalArgumentException if this header currently contains "none"
     */
    public void removePrivacyValue(String privacy)
    {
        if (privacyValues.isEmpty())
        {
            throw new IllegalArgumentException("may not modify privacy value when privacy=none");
        }
        // Removing the last value leaves the set empty, which makes the header "none".
        privacyValues.remove(privacy);
    }

    /**
     * Gets the privacy values set for this {@link PrivacyHeader} object.  If no values are present,
     * an {@link java.util.Iterator} over "none" is returned.
     * @return an iterator over the privacy values of this header
     */
    public Iterator<String> getPrivacyValues()
    {
        // Unmodifiable, so the iterator's remove cannot bypass the "none" rules.
        if (privacyValues.isEmpty())
            return Collections.singletonList("none").iterator();
        else
            return Collections.unmodifiableSet(privacyValues).iterator();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods for parsing and encoding
    ///////////////////////////////////////////////////////////////////////////

    public EncodeBuffer encodeBody(EncodeBuffer buf)
    {
        // Values are joined with ';' in case-insensitive sorted order, e.g. {"user", "id"} encodes
        // as "id;user". An empty set encodes as "none".
        for (Iterator iter = getPrivacyValues(); iter.hasNext();)
        {
            buf.append((String)iter.next());
            if (iter.hasNext()) buf.append(';');
        }
        return buf;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overridden methods of java.lang.Object
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Indicates whether this {@link PrivacyHeader} equals {@code other}.
     * @param other the object to compare
     * @return {@code true} if the objects are equal.
     */
    public boolean equals(Object other)
    {
        return super.equals(other);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods for implementing Clone interface.
    ///////////////////////////////////////////////////////////////////////////

    protected void setValueFromHeader(HeaderObject ho) throws ParseException
    {
        super.setValueFromHeader(ho);
        // The source must be a PrivacyHeaderImpl. Its values are copied, not shared, keeping the
        // case-insensitive ordering.
        this.privacyValues = new TreeSet(((PrivacyHeaderImpl)ho).privacyValues);
    }

    ///////////////////////////////////////////////////////////////////////////
    // private data
    ///////////////////////////////////////////////////////////////////////////

    private TreeSet<String> privacyValues = new TreeSet(String.CASE_INSENSITIVE_ORDER);
}
