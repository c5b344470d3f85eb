/*
 * Reads an integer, a '.', and another integer from the lexer, then builds a MIME-Version header,
 * turning a negative part into a ParseException at offset 0.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

/**
 * Parses a MIME-Version, "major.minor".
 */
class MimeVersionParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        int major = lexer.intToken();
        lexer.expectChar('.');
        try {
            return new MimeVersionHeaderImpl(major, lexer.intToken());
        } catch (InvalidArgumentException e) {
            throw new ParseException("invalid MIME-Version", 0);
        }
    }
}
