package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parses "type/subtype" and parameters, into a Content-Type or, for a media range, an Accept
 * header.
 */
class MediaTypeParser extends AbstractHeaderParser {
    private final boolean accept;

    /**
     * @param accept true to build Accept headers, false for Content-Type.
     */
    MediaTypeParser(boolean accept) {
        this.accept = accept;
    }

    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        String type = lexer.token();
        lexer.consumeSlash();
        String subType = lexer.token();
        MediaTypeHeader header = accept ? new AcceptHeaderImpl(type, subType) : new ContentTypeHeaderImpl(type, subType);
        parseParameters(lexer, header);
        return header;
    }
}
