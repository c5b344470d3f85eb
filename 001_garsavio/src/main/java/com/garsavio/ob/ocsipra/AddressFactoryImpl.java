package com.garsavio.ob.ocsipra;

import javax.sip.address.URI;

class AddressFactoryImpl extends UriFactory
{
   /**
    * Every address created here is an AddressImpl wrapping the given URI.
    */
   protected AddressBase createAddress(URI uri)
   {
      return new AddressImpl(uri);
   }
}
