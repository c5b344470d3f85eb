/*
 * Refer-To header that wraps an Address under that name via PartyIdHeaderBase; clone copies it
 * through the protected copy constructor.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.address.Address;
import javax.sip.header.ReferToHeader;

public class ReferHeader extends PartyIdHeaderBase implements ReferToHeader {

public ReferHeader(Address address) {
    super("Refer-To", address);
}

protected ReferHeader(ReferHeader rfto) {
    super(rfto);
}

public ReferHeader clone() {
    return new ReferHeader(this);
}

}
