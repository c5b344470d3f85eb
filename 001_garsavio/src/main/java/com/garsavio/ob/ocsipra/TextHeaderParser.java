/*
 * Parses a header by reading the rest of the line as text and wrapping it in a SubjectHeaderImpl.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class TextHeaderParser extends AddressHeaderParser {

    @Override
    public HeaderObject parse(HeaderLexer scanner) throws ParseException {
        return new SubjectHeaderImpl(scanner.readLine().toString());
    }

}
