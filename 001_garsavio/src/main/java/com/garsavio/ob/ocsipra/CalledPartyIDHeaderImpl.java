/*
 * P-Called-Party-ID header whose name is fixed and whose address handling lives entirely in the
 * shared party-id base class; clone goes through the copy constructor.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.header.ims.CalledPartyIDHeader;

import javax.sip.address.Address;
import javax.sip.header.ExtensionHeader;

/**
 * P-Called-Party-Id header.
 */
public class CalledPartyIDHeaderImpl extends PartyIdHeaderBase implements CalledPartyIDHeader, ExtensionHeader {
   public CalledPartyIDHeaderImpl(Address address) {
      super("P-Called-Party-ID", address);
   }

   protected CalledPartyIDHeaderImpl(CalledPartyIDHeaderImpl other) {
      super(other);
   }

   public CalledPartyIDHeaderImpl clone() {
      return new CalledPartyIDHeaderImpl(this);
   }
}
