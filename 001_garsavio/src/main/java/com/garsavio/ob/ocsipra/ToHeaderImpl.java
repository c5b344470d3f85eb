/*
 * Represents a To header; address handling comes from PartyIdHeaderBase, and the tag is kept in
 * the parameter named tag.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.address.Address;
import javax.sip.header.ToHeader;

public class ToHeaderImpl
      extends PartyIdHeaderBase
      implements ToHeader
{
   public ToHeaderImpl(Address address)
   {
      this(address, null);
   }

   public ToHeaderImpl(Address address, String tag)
   {
      super("To", address);
      // A null tag leaves the tag parameter unset rather than storing it.
      if (tag != null) {
         setTag(tag);
      }
   }

   protected ToHeaderImpl(ToHeaderImpl headerBase)
   {
      super(headerBase);
   }

   @Override
   public String getTag()
   {
      return getParameter("tag");
   }

   @Override
   public void setTag(String tag)
   {
      storeParameter("tag", tag);
   }

   @Override
   public ToHeaderImpl clone()
   {
      return new ToHeaderImpl(this);
   }
}
