package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class TokenHeaderParser extends HeaderParser2 {

    @Override
    protected HeaderObject parseHeader( HeaderInput in ) throws ParseException {
		// The whole header value is one token, so nothing is read after it.
		return new TokenHeaderImpl(in.token());
	}

}
