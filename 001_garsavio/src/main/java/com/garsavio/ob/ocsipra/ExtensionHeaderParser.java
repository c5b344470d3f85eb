package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class ExtensionHeaderParser extends HeaderParser2 {
	@Override
	public HeaderObject parseHeader(HeaderInput in) throws ParseException {
		// The header name is the first token, and parseCommon reads the rest into the header.
		ExtensionHeaderImpl e = new ExtensionHeaderImpl(in.token());
		parseCommon(in, e);
		return e;
	}
}
