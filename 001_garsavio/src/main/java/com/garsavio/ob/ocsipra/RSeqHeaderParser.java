/*
 * Turns an RSeq header body into a header object by reading one long token from the lexer.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

class RSeqHeaderParser extends AbstractHeaderParser
{
    @Override
    public HeaderObject parse(HeaderLexer lexer) throws ParseException
    {
        try {
            return new RSeqHeaderImpl(lexer.longToken());
        } catch (InvalidArgumentException e) {
            // A value the header rejects surfaces as a ParseException at offset 0.
            throw new ParseException("invalid RSeq header", 0);
        }
    }
}
