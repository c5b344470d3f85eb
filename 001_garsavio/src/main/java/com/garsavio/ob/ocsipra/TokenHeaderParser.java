package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parser for headers whose value is one token, built into the header by the given creator.
 */
class TokenHeaderParser extends AbstractHeaderParser {
    private final HeaderCreator<String> creator;

    TokenHeaderParser(HeaderCreator<String> creator) {
        this.creator = creator;
    }

    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        // The value is read as one token; no parameters are parsed here.
        return creator.create(lexer.token());
    }
}
