/*
 * Parses an icid-value header: a required name-value pair followed by optional parameters.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class IcidValueParser extends AbstractHeaderParser {

    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        final NameValue icidValue = parseNameValue(lexer, "icid-value");
        String value = icidValue.getValue();
        // A missing value reaches this check as an empty string, because NameValue stores an
        // unspecified value that way.
        if (value == null || value.length() == 0) throw new ParseException("icid-value not present at " + lexer, 0);
        // The encoded form is used, so a quoted value keeps its quotes.
        final IcidHeaderImpl result = new IcidHeaderImpl(icidValue.getEncodedValue());
        parseParameters(lexer, result);
        return result;
    }

}
