/*
 * Identifies one reliable provisional response by its RSeq and CSeq as long values. It can be
 * built from a RAck header or read from a stream, and it compares by both numbers.
 */
package com.garsavio.ob.ocsipra;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.sip.header.RAckHeader;

/**
 * Names one reliable provisional response: its RSeq and the CSeq of the request it answers, as a
 * PRACK's RAck header does. Used as a map and set key.
 */
final class RAckInfo
{
    private final long rseq;
    private final long cseq;

    RAckInfo(long rseq, long cseq)
    {
        this.rseq = rseq;
        this.cseq = cseq;
    }

    RAckInfo(RAckHeader header)
    {
        // Headers of the package's own RAck type give long values. Other headers give int numbers,
        // which the 0xFFFFFFFFL mask reads as unsigned, so -1 becomes 4294967295.
        this(header instanceof com.garsavio.javax.sip.header.RAckHeader
                ? ((com.garsavio.javax.sip.header.RAckHeader)header).getRSeq() : header.getRSeqNumber() & 0xFFFFFFFFL,
             header instanceof com.garsavio.javax.sip.header.RAckHeader
                ? ((com.garsavio.javax.sip.header.RAckHeader)header).getCSeq() : header.getCSeqNumber() & 0xFFFFFFFFL);
    }

    RAckInfo(DataInput in) throws IOException
    {
        this(in.readLong(), in.readLong());
    }

    void write(DataOutput out) throws IOException
    {
        // Writes two longs, RSeq then CSeq, the order that the DataInput constructor reads them
        // back.
        out.writeLong(rseq);
        out.writeLong(cseq);
    }

    long getRSeq()
    {
        return rseq;
    }

    long getCSeq()
    {
        return cseq;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof RAckInfo && ((RAckInfo)other).rseq == rseq && ((RAckInfo)other).cseq == cseq;
    }

    @Override
    public int hashCode()
    {
        // For example, rseq 1 and cseq 2 hash to 33.
        return (int)(rseq * 31 + cseq);
    }

    @Override
    public String toString()
    {
        return "RAck[rseq=" + rseq + ",cseq=" + cseq + "]";
    }
}
