/*
 * Parses an Expires header body as one integer token of delta-seconds, turning a value
 * ExpiresHeaderImpl rejects into a ParseException at offset 0.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

class ExpiresHeaderParser extends SimpleHeaderParser {
    //ExpiresHeader      =  "Expires" HCOLON delta-seconds

    @Override
    public HeaderObject parse(final HeaderLexer buf) throws ParseException {
        try {
            return new ExpiresHeaderImpl(buf.intToken());
        } catch (InvalidArgumentException e) {
            throw new ParseException("invalid Expires value", 0);
        }
    }
}
