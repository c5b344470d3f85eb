package com.garsavio.ob.ocsipra;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The 96-bit transaction id of a STUN message (RFC 5389 section 6).
 */
public final class StunTransactionId {

    static final int LENGTH = 12;

    private static final SecureRandom random = new SecureRandom();

    private final byte[] id;

    /**
     * A new random id.
     */
    StunTransactionId() {
        id = new byte[LENGTH];
        random.nextBytes(id);
    }

    /**
     * Reads the id from the next 12 bytes of the buffer.
     */
    StunTransactionId(ByteBuffer buffer) {
        id = new byte[LENGTH];
        buffer.get(id);
    }

    void write(ByteBuffer buffer) {
        buffer.put(id);
    }

    byte[] getBytes() {
        return id.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StunTransactionId && Arrays.equals(id, ((StunTransactionId) other).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        return HexUtil.toHex(id);
    }
}
