/*
 * Takes the text from the lexer's readLine without further parsing and wraps it in an
 * OrganizationHeaderImpl.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class RawHeaderParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(final HeaderLexer buf) throws ParseException {
        return new OrganizationHeaderImpl(buf.readLine().toString());
    }
}
