/*
 * Wraps the language range read by the inherited parseLanguageRange in a
 * ContentLanguageHeaderImpl; a ParseException while reading reaches the caller.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parses one Content-Language tag.
 */
class ContentLanguageParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        return new ContentLanguageHeaderImpl(parseLanguageRange(lexer));
    }
}
