package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

/**
 *  Parses instances of RETRY_AFTER.
 */
class RetryAfterParser extends HeaderParser2
{
    @Override
    public HeaderObject parse(HeaderLexer lexer) throws ParseException
    {
        // The delay is read as an integer. A value that RetryAfterHeader2 rejects becomes a
        // ParseException at offset 0.
        int age = lexer.readInt();
        RetryAfterHeader2 retryAfter;
        try
        {
            retryAfter = new RetryAfterHeader2(age);
        }
        catch(InvalidArgumentException e)
        {
            throw new ParseException("invalid retry-after value: " + age, 0);
        }

        // The optional comment is read after the delay, and the parameters are read last.
        String comment = lexer.readComment();
        if(comment != null)
        {
            retryAfter.setComment(comment);
        }

        parseParameters(lexer, retryAfter);
        return retryAfter;
    }
}
