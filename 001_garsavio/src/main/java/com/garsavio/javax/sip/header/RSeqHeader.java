package com.garsavio.javax.sip.header;

import javax.sip.InvalidArgumentException;

/**
 * RSeq with the full 32-bit unsigned range of RFC 3262.
 */
public interface RSeqHeader extends javax.sip.header.RSeqHeader {
    long getSeq();

    void setSeq(long seq) throws InvalidArgumentException;
}
