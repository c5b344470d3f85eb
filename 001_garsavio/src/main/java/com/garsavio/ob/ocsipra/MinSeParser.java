/*
 * Parses a Min-SE header as an integer token followed by parameters; an IllegalArgumentException
 * raised while building it is rethrown as a ParseException at offset 0.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class MinSeParser extends AddressHeaderParser {
  @Override
  protected HeaderObject parse(HeaderLexer input) throws ParseException {
    try {
      MinSeHeaderImpl header = new MinSeHeaderImpl(input.intToken());
      parseParameters(input, header);
      return header;
    } catch (IllegalArgumentException ex) {
      throw new ParseException("invalid Min-SE header: " + ex.getMessage(), 0);
    }
  }
}
