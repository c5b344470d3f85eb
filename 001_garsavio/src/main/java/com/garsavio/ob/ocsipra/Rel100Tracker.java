package com.garsavio.ob.ocsipra;

/**
 * The RSeq order of the reliable provisional responses received for one request (RFC 3262).
 */
interface Rel100Tracker
{
    /**
     * @return true for the next response in order; false for a retransmission or one out of order,
     *         which is dropped
     */
    boolean acceptRel100(long rseq);

    /** The RSeq of the last accepted response. */
    long getRSeq();
}
