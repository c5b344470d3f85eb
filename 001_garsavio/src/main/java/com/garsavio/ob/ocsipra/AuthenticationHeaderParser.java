package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parser for authentication headers.
 *
 */
class AuthenticationHeaderParser extends AbstractHeaderParser
{
    /**
     * Parses the supplied string to an authentication header instance.
     *
     * @param buffer a buffer containing the string to parse.
     */
    @Override
    protected HeaderObject parseHeader(final HeaderLexer buffer) throws ParseException
    {
        // The scheme comes first in the header text, so it is read before the parameters, which
        // are then parsed into the same header.
        final AuthenticationHeaderImpl digestAuhtHeader = new AuthenticationHeaderImpl(parseScheme(buffer));
        parseParameters(buffer, digestAuhtHeader);
        return digestAuhtHeader;
    }
}
