/*
 * Parses a timestamp header: a number, then an optional delay after linear whitespace, with either
 * one turned into a ParseException at offset 0 when malformed.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

class TimestampParser extends AddressHeaderParser {

    @Override
    public HeaderObject parse(HeaderLexer lexer) throws ParseException {
        String token = lexer.token();
        TimeStamp timeStamp;
        try {
            // A '.' picks float parsing, otherwise long; e.g. "123.5" gives TimeStamp(123.5f) and
            // "100" gives TimeStamp(100L).
            if (token.indexOf('.') != -1) {
                timeStamp = new TimeStamp(Float.parseFloat(token));
            } else {
                timeStamp = new TimeStamp(Long.parseLong(token));
            }
        } catch (NumberFormatException e) {
            throw new ParseException("invalid timestamp: " + token, 0);
        } catch (InvalidArgumentException e) {
            throw (ParseException) new ParseException("invalid timestamp: " + token, 0).initCause(e);
        }

        // Whitespace is skipped only if input remains, then a second check decides whether a delay
        // follows.
        if (lexer.hasMore()) {
            lexer.skipLinearWhitespace();
        }

        if (lexer.hasMore()) {
            token = lexer.token();
            try {
                // A lone "." sets delay 0; "0.25" goes to setDelay as a float and "3" goes to
                // setTimeDelay as an int.
                if (token.equals(".")) {
                    timeStamp.setTimeDelay(0);
                } else if (token.indexOf('.') != -1) {
                    timeStamp.setDelay(Float.parseFloat(token));
                } else {
                    timeStamp.setTimeDelay(Integer.parseInt(token));
                }
            } catch (NumberFormatException e) {
                throw new ParseException("invalid delay: " + token, 0);
            } catch (InvalidArgumentException e) {
                throw (ParseException) new ParseException("invalid delay: " + token, 0).initCause(e);
            }
        }

        return timeStamp;
    }
}
