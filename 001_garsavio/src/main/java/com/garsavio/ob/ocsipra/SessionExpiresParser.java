package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parses Session-Expires: the interval, then parameters, of which refresher sets the refresher.
 */
class SessionExpiresParser extends AbstractHeaderParser {
  @Override
  protected HeaderObject parse(HeaderLexer input) throws ParseException {
    try {
      SessionExpiresHeaderImpl header = new SessionExpiresHeaderImpl(input.intToken());
      parseParameters(input, header);
      return header;
    } catch (IllegalArgumentException ex) {
      throw new ParseException("invalid Session-Expires header: " + ex.getMessage(), 0);
    }
  }
}
