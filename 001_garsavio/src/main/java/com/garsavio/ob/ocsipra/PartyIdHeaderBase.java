/*
 * Header whose value is an Address followed by the parameters kept by the base class. Encoding
 * writes the address and then the parameters. Equality needs the same name ignoring case, equal
 * addresses and equal parameters.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.address.Address;
import javax.sip.header.HeaderAddress;

/**
 * Base of the headers whose value is an address followed by parameters (From, To, Contact, Route,
 * Path, ...).
 */
public abstract class PartyIdHeaderBase extends ParameterizedHeaderBase implements HeaderAddress {
    private Address address;

    protected PartyIdHeaderBase(String name, Address address) {
        super(name);
        this.address = address;
    }

    protected PartyIdHeaderBase(PartyIdHeaderBase other) {
        super(other);
        // The address is cloned so the copy can change it without touching the original; other
        // must have a non-null address.
        this.address = (Address) other.address.clone();
    }

    @Override
    public Address getAddress() {
        return address;
    }

    @Override
    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        ((AbstractSipObject) address).encode(buffer);
        return super.encodeBody(buffer);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PartyIdHeaderBase)) {
            return false;
        }
        PartyIdHeaderBase that = (PartyIdHeaderBase) other;
        return getName().equalsIgnoreCase(that.getName()) && address.equals(that.address) && super.equals(that);
    }

    @Override
    protected void setValueFromHeader(HeaderObject header) throws ParseException {
        super.setValueFromHeader(header);
        // Unlike the copy constructor, this shares the source's Address object rather than cloning
        // it.
        this.address = ((PartyIdHeaderBase) header).address;
    }
}
