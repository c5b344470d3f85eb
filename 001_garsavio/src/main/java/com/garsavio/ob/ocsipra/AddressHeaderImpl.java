package com.garsavio.ob.ocsipra;

import javax.sip.address.Address;
import javax.sip.header.ExtensionHeader;

/**
 * An address header that JAIN SIP has no interface for, such as P-Asserted-Identity,
 * P-Associated-URI, P-Served-User and Service-Route.
 */
public class AddressHeaderImpl extends PartyIdHeaderBase implements ExtensionHeader {
    public AddressHeaderImpl(String name, Address address) {
        super(name, address);
    }

    protected AddressHeaderImpl(AddressHeaderImpl other) {
        super(other);
    }

    @Override
    public AddressHeaderImpl clone() {
        return new AddressHeaderImpl(this);
    }
}
