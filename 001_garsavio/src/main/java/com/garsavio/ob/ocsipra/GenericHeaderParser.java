package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class GenericHeaderParser extends HeaderParser2 {

    @Override
    public HeaderObject parse(HeaderInput input) throws ParseException {
        String name = input.readToken();
        return new GenericHeader(name);
    }

}
