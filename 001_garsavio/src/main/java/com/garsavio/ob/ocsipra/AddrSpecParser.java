package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parses a token with an optional "@" host part into an In-Reply-To header.
 */
class AddrSpecParser extends AbstractHeaderParser {


    @Override
    protected HeaderObject parse(HeaderLexer input) throws ParseException {
        // The result is the token alone, or "token@host" when a host part follows.
        String token = input.token();
        if(input.hasMore() && input.peek() == '@') {
            input.expectChar('@');
            String hostPart = input.token();
            token = token+"@"+hostPart;
        }
        return new InReplyToHeaderImpl(token);
    }

}
