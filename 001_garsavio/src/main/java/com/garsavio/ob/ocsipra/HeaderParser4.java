package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class HeaderParser4 extends AbstractHeaderParser
{
    @Override
    protected HeaderObject parseHeader(HeaderInput input) throws ParseException
    {
        // The value must be parsed first, because the parameters follow it in the input.
        final ParameterizedHeader hdr = new ParameterizedHeader(parseHeaderValue(input));
        parseParameters(input, hdr);
        return hdr;
    }
}
