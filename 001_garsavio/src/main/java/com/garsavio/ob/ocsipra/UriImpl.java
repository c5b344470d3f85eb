package com.garsavio.ob.ocsipra;

/**
 * An absolute URI of a scheme other than sip, sips and tel (e.g. http: or mailto:), kept as its
 * text.
 */
public class UriImpl extends GenericUri {
    private final String uri;
    private final String scheme;

    /**
     * @throws IllegalArgumentException if the text has no scheme.
     */
    public UriImpl(String uri) {
        int colon = uri.indexOf(':');
        if (colon < 1) {
            throw new IllegalArgumentException("no scheme in URI: " + uri);
        }
        this.uri = uri;
        this.scheme = uri.substring(0, colon);
    }

    protected UriImpl(UriImpl other) {
        super(other);
        this.uri = other.uri;
        this.scheme = other.scheme;
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public boolean isSipURI() {
        return false;
    }

    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {
        return buffer.append(uri);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UriImpl && uri.equals(((UriImpl) other).uri);
    }

    @Override
    public UriImpl clone() {
        return new UriImpl(this);
    }
}
