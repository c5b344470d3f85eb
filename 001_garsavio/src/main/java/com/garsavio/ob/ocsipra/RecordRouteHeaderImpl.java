/*
 * A Record-Route header around one address, whose name and address PartyIdHeaderBase handles;
 * clone copies it through the protected copy constructor.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.address.Address;
import javax.sip.header.RecordRouteHeader;

/**
 * The Record-Route header.
 */
public class RecordRouteHeaderImpl extends PartyIdHeaderBase implements RecordRouteHeader {
    public RecordRouteHeaderImpl(Address address) {
        super("Record-Route", address);
    }

    protected RecordRouteHeaderImpl(RecordRouteHeaderImpl other) {
        super(other);
    }

    @Override
    public RecordRouteHeaderImpl clone() {
        return new RecordRouteHeaderImpl(this);
    }
}
