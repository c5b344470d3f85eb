/*
 * Plugs into AddressFactoryBase by wrapping each URI it is handed in an ErrorInfoHeaderImpl.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.address.URI;

class ErrorInfoParser extends AddressFactoryBase
{

   protected UriBody createHeader(URI uri)
   {
      return new ErrorInfoHeaderImpl(uri);
   }
}
