package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.header.ims.PathHeader;

import javax.sip.address.Address;
import javax.sip.header.ExtensionHeader;

public class PathHeaderImpl extends PartyIdHeaderBase implements PathHeader, ExtensionHeader {

    public PathHeaderImpl(Address address) {
        // The header name is always "Path".
        super("Path", address);
    }

    protected PathHeaderImpl(PathHeaderImpl that) {
        super(that);
    }

    /**
     * Cloning uses the copy constructor, so the copy is as deep as PartyIdHeaderBase's copy
     * constructor makes it.
     */
    public PathHeaderImpl clone() {
        return new PathHeaderImpl(this);
    }
}
