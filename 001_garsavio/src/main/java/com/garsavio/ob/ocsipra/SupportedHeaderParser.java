/*
 * Parses a Supported header by reading one token from the lexer and wrapping it in a
 * SupportedHeaderImpl.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class SupportedHeaderParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer buffer) throws ParseException {
        return new SupportedHeaderImpl(buffer.token());
    }
}
