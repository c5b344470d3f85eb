/*
 * Holds one RSeq value, checked on every set, and writes it as the header body in decimal.
 * checkSeq also serves RAckHeaderImpl.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.header.RSeqHeader;

import javax.sip.InvalidArgumentException;

/**
 * The RSeq header (RFC 3262): 1 to 2^32 - 1.
 */
public class RSeqHeaderImpl extends BaseHeader implements RSeqHeader {
    private long seq;

    public RSeqHeaderImpl(long seq) throws InvalidArgumentException {
        super("RSeq");
        // The constructor goes through the setter, so an out-of-range value throws and no header
        // is made.
        setSeq(seq);
    }

    protected RSeqHeaderImpl(RSeqHeaderImpl other) {
        super(other);
        this.seq = other.seq;
    }

    @Override
    public RSeqHeaderImpl clone() {
        return new RSeqHeaderImpl(this);
    }

    @Override
    public long getSeq() {
        return seq;
    }

    @Override
    public void setSeq(long seq) throws InvalidArgumentException {
        this.seq = checkSeq(seq);
    }

    /**
     * Narrows to int, so values above 2^31 - 1 come back negative.
     */
    @Override
    public int getSequenceNumber() {
        return (int) seq;
    }

    @Override
    public void setSequenceNumber(int seq) throws InvalidArgumentException {
        // A negative int widens to a negative long and is rejected, so this setter reaches only 1
        // to 2^31 - 1.
        setSeq(seq);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RSeqHeaderImpl && seq == ((RSeqHeaderImpl) other).seq;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        return buffer.append(Long.toString(seq));
    }

    static long checkSeq(long seq) throws InvalidArgumentException {
        // Zero and negative values fail the lower bound; the upper bound is
        // CSeqHeaderImpl.MAX_CSEQ.
        if (seq < 1 || seq > CSeqHeaderImpl.MAX_CSEQ) {
            throw new InvalidArgumentException("invalid sequence number: " + seq);
        }
        return seq;
    }
}
