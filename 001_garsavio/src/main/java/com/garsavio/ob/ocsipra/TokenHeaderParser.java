package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class TokenHeaderParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        // The value is read as one token; no parameters are parsed here.
        return new TokenHeader(lexer.token());
    }
}
