package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parses a Call-ID: a word, with an optional "@" and a second word.
 */
class CallIdParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer input) throws ParseException {
        String callId = input.word();
        if (input.hasMore() && input.peek() == '@') {
            input.nextChar();
            callId = callId + "@" + input.word();
        }
        return new CallIdHeaderImpl(callId);
    }
}
