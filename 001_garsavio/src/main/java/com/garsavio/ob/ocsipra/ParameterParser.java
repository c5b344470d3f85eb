package com.garsavio.ob.ocsipra;

import java.text.ParseException;

abstract class ParameterParser extends HeaderParser {

    /**
     * Reads comma-separated name=value pairs such as realm="x", nonce=abc. A comma is consumed
     * only when more input follows.
     */
    protected void parseParameters(HeaderLexer lex, DigestAuthParams params) throws ParseException {
        lex.skipWhitespace();
        while (lex.hasMore()) {
            String name = lex.readToken();

            lex.consumeEquals();

            if (lex.peekChar() == '"') {
                params.setParameter(name, lex.readQuotedString());
            } else {
                // an unquoted value is read as a plain token
                String value = lex.readToken();
                params.setParameter(name, value);
            }

            lex.skipWhitespace();
            if (lex.hasMore()) {
                lex.consumeComma();
            }
        }
    }


}
