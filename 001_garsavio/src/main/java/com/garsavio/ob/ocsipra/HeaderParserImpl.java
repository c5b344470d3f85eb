package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * A parser for a header consisting of a value followed by parameters.
 */
class HeaderParserImpl extends AbstractHeaderParser
{
	/**
	 * Returns a parsed header from the header-lexer.
	 *
	 * @param headerLexer the lexer instance
	 * @return the parsed header
	 * @throws ParseException on error
	 */
	@Override
	public HeaderObject parse(HeaderLexer headerLexer)
		throws ParseException
	{
		// The value is read first, which leaves the lexer at the parameters. These are then parsed
		// into the same header.
		ReplyToHeaderImpl header = new ReplyToHeaderImpl(parseAddress(headerLexer));
		parseParameters(headerLexer, header);
		return header;
	}
}
