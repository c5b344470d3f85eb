/*
 * Builds an empty AuthenticationInfo and lets the inherited parseParameters fill it from the
 * lexer; a ParseException reaches the caller and no header is returned.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parser for Authentication-Info: comma-separated parameters, with no scheme.
 */
class AuthenticationInfoParser extends ParameterParser {
    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        AuthenticationInfo header = new AuthenticationInfo();
        parseParameters(lexer, header);
        return header;
    }
}
