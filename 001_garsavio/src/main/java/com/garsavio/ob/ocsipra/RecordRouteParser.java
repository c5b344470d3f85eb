/*
 * Parses a Record-Route header value as an address followed by its parameters, both added to one
 * RecordRouteHeaderImpl.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class RecordRouteParser extends AbstractHeaderParser
{
    @Override
    protected HeaderObject parse(HeaderLexer input) throws ParseException
    {
        final RecordRouteHeaderImpl hdr = new RecordRouteHeaderImpl(parseAddress(input));
        parseParameters(input, hdr);
        return hdr;
    }
}
