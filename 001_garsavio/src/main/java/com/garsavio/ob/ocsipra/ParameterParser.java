/*
 * Base for parsing authentication headers: a scheme token, then comma-separated name=value
 * parameters stored into DigestAuthParams.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

abstract class ParameterParser extends AbstractHeaderParser {
    /**
     * Reads an authentication scheme, such as Digest.
     */
    protected String parseScheme(HeaderLexer lex) throws ParseException {
        return lex.token();
    }

    /**
     * Loops until input runs out. A value opening with a double quote is read as a quoted string,
     * any other as a token, and a comma is consumed only when more input follows.
     */
    protected void parseParameters(HeaderLexer lex, DigestAuthParams params) throws ParseException {
        lex.skipWhitespace();
        while (lex.hasMore()) {
            String name = lex.token();

            lex.consumeEquals();

            if (lex.peek() == '"') {
                params.setParameter(name, lex.quotedString());
            } else {
                // an unquoted value is read as a plain token
                String value = lex.token();
                params.setParameter(name, value);
            }

            lex.skipWhitespace();
            if (lex.hasMore()) {
                lex.consumeComma();
            }
        }
    }


}
