/*
 * Keeps the state in its own field and the expires, retry-after and reason values as stored
 * parameters of the parameterized-header base. The two numeric values pass through intParameter
 * and setIntParameter, which store them as decimal strings and parse them back on reading.
 * encodeBody writes the state first, then lets the base append the parameters.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.header.SubscriptionStateHeader;

/**
 * The Subscription-State header (RFC 3265): a state, then the expires, retry-after and reason
 * parameters. Absent numbers read as -1.
 */
public class SubscriptionStateHeaderImpl extends ParameterizedHeaderBase implements SubscriptionStateHeader {
    private String state;

    public SubscriptionStateHeaderImpl(String state) throws ParseException {
        super("Subscription-State");
        setState(state);
    }

    protected SubscriptionStateHeaderImpl(SubscriptionStateHeaderImpl other) {
        super(other);
        this.state = other.state;
    }

    @Override
    public SubscriptionStateHeaderImpl clone() {
        return new SubscriptionStateHeaderImpl(this);
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) throws ParseException {
        // No check is made on the value; the string is kept as given.
        this.state = state;
    }

    @Override
    public int getExpires() {
        return intParameter(EXPIRES_PARAM);
    }

    @Override
    public void setExpires(int expires) throws InvalidArgumentException {
        setIntParameter(EXPIRES_PARAM, expires);
    }

    @Override
    public int getRetryAfter() {
        return intParameter(RETRY_AFTER_PARAM);
    }

    @Override
    public void setRetryAfter(int retryAfter) throws InvalidArgumentException {
        setIntParameter(RETRY_AFTER_PARAM, retryAfter);
    }

    @Override
    public String getReasonCode() {
        return getParameter(REASON_PARAM);
    }

    @Override
    public void setReasonCode(String reasonCode) throws ParseException {
        storeParameter(REASON_PARAM, reasonCode);
    }

    private int intParameter(String name) {
        String value = getParameter(name);
        // An absent parameter gives -1, and a stored value that is not a decimal int makes
        // parseInt throw NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }

    private void setIntParameter(String name, int value) throws InvalidArgumentException {
        // Negative values are refused, which keeps -1 free to mean absent: setExpires(-1) throws
        // rather than storing a value the getter could not tell apart from none.
        if (value < 0) {
            throw new InvalidArgumentException("invalid " + name + ": " + value);
        }
        storeParameter(name, Integer.toString(value));
    }

    @Override
    public boolean equals(Object other) {
        // The state compares ignoring case, so "Active" equals "active"; the parameters are
        // compared by the base.
        return other instanceof SubscriptionStateHeaderImpl && super.equals(other)
                && state.equalsIgnoreCase(((SubscriptionStateHeaderImpl) other).state);
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // The state has to go first, ahead of whatever the base appends for the parameters.
        buffer.append(state);
        return super.encodeBody(buffer);
    }
}
