/*
 * Holds the type, body length and transaction id that StunDecoder.decodeHeader reads and checks;
 * decodeMessage then slices the body by getBodyLength, dispatches on getType and passes
 * getTransactionId on to the message it builds.
 */
package com.garsavio.ob.ocsipra;

/**
 * The fixed 20-byte header of a received STUN message.
 */
public class StunHeader {

    private final short type;
    /**
     * Unsigned, from 0 to 65535, and a multiple of four once the decoder has accepted it.
     */
    private final int bodyLength;
    private final StunTransactionId transactionId;

    StunHeader(short type, int bodyLength, StunTransactionId transactionId) {
        this.type = type;
        this.bodyLength = bodyLength;
        this.transactionId = transactionId;
    }

    public short getType() {
        return type;
    }

    public int getBodyLength() {
        return bodyLength;
    }

    public StunTransactionId getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return "StunHeader[type=0x" + Integer.toHexString(type & 0xffff) + ",length=" + bodyLength
                + ",id=" + transactionId + "]";
    }
}
