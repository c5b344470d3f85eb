package com.garsavio.javax.sip.header;

import javax.sip.InvalidArgumentException;

/**
 * RAck with the full 32-bit unsigned range of RFC 3262.
 */
public interface RAckHeader extends javax.sip.header.RAckHeader {
    long getRSeq();

    void setRSeq(long rseq) throws InvalidArgumentException;

    long getCSeq();

    void setCSeq(long cseq) throws InvalidArgumentException;
}
