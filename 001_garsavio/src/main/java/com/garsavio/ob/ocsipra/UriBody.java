package com.garsavio.ob.ocsipra;

import javax.sip.address.URI;

/**
 * Base class of bodies that carry a URI, encoded in angle brackets.
 */
public abstract class UriBody extends ParameterizedHeaderBase {
    /**
     * Must be non-null by the time the copy constructor or encodeBody runs.
     */
    private URI info;

    /**
     * Constructs a UriBody object.
     * 
     * @param name the name of this kind of body
     * @param info the URI
     */
    public UriBody(String name, URI info) {
        super(name);
        this.info = info;
    }

    /**
     * Constructs a UriBody object using a clone of another UriBody object passed in.
     * 
     * @param other a UriBody object who properties will be used to initiate this UriBody object.
     */
    protected UriBody(UriBody other) {
        super(other);
        // The URI is cloned so the copy and the original can change independently.
        info = (URI) other.info.clone();
    }

    /**
     * Sets the URI.
     * 
     * @param info the URI to set
     */
    public void setInfo(URI info) {
        this.info = info;
    }

    /**
     * Returns the URI.
     * 
     * @return the URI
     */
    public URI getInfo() {
        return info;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer bytes) {
        // Output is "<uri>" followed by whatever the superclass appends.
        bytes.append('<').append(info.toString()).append('>');
        return super.encodeBody(bytes);
    }
}
