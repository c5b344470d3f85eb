package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Tokenizer;

public class RPRecord extends DnsRecord
{
   /**
    * Empty instance for newEmpty, filled later by readFrom or parseFrom.
    */
   RPRecord()
   {
   }


   DnsRecord newEmpty()
   {
      return new RPRecord();
   }


   public RPRecord(DnsName name, int dclass, long ttl, DnsName mailbox, DnsName textDomain)
   {
      super(name,17,dclass,ttl);

      this.mailbox = checkName("mailbox",mailbox);
      this.textDomain = checkName("textDomain",textDomain);
   }


   void readFrom(DnsByteReader r) throws IOException
   {
      // Mailbox comes before the text domain, the same order used for parsing, text output and
      // toWire.
      mailbox = new DnsName(r);
      textDomain = new DnsName(r);
   }


   void parseFrom(Tokenizer st, DnsName origin) throws IOException
   {
      mailbox = st.getName(origin);
      textDomain = st.getName(origin);
   }


   String rdataToString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append(mailbox);
      sb.append(" ");
      sb.append(textDomain);
      return sb.toString();
   }


   public DnsName getMailbox()
   {
      return mailbox;
   }


   public DnsName getTextDomain()
   {
      return textDomain;
   }


   void toWire(WireWriter out, HeaderIndexTable c, boolean canonical)
   {
      // Names are written with null in place of c, so the table passed in is not used for them.
      mailbox.toWire(out,null,canonical);
      textDomain.toWire(out,null,canonical);
   }


   private DnsName mailbox;
   private DnsName textDomain;
}
