package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parses a header value into a ContentEncoding header.
 */
class ContentEncodingParser extends AbstractHeaderParser {

    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        // Only one token from the lexer becomes the ContentEncoding value.
        return new ContentEncoding(lexer.token());
    }

}
