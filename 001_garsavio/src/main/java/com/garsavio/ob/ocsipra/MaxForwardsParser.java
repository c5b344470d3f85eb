/*
 * Reads one integer from the lexer into a Max-Forwards header, turning a value outside 0 to 255
 * into a ParseException at offset 0.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

class MaxForwardsParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        try {
            return new MaxForwardsHeaderImpl(lexer.intToken());
        } catch (InvalidArgumentException e) {
            throw new ParseException("invalid Max-Forwards value", 0);
        }
    }
}
