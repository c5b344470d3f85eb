/*
 * Models a Session-Expires header: an integer interval of at least 90 seconds followed by
 * parameters, with the refresher parameter mirrored in a SessionRefresher field. setRefresher
 * writes both the parameter and the field, while the parameterUpdated and parameterRemoved
 * callbacks keep the field in step when parameters change through the base class. encodeBody
 * writes the interval first and then lets the base class append the parameters.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.sessiontimer.SessionExpiresHeader;
import com.garsavio.javax.sip.sessiontimer.SessionRefresher;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

/**
 * A Session-Expires SIP header, representing the interval and refresher values
 * for SIP session timers.
 */
public class SessionExpiresHeaderImpl extends ParameterizedHeaderBase implements SessionExpiresHeader, ExtensionHeader {

    public SessionExpiresHeaderImpl(int interval) {
        super("Session-Expires");
        setInterval(interval);
    }

    protected SessionExpiresHeaderImpl(SessionExpiresHeaderImpl copy) {
        super(copy);
        this.interval = copy.interval;
        this.refresher = copy.refresher;
    }

    @Override
    public SessionExpiresHeaderImpl clone() {
        return new SessionExpiresHeaderImpl(this);
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Values below 90 are refused: 60 throws and leaves the old interval in place, while 90 is
     * accepted. The constructor goes through this check, so it cannot build an instance below 90.
     */
    public void setInterval(int interval) throws IllegalArgumentException {
        if (interval < 90) {
            throw new IllegalArgumentException("interval must be at least 90s");
        }
        this.interval = interval;
    }

    public SessionRefresher getRefresher() {
        return refresher;
    }

    @Override
    public void setRefresher(SessionRefresher refresher) {
        if (refresher == null) {
            throw new NullPointerException("refresher");
        } else if (refresher == SessionRefresher.NONE) {
            deleteParameter("refresher");
        } else {
            storeParameter("refresher", refresher.toString(), false);
        }
        this.refresher = refresher;
    }

    @Override
    protected void parameterUpdated(NameValue param) throws ParseException {
        String name = param.getName();
        String value = param.getValue();
        if (name.equalsIgnoreCase("refresher")) {
            // A missing or empty value is treated as no refresher, and the parameter is dropped.
            if ((value == null) || (value.length() == 0)) {
                deleteParameter("refresher");
                this.refresher = SessionRefresher.NONE;
            } else if (value.equalsIgnoreCase("uac")) {
                this.refresher = SessionRefresher.UAC;
            } else if (value.equalsIgnoreCase("uas")) {
                this.refresher = SessionRefresher.UAS;
            } else {
                throw new ParseException("refresher must be uac or uas: " + value, 0);
            }
        }
    }

    @Override
    protected void parameterRemoved(String name) {
        if (name.equalsIgnoreCase("refresher")) {
            this.refresher = SessionRefresher.NONE;
        }
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        buffer.append(String.valueOf(interval));

        return super.encodeBody(buffer);
    }

    @Override
    protected void setValueFromHeader(HeaderObject header) throws ParseException {
        super.setValueFromHeader(header);
        this.interval = ((SessionExpiresHeaderImpl) header).interval;
        this.refresher = ((SessionExpiresHeaderImpl) header).refresher;
    }

    private int interval;

    private SessionRefresher refresher = SessionRefresher.NONE;
}
