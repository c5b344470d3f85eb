/*
 * Parses a CSeq header value into a sequence number and a method token, separated by linear
 * whitespace.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

class CSeqParser extends AbstractHeaderParser {

    @Override
    public HeaderObject parse(HeaderLexer lexer) throws ParseException {
        long seqNumber = lexer.longToken();
        lexer.skipLinearWhitespace();
        String method = lexer.token();
        try {
            return new CSeqHeaderImpl(seqNumber, method);
        } catch (InvalidArgumentException e) {
            // If the header constructor rejects the values, the error becomes a ParseException at
            // offset 0 with the original exception kept as its cause.
            throw (ParseException)new ParseException(e.getMessage(), 0).initCause(e);
        }
    }
    
}
