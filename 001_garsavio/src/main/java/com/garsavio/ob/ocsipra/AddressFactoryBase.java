package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.address.URI;

/**
 * Base class for parsers of headers whose value is a URI enclosed in angle
 * brackets (&lt; and &gt;), followed by parameters.
 */
abstract class AddressFactoryBase extends AbstractHeaderParser {

    /**
     * Parses the bracketed URI and its parameters.
     */
    @Override
    protected HeaderObject parse(HeaderLexer input) throws ParseException {
        input.consumeOpenAngle();
        // The first '>' ends the URI, so a URI containing '>' cannot be parsed here, and a missing
        // '>' fails with offset 0.
        int closeAnglePos = input.indexOf('>');
        if (closeAnglePos == -1) throw new ParseException("Expected \">\" after URI", 0);
        URI uri = UriParser.parse(input.subTokenizer(0, closeAnglePos));
        input.advance(closeAnglePos);
        input.consumeCloseAngle();
        UriBody header = createHeader(uri);

        // Parameters are parsed into the object from createHeader, which must accept them.
        parseParameters(input, header);

        return header;
    }

    /**
     * Creates a new header object of the appropriate type for the given URI.
     */
    protected abstract UriBody createHeader(URI uri);
}
