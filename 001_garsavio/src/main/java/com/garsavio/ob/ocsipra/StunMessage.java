package com.garsavio.ob.ocsipra;

import java.nio.ByteBuffer;

/**
 * A STUN message (RFC 5389): a 20-byte header (type, body length, magic cookie, transaction id)
 * followed by the attributes that the subclass writes in writeBody.
 */
public abstract class StunMessage {

    static final int MAGIC_COOKIE = 0x2112A442;

    static final int HEADER_LENGTH = 20;

    private final short type;
    private final StunAttributes attributes;
    private StunTransactionId transactionId;

    /**
     * A new message with a random transaction id.
     */
    protected StunMessage(short type, StunAttributes attributes) {
        this.type = type;
        this.attributes = attributes;
        this.transactionId = new StunTransactionId();
    }

    protected StunMessage(short type, StunTransactionId transactionId) {
        this.type = type;
        this.attributes = new StunAttributes();
        this.transactionId = transactionId;
    }

    public StunTransactionId getTransactionId() {
        return transactionId;
    }

    public StunAttributes getAttributes() {
        return attributes;
    }

    /**
     * Writes the whole message at the buffer's position.
     */
    public void encode(ByteBuffer buffer) {
        int start = buffer.position();
        buffer.putShort(type);
        buffer.putShort((short) 0);
        buffer.putInt(MAGIC_COOKIE);
        transactionId.write(buffer);
        writeBody(buffer);
        buffer.putShort(start + 2, (short) (buffer.position() - start - HEADER_LENGTH));
    }

    /**
     * Takes the transaction id from the received header, then reads the body.
     */
    void decode(StunHeader header, ByteBuffer body) {
        transactionId = header.getTransactionId();
        parseContent(body);
    }

    protected void parseContent(ByteBuffer buffer) {
    }

    protected void writeBody(ByteBuffer buffer) {
    }

    /**
     * The mask of XOR-MAPPED-ADDRESS: the magic cookie followed by the transaction id. An IPv4
     * address uses its first four bytes, the port its first two.
     */
    static byte[] xorMask(StunTransactionId transactionId) {
        ByteBuffer mask = ByteBuffer.allocate(4 + StunTransactionId.LENGTH);
        mask.putInt(MAGIC_COOKIE);
        transactionId.write(mask);
        return mask.array();
    }
}
