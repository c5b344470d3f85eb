/*
 * Builds an AcceptEncodingHeaderImpl from lexer input, taking a leading token only when input
 * remains, then reads any parameters into it through parseParameters.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parser for headers taking a value and optional name-values.
 */
class AcceptEncodingParser extends AbstractHeaderParser
{
  protected HeaderObject parse(HeaderLexer input) throws ParseException
  {
    // Empty input yields a header with no value instead of calling token().
    AcceptEncodingHeaderImpl result = !input.hasMore() ?
        new AcceptEncodingHeaderImpl() :
        new AcceptEncodingHeaderImpl(input.token());

    parseParameters(input, result);
    return result;
  }
}
