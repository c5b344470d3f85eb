/*
 * Turns every header into an UnsupportedHeaderImpl built from input.token(), with no further
 * parsing.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class SimpleHeaderParser extends AbstractHeaderParser {
        @Override
        protected HeaderObject parse(HeaderLexer input) throws ParseException {
                return new UnsupportedHeaderImpl(input.token());
        }
}
