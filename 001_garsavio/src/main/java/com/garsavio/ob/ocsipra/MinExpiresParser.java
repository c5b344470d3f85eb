/*
 * Reads one integer into a MinExpires header in place of the Expires parsing it inherits, and
 * reports a value MinExpires rejects as a ParseException at offset 0.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

class MinExpiresParser extends ExpiresHeaderParser {
    @Override
    public HeaderObject parse(final HeaderLexer buf) throws ParseException {
        try {
            return new MinExpires(buf.intToken());
        } catch (InvalidArgumentException e) {
            throw new ParseException("invalid Min-Expires value", 0);
        }
    }
}
