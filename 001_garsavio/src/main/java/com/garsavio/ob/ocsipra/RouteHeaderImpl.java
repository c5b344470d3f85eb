/*
 * A Route header carrying one address; its name, address and parameter handling all come from
 * PartyIdHeaderBase.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.address.Address;
import javax.sip.header.RouteHeader;

/**
 * The Route header.
 */
public class RouteHeaderImpl extends PartyIdHeaderBase implements RouteHeader {
    public RouteHeaderImpl(Address address) {
        super("Route", address);
    }

    protected RouteHeaderImpl(RouteHeaderImpl other) {
        super(other);
    }

    @Override
    public RouteHeaderImpl clone() {
        // Builds the copy through the copy constructor.
        return new RouteHeaderImpl(this);
    }
}
