package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class StunCodecTest {

    /** The sample IPv4 Binding response of RFC 5769 section 2.2 (mapped address 192.0.2.1:32853). */
    private static final String RFC5769_RESPONSE =
            "0101003c2112a442b7e7a701bc34d686fa87dfae"
            + "8022000b7465737420766563746f7220"
            + "002000080001a147e112a643"
            + "000800142b91f599fd9e90c38c7489f92af9ba53f06be7d7"
            + "80280004c07d4c96";

    @Test
    public void bindingRequestIsAnsweredWithTheWireFormatOfRfc5389() throws Exception {
        StunDecoder decoder = StunDecoder.getInstance();

        // A Binding request as a peer sends it: the header alone, with the response's id.
        ByteBuffer wire = ByteBuffer.wrap(HexUtil.fromHex("000100002112a442b7e7a701bc34d686fa87dfae"));
        StunHeader header = decoder.decodeHeader(wire);
        StunMessage request = decoder.decodeMessage(wire, header);
        assertTrue(request instanceof StunBindRequest);

        InetSocketAddress mapped = new InetSocketAddress(InetAddress.getByName("192.0.2.1"), 32853);
        ByteBuffer out = ByteBuffer.allocate(256);
        new StunBindResponse(request.getTransactionId(), mapped).encode(out);
        out.flip();
        byte[] expected = HexUtil.fromHex("0101000c2112a442b7e7a701bc34d686fa87dfae002000080001a147e112a643");
        assertArrayEquals(expected, Arrays.copyOf(out.array(), out.limit()));

        // The RFC's response, with its other attributes around the address, decodes to the same.
        wire = ByteBuffer.wrap(HexUtil.fromHex(RFC5769_RESPONSE));
        StunBindResponse response = (StunBindResponse) decoder.decodeMessage(wire, decoder.decodeHeader(wire));
        assertEquals(mapped, response.getMappedAddress());
        assertEquals(request.getTransactionId(), response.getTransactionId());
        assertEquals(0, wire.remaining());

        // IPv6 addresses are masked with the transaction id as well.
        InetSocketAddress mapped6 = new InetSocketAddress(InetAddress.getByName("2001:db8:1234:5678:11:2233:4455:6677"), 32853);
        out.clear();
        new StunBindResponse(request.getTransactionId(), mapped6).encode(out);
        out.flip();
        assertEquals(mapped6, ((StunBindResponse) decoder.decodeMessage(out, decoder.decodeHeader(out))).getMappedAddress());
    }
}
