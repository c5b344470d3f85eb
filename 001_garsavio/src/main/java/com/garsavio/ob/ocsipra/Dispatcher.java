package com.garsavio.ob.ocsipra;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Work dispatching interface: an executor that can also report whether it is idle.
 */
public interface Dispatcher extends Executor {

    /**
     * Execute the given {@code task}.
     *
     * @param task the task to execute.
     */
    @Override
    void execute(Runnable task);

    /**
     * Test whether the dispatcher is idle.
     *
     * @return true if the dispatcher is idle.
     */
    boolean isIdle();

    /**
     * Writes the value of a STUN XOR-MAPPED-ADDRESS attribute (RFC 5389 section 15.2): a reserved
     * byte, the family (1 for IPv4, 2 for IPv6), then port and address XORed with the magic cookie
     * and transaction id.
     */
    static void writeAddress(ByteBuffer buffer, InetSocketAddress address, StunTransactionId transactionId) {
        byte[] mask = StunMessage.xorMask(transactionId);
        byte[] bytes = address.getAddress().getAddress();
        buffer.put((byte) 0);
        buffer.put((byte) (bytes.length == 4 ? 1 : 2));
        buffer.putShort((short) (address.getPort() ^ (mask[0] << 8 | mask[1] & 0xff)));
        for (int i = 0; i < bytes.length; i++) {
            buffer.put((byte) (bytes[i] ^ mask[i]));
        }
    }
}
