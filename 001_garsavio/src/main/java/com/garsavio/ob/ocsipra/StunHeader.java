package com.garsavio.ob.ocsipra;

/**
 * The fixed 20-byte header of a received STUN message.
 */
public class StunHeader {

    private final short type;
    private final int bodyLength;
    private final TransactionId2 transactionId;

    StunHeader(short type, int bodyLength, TransactionId2 transactionId) {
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

    public TransactionId2 getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return "StunHeader[type=0x" + Integer.toHexString(type & 0xffff) + ",length=" + bodyLength
                + ",id=" + transactionId + "]";
    }
}
