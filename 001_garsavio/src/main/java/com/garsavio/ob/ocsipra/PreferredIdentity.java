/*
 * A P-Preferred-Identity header carrying one address, built on PartyIdHeaderBase and also offered
 * as an extension header.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.header.ims.PreferredIdentityHeader;

import javax.sip.address.Address;
import javax.sip.header.ExtensionHeader;

public class PreferredIdentity
        extends PartyIdHeaderBase
        implements PreferredIdentityHeader, ExtensionHeader {
    public PreferredIdentity(Address address) {
        super("P-Preferred-Identity", address);
    }

    /**
     * Used by clone; all copying of the address is left to the base class.
     */
    protected PreferredIdentity(PreferredIdentity original) {
        super(original);
    }

    @Override
    public PreferredIdentity clone() {
        // The copy constructor keeps the clone a PreferredIdentity rather than a plain
        // PartyIdHeaderBase.
        return new PreferredIdentity(this);
    }
}
