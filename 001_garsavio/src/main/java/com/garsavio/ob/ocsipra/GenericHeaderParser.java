/*
 * Reads one token from the lexer and returns a GenericHeader named by it.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class GenericHeaderParser extends AddressHeaderParser {

    @Override
    public HeaderObject parse(HeaderLexer input) throws ParseException {
        String name = input.token();
        return new GenericHeader(name);
    }

}
