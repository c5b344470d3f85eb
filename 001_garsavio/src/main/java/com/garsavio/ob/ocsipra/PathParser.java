/*
 * Parses a Path header by reading one address and then its parameters into a PathHeaderImpl.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class PathParser extends AbstractHeaderParser {
  @Override
  protected HeaderObject parse(HeaderLexer input) throws ParseException {
    PathHeaderImpl header = new PathHeaderImpl(parseAddress(input));
    parseParameters(input, header);
    return header;
  }
}
