package com.garsavio.ob.ocsipra;

import javax.sip.address.URI;

/**
 * Factory for creating specific types of UriBody.
 */
class UriAddressFactory extends AddressFactoryBase {

    /**
     * Create a UriBody from a URI.
     *
     * @param uri the URI.
     */
    @Override
    protected UriBody createHeader(URI uri) {
        // Every URI becomes an Alert-Info header, whatever its scheme.
        return new AlertInfoHeaderImpl(uri);
    }
}
