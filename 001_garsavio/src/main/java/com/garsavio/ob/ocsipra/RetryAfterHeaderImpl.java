/*
 * Holds a Retry-After value as a non-negative number of seconds and an optional comment.
 * Parameters such as duration are kept in the base class's parameter store. encodeBody writes the
 * seconds and the comment, then hands the buffer to the base class for the parameters.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.header.RetryAfterHeader;

/**
 * The Retry-After header: seconds, an optional comment, then parameters such as duration.
 */
public class RetryAfterHeaderImpl extends ParameterizedHeaderBase implements RetryAfterHeader {
    /**
     * Never negative: the constructor and setRetryAfter both reject values below zero.
     */
    private int retryAfter;
    /**
     * Null means no comment, and then encodeBody writes no parentheses.
     */
    private String comment;

    public RetryAfterHeaderImpl(int retryAfter) throws InvalidArgumentException {
        super("Retry-After");
        setRetryAfter(retryAfter);
    }

    protected RetryAfterHeaderImpl(RetryAfterHeaderImpl other) {
        super(other);
        this.retryAfter = other.retryAfter;
        this.comment = other.comment;
    }

    @Override
    public RetryAfterHeaderImpl clone() {
        return new RetryAfterHeaderImpl(this);
    }

    @Override
    public int getRetryAfter() {
        return retryAfter;
    }

    @Override
    public void setRetryAfter(int retryAfter) throws InvalidArgumentException {
        if (retryAfter < 0) {
            throw new InvalidArgumentException("invalid Retry-After: " + retryAfter);
        }
        this.retryAfter = retryAfter;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) throws ParseException {
        this.comment = comment;
    }

    /**
     * @return the duration parameter, or -1 when absent.
     */
    @Override
    public int getDuration() {
        String duration = getParameter(DURATION_PARAM);
        // If the stored text is not an integer, Integer.parseInt throws NumberFormatException
        // here.
        return duration == null ? -1 : Integer.parseInt(duration);
    }

    @Override
    public void setDuration(int duration) throws InvalidArgumentException {
        if (duration < 0) {
            throw new InvalidArgumentException("invalid duration: " + duration);
        }
        // Zero is accepted; the value is stored as decimal text, which getDuration parses back.
        storeParameter(DURATION_PARAM, Integer.toString(duration));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RetryAfterHeaderImpl)) {
            return false;
        }
        RetryAfterHeaderImpl that = (RetryAfterHeaderImpl) other;
        // Two headers are equal only when their seconds, their comments and the base class's
        // comparison all match; two null comments count as equal.
        return retryAfter == that.retryAfter && (comment == null ? that.comment == null : comment.equals(that.comment))
                && super.equals(that);
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // For 120 seconds with the comment "busy", this writes "120 (busy)" before any parameters.
        buffer.append(Integer.toString(retryAfter));
        if (comment != null) {
            buffer.append(" (").append(comment).append(')');
        }
        return super.encodeBody(buffer);
    }
}
