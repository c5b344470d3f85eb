/*
 * Parses a From header by reading its address, then the parameters after it, into one
 * FromHeaderImpl.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class FromParser extends AddressHeaderParser {
  @Override
  public HeaderObject parse(HeaderLexer input) throws ParseException {
    FromHeaderImpl header = new FromHeaderImpl(parseAddress(input));
    parseParameters(input, header);
    return header;
  }
}
