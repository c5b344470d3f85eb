/*
 * Represents a Proxy-Require header that carries an option tag, passing the header name and tag to
 * OptionTagHeaderBase.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.ProxyRequireHeader;

public class ProxyRequireHeaderImpl
      extends OptionTagHeaderBase
      implements ProxyRequireHeader
{
   public ProxyRequireHeaderImpl(String optionTag)
         throws ParseException
   {
      super("Proxy-Require", optionTag);
   }

   protected ProxyRequireHeaderImpl(ProxyRequireHeaderImpl headerBase)
   {
      super(headerBase);
   }

   /**
    * Copies through the copy constructor, so the clone keeps this concrete type.
    */
   @Override
   public ProxyRequireHeaderImpl clone()
   {
      return new ProxyRequireHeaderImpl(this);
   }
}
