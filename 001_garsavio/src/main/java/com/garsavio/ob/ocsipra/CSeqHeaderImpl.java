/*
 * Holds a CSeq header: a sequence number checked against the unsigned 32-bit range and a non-empty
 * method name, encoded as "<number> <method>", for example "42 INVITE". The number has two views:
 * a long one that covers the whole range and an int one that narrows it.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.header.CSeqHeader;

public class CSeqHeaderImpl extends BaseHeader implements CSeqHeader
{
   public CSeqHeaderImpl(long seqnum, String method) throws ParseException, InvalidArgumentException
   {
      super("CSeq");

      setSeqNumber(seqnum);
      setMethod(method);
   }


   protected CSeqHeaderImpl(CSeqHeaderImpl other)
   {
      super(other);

      this.method = other.method;
      this.sequenceNumber = other.sequenceNumber;
   }


   public CSeqHeaderImpl clone()
   {
      return new CSeqHeaderImpl(this);
   }


   public String getMethod()
   {
      return method;
   }


   public void setMethod(String method) throws ParseException
   {
      // Null or empty method is rejected; no other syntax check is made.
      if(method == null || method.length() == 0)
         throw new ParseException("invalid method",0);

      this.method = method;
   }


   public void setSeqNumber(long sequenceNumber) throws InvalidArgumentException
   {
      // The range is 0 to 4294967295, so -1 or 4294967296 throws.
      if(sequenceNumber < MIN_CSEQ || sequenceNumber > MAX_CSEQ)
         throw new InvalidArgumentException("invalid sequence number: " + sequenceNumber);

      this.sequenceNumber = sequenceNumber;
   }


   public long getSeqNumber()
   {
      return sequenceNumber;
   }


   public int getSequenceNumber()
   {
      // Plain narrowing: 4294967295 comes back as -1 and 2147483648 as -2147483648.
      return (int)sequenceNumber;
   }


   public void setSequenceNumber(int sequenceNumber) throws InvalidArgumentException
   {
      // The int widens to long, so any negative int fails the lower bound.
      setSeqNumber(sequenceNumber);
   }


   public boolean equals(Object obj)
   {
      if(obj == null)
         return false;
      if(obj == this)
         return true;

      if(obj instanceof CSeqHeaderImpl)
      {
         CSeqHeaderImpl other = (CSeqHeaderImpl)obj;
         // Method case is ignored, so "invite" with 1 equals "INVITE" with 1.
         return method.equalsIgnoreCase(other.method) && sequenceNumber == other.sequenceNumber;
      }

      return false;
   }


   public EncodeBuffer encodeBody(EncodeBuffer writer)
   {
      return writer.append(String.valueOf(sequenceNumber)).append(' ').append(method);
   }


   private String method;
   private long sequenceNumber;


   static final long MIN_CSEQ = 0L;
   static final long MAX_CSEQ = 4294967295L;
}
