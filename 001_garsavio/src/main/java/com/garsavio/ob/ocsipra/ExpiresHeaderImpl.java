/*
 * Expires header holding a non-negative delta, written as a plain decimal number. The protected
 * constructor takes the header name, so subclasses can reuse the same value and check under
 * another name.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.InvalidArgumentException;
import javax.sip.header.ExpiresHeader;

public class ExpiresHeaderImpl extends BaseHeader implements ExpiresHeader
{
   public ExpiresHeaderImpl(int delta) throws InvalidArgumentException
   {
      this("Expires",delta);
   }


   protected ExpiresHeaderImpl(String name, int delta) throws InvalidArgumentException
   {
      super(name);
      setExpires(delta);
   }


   protected ExpiresHeaderImpl(ExpiresHeaderImpl other)
   {
      super(other);

      this.expires = other.expires;
   }


   public ExpiresHeaderImpl clone()
   {
      return new ExpiresHeaderImpl(this);
   }


   public int getExpires()
   {
      return expires;
   }


   public void setExpires(int delta) throws InvalidArgumentException {
      // Zero is allowed; -1 throws.
      if(delta < 0)
         throw new InvalidArgumentException("expires must not be less than 0");
      this.expires = delta;
   }


   public boolean equals(Object obj)
   {
      if(obj == null)
         return false;
      if(obj == this)
         return true;

      if(obj instanceof ExpiresHeaderImpl)
      {
         ExpiresHeaderImpl other = (ExpiresHeaderImpl)obj;
         // Only the delta is compared, not the header name.
         return expires == other.expires;
      }

      return false;
   }


   public EncodeBuffer encodeBody(EncodeBuffer writer)
   {
      return writer.append(Integer.toString(expires));
   }


   private int expires;
}
