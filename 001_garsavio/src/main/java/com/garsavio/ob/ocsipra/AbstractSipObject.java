package com.garsavio.ob.ocsipra;

import java.io.Serializable;

/**
 * {@code AbstractSipObject} is a base class for SIP message elements that
 * can encode themselves as text.
 */
public abstract class AbstractSipObject
      implements UriFactory, Serializable, Cloneable
{
   public String toString()
   {
      // The text form is always the encoded form, built afresh in a new StringEncodeBuffer on each
      // call.
      return encode(new StringEncodeBuffer()).toString();
   }

   /**
    * Redeclared abstract so every concrete subclass must supply a public clone.
    */
   @Override
   public abstract Object clone();

   /**
    * Encodes this object into a buffer.
    *
    * @param encodeBuffer a buffer to which the encoded object is appended.
    * @return the resulting buffer
    */
   public abstract EncodeBuffer encode(EncodeBuffer encodeBuffer);
}
