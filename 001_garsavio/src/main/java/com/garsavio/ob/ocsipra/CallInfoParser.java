package com.garsavio.ob.ocsipra;

import javax.sip.address.URI;

class CallInfoParser extends AddressFactoryBase
{
   /**
    * Every URI read here becomes a Call-Info header.
    */
   protected UriBody createHeader(URI uri)
   {
      return new CallInfoHeaderImpl(uri);
   }
}
