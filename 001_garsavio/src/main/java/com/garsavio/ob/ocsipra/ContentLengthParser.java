/*
 * Parses a Content-Length header from a single integer token.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

class ContentLengthParser extends AbstractHeaderParser {

    @Override
    public HeaderObject parse(HeaderLexer lexer) throws ParseException {
        try {
            return new ContentLengthHeaderImpl(lexer.intToken());
        } catch (InvalidArgumentException ex) {
            // The constructor's message and cause are dropped; the caller sees only a fixed text
            // at offset 0.
            throw new ParseException("invalid Content-Length value", 0);
        }
    }
    
}
