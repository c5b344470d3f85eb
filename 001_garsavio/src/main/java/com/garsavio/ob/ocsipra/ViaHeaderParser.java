/*
 * Parses a Via header value into a ViaHeaderImpl. It reads, in order, the protocol name
 * (case-insensitive), the version and the transport separated by slashes, then the host and port,
 * then the parameters.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class ViaHeaderParser
      extends AbstractHeaderParser
{
   @Override
   protected HeaderObject parse(HeaderLexer hb)
         throws ParseException
   {
      hb.expect("SIP", false);
      hb.consumeSlash();
      hb.expect("2.0");
      hb.consumeSlash();
      String transport = hb.token();
      // Unlike skipWhitespace, this throws when the next character is not SP, HTAB or CR, so a gap
      // before the host is required.
      hb.skipLinearWhitespace();
      HostPort hostPort = hb.hostPort(false);
      if (hostPort == null) {
         throw new ParseException("Could not find Via hostport", 0);
      }

      ViaHeaderImpl via = new ViaHeaderImpl(hostPort.getHost(), hostPort.getPort(), transport);
      parseParameters(hb, via);
      return via;
   }
}
