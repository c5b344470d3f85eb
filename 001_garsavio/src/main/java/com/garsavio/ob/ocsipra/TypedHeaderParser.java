/*
 * Parses an address followed by its parameters into a ToHeaderImpl, using the address and
 * parameter helpers inherited from AddressHeaderParser.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class TypedHeaderParser extends AddressHeaderParser {

    @Override
    public HeaderObject parse(HeaderLexer scanner) throws ParseException {
        ToHeaderImpl header = new ToHeaderImpl(parseAddress(scanner));
        parseParameters(scanner, header);
        return header;
    }

}
