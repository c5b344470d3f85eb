package com.garsavio.ob.ocsipra;

import javax.sip.address.URI;

/**
 * Factory for creating specific types of UriBody.
 */
class UriAddressFactory extends UriFactory {

    /**
     * Create a UriBody from a URI.
     *
     * @param uri the URI.
     */
    @Override
    protected UriBody createUriBody(URI uri) {
        // Every URI is wrapped in UriImpl, whatever its scheme.
        return new UriImpl(uri);
    }
}
