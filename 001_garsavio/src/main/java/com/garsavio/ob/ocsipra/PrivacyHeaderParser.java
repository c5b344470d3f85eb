/*
 * Reads the first privacy value as a token, then each further value after a ';', skipping
 * whitespace only before the first separator. An IllegalArgumentException from the header is
 * rethrown as a ParseException at offset 0.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class PrivacyHeaderParser extends AddressHeaderParser {

    @Override
    protected HeaderObject parse(HeaderLexer input) throws ParseException {

        try {
            PrivacyHeaderImpl header = new PrivacyHeaderImpl(input.token());

            input.skipWhitespace();
            while (input.hasMore() && input.peek() == ';') {
                input.nextChar();
                header.addPrivacyValue(input.token());
            }

            return header;

        } catch (IllegalArgumentException e) {
            throw new ParseException("invalid Privacy header: " + e.getMessage(), 0);
        }
    }


}
