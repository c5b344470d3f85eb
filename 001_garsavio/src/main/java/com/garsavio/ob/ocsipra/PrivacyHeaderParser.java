package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class PrivacyHeaderParser extends HeaderParser2 {

    @Override
    protected HeaderObject parse(HeaderInput input) throws ParseException {

        try {
            PrivacyHeaderImpl header = new PrivacyHeaderImpl(input.readToken());

            input.skipSpaces();
            while (input.hasMore() && input.peekChar() == ';') {
                input.advance();
                header.addPrivacyValue(input.readToken());
            }

            return header;

        } catch (IllegalArgumentException e) {
            throw new ParseException("invalid Privacy header: " + e.getMessage(), 0);
        }
    }


}
