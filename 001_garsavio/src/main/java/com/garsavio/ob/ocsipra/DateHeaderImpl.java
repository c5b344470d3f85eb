package com.garsavio.ob.ocsipra;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.sip.header.DateHeader;

/**
 * The Date header, written in GMT as "Sat, 13 Nov 2010 23:29:00 GMT".
 */
public class DateHeaderImpl extends BaseHeader implements DateHeader {
    private Calendar date;

    public DateHeaderImpl(Calendar date) {
        super("Date");
        this.date = date;
    }

    protected DateHeaderImpl(DateHeaderImpl other) {
        super(other);
        this.date = (Calendar) other.date.clone();
    }

    @Override
    public DateHeaderImpl clone() {
        return new DateHeaderImpl(this);
    }

    @Override
    public Calendar getDate() {
        return date;
    }

    @Override
    public void setDate(Calendar date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateHeaderImpl && date.getTimeInMillis() == ((DateHeaderImpl) other).date.getTimeInMillis();
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        return buffer.append(dateFormat().format(date.getTime()));
    }

    /**
     * The format of DATE_FORMAT in GMT with English names; a new one each time, as a
     * SimpleDateFormat may not be shared between threads.
     */
    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(GMT_ZONE));
        return format;
    }
}
