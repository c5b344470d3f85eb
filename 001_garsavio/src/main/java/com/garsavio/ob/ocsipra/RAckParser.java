/*
 * Reads two long tokens and a method token, skipping linear whitespace between them, and builds
 * the header from them. An InvalidArgumentException from the header constructor becomes a
 * ParseException at offset 0 that carries it as its cause.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

/**
 * Parses an RAck: the RSeq and CSeq numbers and the method, separated by whitespace.
 */
class RAckParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        long rseq = lexer.longToken();
        lexer.skipLinearWhitespace();
        long cseq = lexer.longToken();
        lexer.skipLinearWhitespace();
        String method = lexer.token();
        try {
            return new RAckHeaderImpl(rseq, cseq, method);
        } catch (InvalidArgumentException e) {
            throw (ParseException) new ParseException(e.getMessage(), 0).initCause(e);
        }
    }
}
