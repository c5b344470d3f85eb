/*
 * In-Reply-To header carrying one Call-ID string, written out unchanged as the header body.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.InReplyToHeader;

public class InReplyToHeaderImpl extends BaseHeader implements InReplyToHeader
{
   public InReplyToHeaderImpl(String callId) throws ParseException
   {
      super("In-Reply-To");

      setCallId(callId);
   }


   protected InReplyToHeaderImpl(InReplyToHeaderImpl other)
   {
      super(other);

      // The copy refers to the same String, which is immutable.
      this.callId = other.callId;
   }


   public InReplyToHeaderImpl clone()
   {
      return new InReplyToHeaderImpl(this);
   }


   public String getCallId()
   {
      return callId;
   }


   public void setCallId(String callId) throws ParseException
   {
      // Stored as given; the declared ParseException is never thrown here.
      this.callId = callId;
   }


   public boolean equals(Object obj)
   {
      if(obj == null)
         return false;
      if(obj == this)
         return true;

      if(obj instanceof InReplyToHeaderImpl)
      {
         InReplyToHeaderImpl other = (InReplyToHeaderImpl)obj;
         // Case-sensitive comparison, so "abc@host" and "ABC@host" differ.
         return callId.equals(other.callId);
      }

      return false;
   }


   public EncodeBuffer encodeBody(EncodeBuffer writer)
   {
      return writer.append(callId);
   }


   private String callId;
}
