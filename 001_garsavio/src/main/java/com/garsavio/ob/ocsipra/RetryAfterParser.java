package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

/**
 *  Parses instances of RETRY_AFTER.
 */
class RetryAfterParser extends AddressHeaderParser
{
    @Override
    public HeaderObject parse(HeaderLexer lexer) throws ParseException
    {
        // The delay is read as an integer. A value that RetryAfterHeaderImpl rejects becomes a
        // ParseException at offset 0.
        int age = lexer.intToken();
        RetryAfterHeaderImpl retryAfter;
        try
        {
            retryAfter = new RetryAfterHeaderImpl(age);
        }
        catch(InvalidArgumentException e)
        {
            throw new ParseException("invalid retry-after value: " + age, 0);
        }

        // The optional comment is read after the delay, and the parameters are read last.
        String comment = lexer.comment();
        if(comment != null)
        {
            retryAfter.setComment(comment);
        }

        parseParameters(lexer, retryAfter);
        return retryAfter;
    }
}
