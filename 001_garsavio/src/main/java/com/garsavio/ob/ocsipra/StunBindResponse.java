/*
 * Encodes a STUN binding response for a transaction whose body is one XOR-mapped-address
 * attribute; the superclass receives the message type and transaction ID, and writeBody adds the
 * attribute.
 */
package com.garsavio.ob.ocsipra;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class StunBindResponse extends StunMessage {
    public final static short BINDING_RESPONSE_TYPE = (short) 0x0101;

    public final static short XOR_MAPPED_ADDRESS_TYPE = 0x20;

    private final InetSocketAddress mappedAddress;

    public StunBindResponse(StunTransactionId transactionId, InetSocketAddress mappedAddress) {
        super(BINDING_RESPONSE_TYPE, transactionId);
        this.mappedAddress = mappedAddress;
    }

    public InetSocketAddress getMappedAddress() {
        return mappedAddress;
    }

    @Override
    protected void writeBody(ByteBuffer buff) {
        buff.putShort(XOR_MAPPED_ADDRESS_TYPE);
        // The two-byte length is filled in after the address is written: mark records its slot,
        // the address goes in past it, and the length is then patched, so an 8-byte address leaves
        // pos at mark + 10 and stores 8.
        int mark = buff.position();

        // set the length later
        buff.position(mark + 2);

        Dispatcher.writeAddress(buff, mappedAddress, getTransactionId());

        int pos = buff.position();
        buff.position(mark);
        buff.putShort((short) (pos - mark - 2));
        // Moves the position back past the attribute so later writes follow it.
        buff.position(pos);
    }

    @Override
    public String toString() {
        return "BindResponse[" + getTransactionId() + ",xor-mapped-address=" + mappedAddress + "]";
    }
}
