package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parses a Contact value: the wildcard "*", or an address and its parameters.
 */
class WildCardHeaderParser extends AbstractHeaderParser {

    public HeaderObject parse(HeaderLexer lexer) throws ParseException {
        // A wildcard header stands alone, with no address or parameters.
        if (lexer.peek() == '*') {
            lexer.nextChar();
            return new ContactHeaderImpl(WildcardContact.WILDCARD);
        }
        ContactHeaderImpl contact = new ContactHeaderImpl(parseAddress(lexer));
        parseParameters(lexer, contact);
        return contact;
    }

}
