/*
 * Models an Accept-Encoding header value: an encoding token plus a parameter list kept by the base
 * class, with the q-value mirrored in a float field. Setting the q-value writes or removes the "q"
 * parameter. The parameter callbacks write back into the field, so the field and the "q" parameter
 * stay in step whichever side is changed. Encoding writes the token, then the base class appends
 * the parameters.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.header.AcceptEncodingHeader;
import javax.sip.header.Encoding;

public class AcceptEncodingHeaderImpl extends ParameterizedHeaderBase implements AcceptEncodingHeader, Encoding
{
   private String encoding;


   public AcceptEncodingHeaderImpl()
   {
      super("Accept-Encoding");

      // The no-argument form defaults the token to "identity".
      setEncoding("identity");
   }


   public AcceptEncodingHeaderImpl(String encoding)
   {
      super("Accept-Encoding");

      setEncoding(encoding);
   }


   protected AcceptEncodingHeaderImpl(AcceptEncodingHeaderImpl other)
   {
      super(other);

      this.encoding = other.encoding;
      this.qValue = other.qValue;
   }


   public void setEncoding(String encoding)
   {
      this.encoding = encoding;
   }


   public String getEncoding()
   {
      return encoding;
   }


   public void setQValue(float qValue) throws InvalidArgumentException
   {
      // Accepted values are 0 to 1 inclusive, plus -1, which means no q-value; 1.5 or -0.2 throw.
      if((qValue < 0 || qValue > 1) && qValue != -1)
         throw new InvalidArgumentException("invalid q-value: " + qValue);

      this.qValue = qValue;

      try
      {
         // For 0.5 the "q" parameter is stored as "0.5"; -1 removes it instead. Failures here are
         // dropped, and the field keeps the new value.
         if(qValue == -1f)
            deleteParameter("q");
         else
            storeParameter("q",Float.toString(qValue),false);
      }
      catch(Exception e)
      {
         // ignored
      }
   }


   public float getQValue()
   {
      return qValue;
   }


   protected void parameterUpdated(NameValue p) throws ParseException
   {
      if(p.getName().equalsIgnoreCase("q"))
      {
         try
         {
            // An unparsable or out-of-range "q", such as "abc" or "2", surfaces as a
            // ParseException at offset 0.
            setQValue(Float.parseFloat(p.getValue()));
         }
         catch(Exception e)
         {
            throw new ParseException("invalid q-value: " + p.getValue(),0);
         }
      }
   }


   protected void parameterRemoved(String name)
   {
      if(name.equalsIgnoreCase("q"))
      {
         qValue = -1f;
      }
   }


   public boolean equals(Object obj)
   {
      if(obj == null)
         return false;
      if(obj == this)
         return true;

      if(obj instanceof AcceptEncodingHeaderImpl)
      {
         AcceptEncodingHeaderImpl other = (AcceptEncodingHeaderImpl)obj;
         // Token comparison ignores case, so "GZIP" equals "gzip"; the base class compares the
         // rest.
         return encoding.equalsIgnoreCase(other.encoding) && super.equals(other);
      }

      return false;
   }


   public EncodeBuffer encodeBody(EncodeBuffer writer)
   {
      writer.append(encoding);

      return super.encodeBody(writer);
   }


   public AcceptEncodingHeaderImpl clone()
   {
      return new AcceptEncodingHeaderImpl(this);
   }


   /**
    * Stays -1 until a q-value is set or parsed.
    */
   private float qValue = -1f;
}
