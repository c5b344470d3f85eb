package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class SimpleHeaderParser extends HeaderParser {
        @Override
        protected HeaderObject parseHeader(HeaderLexer input) throws ParseException {
                // The lexer's next token becomes the whole header, with no further parsing.
                return new ParsedHeader(input.token());
        }
}
