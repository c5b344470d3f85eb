/*
 * Reads the rest of the header line and parses it with DateHeaderImpl's GMT format, so a Date
 * header is read in the same pattern it is written in.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Parses a Date such as "Sat, 13 Nov 2010 23:29:00 GMT".
 */
class DateParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone(UriFactory.GMT_ZONE));
        date.setTime(DateHeaderImpl.dateFormat().parse(lexer.readLine().toString()));
        return new DateHeaderImpl(date);
    }
}
