package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Decodes the STUN messages this stack handles: Binding requests, and Binding success responses
 * with their XOR-MAPPED-ADDRESS (RFC 5389). It holds no state, so one instance serves everyone.
 */
public class StunDecoder {

    private static final StunDecoder instance = new StunDecoder();

    public static StunDecoder getInstance() {
        return instance;
    }

    /**
     * Reads the 20-byte header at the buffer's position.
     *
     * @throws IOException if the header is not that of an RFC 5389 message
     */
    public StunHeader decodeHeader(ByteBuffer buffer) throws IOException {
        short type = buffer.getShort();
        int length = buffer.getShort() & 0xffff;
        int cookie = buffer.getInt();
        StunTransactionId id = new StunTransactionId(buffer);
        if ((type & 0xc000) != 0 || cookie != StunMessage.MAGIC_COOKIE || length % 4 != 0) {
            throw new IOException("not a STUN message: type=0x" + Integer.toHexString(type & 0xffff)
                    + ", cookie=0x" + Integer.toHexString(cookie) + ", length=" + length);
        }
        return new StunHeader(type, length, id);
    }

    /**
     * Reads the body that follows the header; the buffer must hold all of it.
     *
     * @throws IOException for a message type this stack does not handle, or a malformed body
     */
    public StunMessage decodeMessage(ByteBuffer buffer, StunHeader header) throws IOException {
        ByteBuffer body = buffer.slice();
        body.limit(header.getBodyLength());
        buffer.position(buffer.position() + header.getBodyLength());

        switch (header.getType()) {
            case StunBindRequest.REQUEST_TYPE:
                StunBindRequest request = new StunBindRequest();
                request.decode(header, body);
                return request;

            case StunBindResponse.BINDING_RESPONSE_TYPE:
                // Attributes are type, length and value, each value padded to four bytes.
                while (body.remaining() >= 4) {
                    short type = body.getShort();
                    int length = body.getShort() & 0xffff;
                    if (length > body.remaining()) {
                        break;
                    }
                    if (type == StunBindResponse.XOR_MAPPED_ADDRESS_TYPE) {
                        return new StunBindResponse(header.getTransactionId(),
                                readAddress(body, header.getTransactionId()));
                    }
                    body.position(body.position() + Math.min(body.remaining(), (length + 3) & ~3));
                }
                throw new IOException("STUN Binding response without XOR-MAPPED-ADDRESS");

            default:
                throw new IOException("unsupported STUN message type 0x" + Integer.toHexString(header.getType() & 0xffff));
        }
    }

    private static InetSocketAddress readAddress(ByteBuffer value, StunTransactionId id) throws IOException {
        value.get(); // reserved
        byte family = value.get();
        byte[] mask = StunMessage.xorMask(id);
        int port = (value.getShort() ^ (mask[0] << 8 | mask[1] & 0xff)) & 0xffff;
        byte[] address = new byte[family == 1 ? 4 : family == 2 ? 16 : 0];
        if (address.length == 0 || value.remaining() < address.length) {
            throw new IOException("bad XOR-MAPPED-ADDRESS");
        }
        value.get(address);
        for (int i = 0; i < address.length; i++) {
            address[i] ^= mask[i];
        }
        return new InetSocketAddress(InetAddress.getByAddress(address), port);
    }
}
