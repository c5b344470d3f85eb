/*
 * DNS resource record holding two names, a mailbox and a text domain, read and written through the
 * dnsjava wire and text formats. Both formats carry the mailbox first, then the text domain.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

public class RPRecord extends DnsRecord
{
   RPRecord()
   {
   }


   /**
    * Gives the base class a blank instance to fill from wire or text input.
    */
   DnsRecord newEmpty()
   {
      return new RPRecord();
   }


   public RPRecord(Name name, int dclass, long ttl, Name mailbox, Name textDomain)
   {
      // Type code 17 is passed to the base class with the owner name, class and TTL.
      super(name,17,dclass,ttl);

      this.mailbox = checkName("mailbox",mailbox);
      this.textDomain = checkName("textDomain",textDomain);
   }


   protected void rrFromWire(DNSInput r) throws IOException
   {
      mailbox = new Name(r);
      textDomain = new Name(r);
   }


   protected void rdataFromString(Tokenizer st, Name origin) throws IOException
   {
      mailbox = st.getName(origin);
      textDomain = st.getName(origin);
   }


   protected String rrToString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append(mailbox);
      sb.append(" ");
      // The text form is the two names separated by one space.
      sb.append(textDomain);
      return sb.toString();
   }


   public Name getMailbox()
   {
      return mailbox;
   }


   public Name getTextDomain()
   {
      return textDomain;
   }


   protected void rrToWire(DNSOutput out, Compression c, boolean canonical)
   {
      // Null compression writes both names in full, even when a compression table is passed in.
      mailbox.toWire(out,null,canonical);
      textDomain.toWire(out,null,canonical);
   }


   private Name mailbox;
   private Name textDomain;
}
