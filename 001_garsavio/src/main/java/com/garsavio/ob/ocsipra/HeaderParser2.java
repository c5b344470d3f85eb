package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parser for address headers.
 */
class HeaderParser2 extends HeaderParser7
{
    /**
     * Builds the header from the raw value, then fills it from the input. ParseException
     * propagates to the caller.
     */
    @Override
    public HeaderObject parse(HeaderInput in) throws ParseException
    {
        AddressHeaderImpl ret = new AddressHeaderImpl(in.getValue());
        parseInto(in, ret);
        return ret;
    }
}
