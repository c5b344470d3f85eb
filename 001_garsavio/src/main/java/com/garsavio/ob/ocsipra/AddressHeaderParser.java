package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.address.Address;

/**
 * Parser for address headers: an address, then parameters. The header is built by the creator
 * given for the header's name; subclasses that build their own header use the no-arg
 * constructor.
 */
class AddressHeaderParser extends AbstractHeaderParser
{
    private final HeaderCreator<Address> creator;

    AddressHeaderParser()
    {
        this(null);
    }

    AddressHeaderParser(HeaderCreator<Address> creator)
    {
        this.creator = creator;
    }

    /**
     * Builds the header from the address, then fills in its parameters. ParseException
     * propagates to the caller.
     */
    @Override
    protected HeaderObject parse(HeaderLexer in) throws ParseException
    {
        HeaderObject ret = creator.create(parseAddress(in));
        parseParameters(in, (NameValueParameters) ret);
        return ret;
    }
}
