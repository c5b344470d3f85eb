package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parser for headers whose value is a token and parameters, such as Event or Reason. The creator
 * builds the header from the token.
 */
class ExtensionHeaderParser extends AddressHeaderParser {
	private final HeaderCreator<String> creator;

	ExtensionHeaderParser(HeaderCreator<String> creator) {
		this.creator = creator;
	}

	@Override
	public HeaderObject parse(HeaderLexer in) throws ParseException {
		// The first token is the header's value, and parseParameters reads the rest into the header.
		HeaderObject e = creator.create(in.token());
		parseParameters(in, (NameValueParameters) e);
		return e;
	}
}
