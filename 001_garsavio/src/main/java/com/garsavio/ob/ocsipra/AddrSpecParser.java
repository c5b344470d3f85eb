package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

/**
 * Parses a token with an optional "@" host part into an In-Reply-To header.
 */
class AddrSpecParser extends AbstractHeaderParser {


    @Override
    protected HeaderObject parseHeader(HeaderInput input) throws ParseException {
        // The result is the token alone, or "token@host" when a host part follows.
        String token = input.readToken();
        if(input.hasHostPart()) {
            input.consume('@');
            String hostPart = input.readToken();
            token = token+"@"+hostPart;
        }
        return new InReplyToHeaderImpl(token);
    }

}
