package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.address.Address;
import javax.sip.address.URI;

/**
 * Implementation of the <code>Address</code> interface.<p>
 * 
 * RFC 3261 section 25:
 * <p>
 * name-addr      =  [ display-name ] LAQUOT addr-spec RAQUOT
 * display-name   =  *(token LWS)/ quoted-string
 */
public class NameAddress extends AbstractSipObject implements Address {
    private String displayName = null;
    private GenericUri uri = null;

    /**
     * Constructor from uri
     *
     * @param uri
     *            the uri
     */
    public NameAddress(URI uri) {
        this(null, uri);
    }

    /**
     * Constructor from display name and uri
     *
     * @param displayName
     *            the display name
     * @param uri
     *            the URI
     */
    public NameAddress(String displayName, URI uri) {
        this.displayName = displayName;
        // The URI must be a GenericUri. Any other URI implementation fails here with
        // ClassCastException.
        this.uri = (GenericUri) uri;
    }

    /**
     * Copy constructor
     *
     * @param that
     *            the target of the copy
     */
    protected NameAddress(NameAddress that) {
        this.displayName = that.displayName;
        // Only the URI is cloned. The display name String is shared, and Java Strings cannot
        // change.
        this.uri = that.uri.clone();
    }

    /**
     * Sets the displayName of the Address.
     *
     * @param displayName
     *            The new DisplayName value.
     */
    public void setDisplayName(String displayName) throws ParseException {
        // The name is stored as given, with no quoting or validation. Nothing here throws
        // ParseException.
        this.displayName = displayName;
    }

    /**
     * Gets the displayName of the Address.
     *
     * @return The displayName of the Address.
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Sets the URI for the address.
     *
     * @param uri
     *            The URI value of the address.
     */
    public void setURI(javax.sip.address.URI uri) {
        // This has the same GenericUri requirement as the constructor.
        this.uri = (GenericUri) uri;
    }

    /**
     * Gets the URI of this address.
     *
     * @return The URI of this address.
     */
    public javax.sip.address.URI getURI() {
        return (javax.sip.address.URI) this.uri;
    }

    /**
     * @param obj
     *            the object to compare this with for equality.
     */
    public boolean equals(Object obj) {

        if (obj == null)
            return false;
        if (obj == this)
            return true;
        // Display names must match exactly, including case, and null equals only null. URIs are
        // compared with the stored URI's equals.
        if (obj instanceof NameAddress) {
            NameAddress her = (NameAddress) obj;
            if (this.displayName == null) {
                if (her.getDisplayName() != null) {
                    return false;
                } else if (!this.uri.equals(her.getURI())) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return this.displayName.equals(her.getDisplayName()) && this.uri.equals(her.getURI());
            }
        } else
            return false;
    }

    /**
     * Clones this object. Returns a deep copy of this object.
     *
     * @return The deep copy of this object.
     */
    public NameAddress clone() {
        return new NameAddress(this);
    }

    /**
     * A name address is never a wildcard.
     */
    public boolean isWildcard() {
        return false;
    }

    /**
     * Encodes this address as an optional quoted display name followed by the URI in angle brackets.
     *
     * @param writer
     *            the writer to append to
     */
    public EncodeBuffer encode(EncodeBuffer writer) {

        if (this.displayName != null) {
            // The display name goes inside double quotes unchanged, followed by one space. With
            // name Bob and a URI that encodes as sip:bob@host this gives "Bob" <sip:bob@host>;
            // without a name only <sip:bob@host> is written.
            writer.append('\"').append(this.displayName).append('\"').append(' ');
        }

        writer.append('<');

        uri.encode(writer);

        writer.append('>');

        return writer;
    }

}
