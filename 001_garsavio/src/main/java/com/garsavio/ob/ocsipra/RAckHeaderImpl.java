/*
 * Holds the three values of a RAck header, checks each one in its setter, and writes them out as
 * the header body. The constructor runs the setters, so a new header obeys the same ranges as a
 * changed one. clone goes through the copy constructor.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.header.RAckHeader;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;

/**
 * The RAck header (RFC 3262): "rseq cseq method", acknowledging a reliable provisional response.
 */
public class RAckHeaderImpl extends BaseHeader implements RAckHeader {
    private long rseq;
    private long cseq;
    private String method;

    public RAckHeaderImpl(long rseq, long cseq, String method) throws InvalidArgumentException, ParseException {
        super("RAck");
        // The values are checked in the order RSeq, CSeq, method; the first bad value throws and
        // no header is made.
        setRSeq(rseq);
        setCSeq(cseq);
        setMethod(method);
    }

    protected RAckHeaderImpl(RAckHeaderImpl other) {
        super(other);
        this.rseq = other.rseq;
        this.cseq = other.cseq;
        this.method = other.method;
    }

    @Override
    public RAckHeaderImpl clone() {
        return new RAckHeaderImpl(this);
    }

    @Override
    public long getRSeq() {
        return rseq;
    }

    @Override
    public void setRSeq(long rseq) throws InvalidArgumentException {
        // Uses RSeqHeaderImpl's range check, so RSeq and RAck headers accept the same RSeq values.
        this.rseq = RSeqHeaderImpl.checkSeq(rseq);
    }

    @Override
    public long getCSeq() {
        return cseq;
    }

    @Override
    public void setCSeq(long cseq) throws InvalidArgumentException {
        if (cseq < CSeqHeaderImpl.MIN_CSEQ || cseq > CSeqHeaderImpl.MAX_CSEQ) {
            throw new InvalidArgumentException("invalid sequence number: " + cseq);
        }
        this.cseq = cseq;
    }

    @Override
    public int getRSeqNumber() {
        // Narrows to int, so an RSeq above 2^31 - 1 comes back negative.
        return (int) rseq;
    }

    @Override
    public void setRSeqNumber(int rseq) throws InvalidArgumentException {
        // A negative int widens to a negative long, which the range check rejects.
        setRSeq(rseq);
    }

    @Override
    public int getCSeqNumber() {
        return (int) cseq;
    }

    @Override
    public void setCSeqNumber(int cseq) throws InvalidArgumentException {
        setCSeq(cseq);
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public void setMethod(String method) throws ParseException {
        if (method == null || method.length() == 0) {
            throw new ParseException("invalid method", 0);
        }
        this.method = method;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RAckHeaderImpl)) {
            return false;
        }
        RAckHeaderImpl that = (RAckHeaderImpl) other;
        // The method is compared ignoring case, so INVITE and invite match.
        return rseq == that.rseq && cseq == that.cseq && method.equalsIgnoreCase(that.method);
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // For example, rseq 1, cseq 314 and INVITE give "1 314 INVITE".
        return buffer.append(Long.toString(rseq)).append(' ').append(Long.toString(cseq)).append(' ').append(method);
    }
}
