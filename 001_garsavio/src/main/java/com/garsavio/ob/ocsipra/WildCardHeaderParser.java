package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class WildCardHeaderParser extends AbstractHeaderParser {

    public HeaderObject parseHeaderList(HeaderLexer lexer) throws ParseException {
        WildCardHeaderList wildcard = new WildCardHeaderList(parseFirstHeader(lexer));
        // A wildcard header stands alone, so no further headers are parsed into the list.
        if (wildcard.isWildCard())
            return wildcard;
        
        // if not wildcard then parse the rest as a list
        parseRemainingHeaders(lexer, wildcard);
        return wildcard;
    }

}
