package com.garsavio.javax.sip.header;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.header.HeaderFactory;

/**
 * The stack's header factory: JAIN SIP's, plus RSeq and RAck with long sequence numbers.
 */
public interface OCHeaderFactory extends HeaderFactory {
    RSeqHeader createRSeqHeader(long rseq) throws InvalidArgumentException;

    RAckHeader createRAckHeader(long rseq, long cseq, String method) throws InvalidArgumentException, ParseException;
}
