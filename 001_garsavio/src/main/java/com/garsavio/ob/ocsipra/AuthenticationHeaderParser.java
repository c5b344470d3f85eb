package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parser for authentication headers: a scheme, then comma-separated parameters. The creator
 * builds the header for the scheme.
 *
 */
class AuthenticationHeaderParser extends ParameterParser
{
    private final HeaderCreator<String> creator;

    AuthenticationHeaderParser(HeaderCreator<String> creator)
    {
        this.creator = creator;
    }

    /**
     * Parses the supplied string to an authentication header instance.
     *
     * @param buffer a buffer containing the string to parse.
     */
    @Override
    protected HeaderObject parse(final HeaderLexer buffer) throws ParseException
    {
        // The scheme comes first in the header text, so it is read before the parameters, which
        // are then parsed into the same header.
        final DigestAuthParams digestAuhtHeader = (DigestAuthParams) creator.create(parseScheme(buffer));
        parseParameters(buffer, digestAuhtHeader);
        return digestAuhtHeader;
    }
}
