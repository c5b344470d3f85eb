/*
 * Parses a Warning header value as an integer code, a word and a quoted string, separated by
 * spaces, into a WarningHeaderImpl.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

class WarningParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        int code = lexer.intToken();
        lexer.consumeSpace();
        String method = lexer.word();
        lexer.consumeSpace();
        String agent = lexer.quotedString();
        try {
            return new WarningHeaderImpl(code, method, agent);
        } catch (InvalidArgumentException e) {
            // A value the header rejects is rethrown as a ParseException with error offset 0, so
            // the lexer's position is not reported.
            throw new ParseException(e.getMessage(), 0);
        }
    }
}
