/*
 * Runs SipMessageParser over the INVITE text below in three input forms: a String, a datagram
 * ByteBuffer (second argument false) and a stream ByteBuffer (true). Datagram parsing takes one
 * message from the buffer. Stream parsing can return null to wait for more bytes, and parseHeaders
 * and parseBody split the work so the body can arrive later. Header values are parsed only when
 * first read, so bad values surface as LazyParsingException at that point. Encoding to bytes and
 * reparsing must give the same text, and compact header names are kept or changed per header.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsavio.javax.sip.LazyParsingException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ListIterator;

import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Test;

/**
 * Parsing messages from datagrams and streams, lazy header parsing, and encoding back.
 */
public class SipMessageParserTest {

    /**
     * Shared with SipFactoriesTest. Via and Contact each carry two comma-separated values,
     * X-Custom is unknown and holds a comma, and Content-Length 5 covers exactly "v=0\r\n"; the
     * trailing "." is one byte past the declared body.
     */
    static final String INVITE = "INVITE sip:bob@biloxi.example.com SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP pc33.atlanta.example.com;branch=z9hG4bK776asdhds, SIP/2.0/TCP 10.0.0.1:5070\r\n"
            + "Max-Forwards: 70\r\n"
            + "To: Bob <sip:bob@biloxi.example.com>\r\n"
            + "From: \"Alice\" <sip:alice@atlanta.example.com>;tag=1928301774\r\n"
            + "Call-ID: a84b4c76e66710@pc33.atlanta.example.com\r\n"
            + "CSeq: 314159 INVITE\r\n"
            + "Contact: <sip:alice@pc33.atlanta.example.com>;expires=60, sip:alice@10.0.0.1\r\n"
            + "X-Custom: anything, goes\r\n"
            + "Content-Type: application/sdp\r\n"
            + "Content-Length: 5\r\n"
            + "\r\n"
            + "v=0\r\n.";

    static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsesDatagram() throws Exception {
        ByteBuffer datagram = bytes(INVITE);
        // false selects datagram parsing, which stops at the end of the declared body.
        SipRequest request = (SipRequest) SipMessageParser.getInstance().parseMessage(datagram, false);

        assertEquals(Request.INVITE, request.getMethod());
        assertEquals("biloxi.example.com", ((SipURI) request.getRequestURI()).getHost());
        assertEquals("z9hG4bK776asdhds", request.getVia().getBranch());
        assertEquals(70, request.getMaxForwards().getMaxForwards());
        assertEquals("Alice", request.getFrom().getAddress().getDisplayName());
        assertEquals("1928301774", request.getFrom().getTag());
        assertEquals(314159L, request.getCSeq().getSeqNumber());
        assertEquals("a84b4c76e66710@pc33.atlanta.example.com", request.getCallId().getCallId());
        assertEquals("sdp", request.getContentType().getContentSubType());
        assertArrayEquals("v=0\r\n".getBytes(StandardCharsets.US_ASCII), request.getRawContent());

        ListIterator vias = request.getHeaders(ViaHeader.NAME);
        // The first Via has no port and reads -1; the second keeps 5070, so the two values of one
        // Via line become separate headers, in order.
        assertEquals(-1, ((ViaHeader) vias.next()).getPort());
        assertEquals(5070, ((ViaHeader) vias.next()).getPort());
        ListIterator contacts = request.getHeaders(ContactHeader.NAME);
        assertEquals(60, ((ContactHeader) contacts.next()).getExpires());
        assertEquals("10.0.0.1", ((SipURI) ((ContactHeader) contacts.next()).getAddress().getURI()).getHost());

        // An unrecognised header is kept as raw text, not split at its comma, and its name is
        // listed.
        assertEquals("anything, goes", request.getUnparsedHeaderValue("X-Custom"));
        assertEquals("X-Custom", request.getUnrecognizedHeaders().next());
        // the byte after the declared body is left for the caller
        assertEquals(1, datagram.remaining());
    }

    @Test
    public void datagramWithoutContentLengthTakesTheRestAsBody() throws Exception {
        // With no Content-Length in datagram mode, everything after the blank line ("body")
        // becomes the content.
        Response response = (Response) SipMessageParser.getInstance().parseMessage(bytes(
                "SIP/2.0 200 OK\r\nCall-ID: x\r\n\r\nbody"), false);
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getReasonPhrase());
        assertArrayEquals("body".getBytes(StandardCharsets.US_ASCII), response.getRawContent());
    }

    @Test
    public void streamParsingWaitsForMoreDataAndRewinds() throws Exception {
        SipMessageParser parser = SipMessageParser.getInstance();
        // Two copies of INVITE without its trailing "." placed end to end, so the stream holds
        // exactly two whole messages.
        byte[] two = (INVITE.substring(0, INVITE.length() - 1) + INVITE.substring(0, INVITE.length() - 1))
                .getBytes(StandardCharsets.UTF_8);
        // Offset just past the blank line that ends the first message's headers.
        int headersEnd = INVITE.indexOf("\r\n\r\n") + 4;
        // Sized for both messages, so every later put fits after compact.
        ByteBuffer stream = ByteBuffer.allocate(two.length);

        // part of the headers: nothing parsed, position unchanged
        stream.put(two, 0, 100).flip();
        // Because the position stays at 0, the compact below keeps all 100 bytes and appends the
        // rest after them.
        assertNull(parser.parseMessage(stream, true));
        assertEquals(0, stream.position());

        // all headers and part of the body: the body waits at its start
        stream.compact().put(two, 100, headersEnd + 2 - 100).flip();
        // The buffer now holds the headers plus 2 of the 5 body bytes; parseHeaders consumes
        // exactly the headers and the blank line.
        SipMessage message = parser.parseHeaders(stream, true);
        assertEquals(headersEnd, stream.position());
        // parseBody needs all 5 bytes, so with 2 it returns null without consuming them.
        assertNull(parser.parseBody(stream, message, true));
        assertEquals(headersEnd, stream.position());

        // the rest of the first message and all of the second
        stream.compact().put(two, headersEnd + 2, two.length - headersEnd - 2).flip();
        // compact drops the consumed headers, moving the 2 body bytes to index 0. parseBody
        // resumes from the buffer's current position, not from where the headers ended, and now
        // reads all 5.
        assertArrayEquals("v=0\r\n".getBytes(StandardCharsets.US_ASCII), parser.parseBody(stream, message, true).getRawContent());
        // The second message starts right after the first body and uses every remaining byte.
        SipMessage second = parser.parseMessage(stream, true);
        assertEquals(message.getCallId(), second.getCallId());
        assertFalse(stream.hasRemaining());
    }

    @Test
    public void streamMessageNeedsContentLength() {
        // In stream mode a message without Content-Length has no known end, so parsing fails
        // instead of waiting.
        ByteBuffer stream = bytes("OPTIONS sip:x SIP/2.0\r\nCall-ID: a\r\n\r\n");
        try {
            SipMessageParser.getInstance().parseMessage(stream, true);
            fail();
        } catch (ParseException expected) {
            // The position is restored to 0 even on failure.
            assertEquals(0, stream.position());
        }
    }

    @Test
    public void badHeaderFailsOnlyWhenRead() throws Exception {
        // Breaks the CSeq number and gives the request URI a non-numeric port; the parse itself
        // still succeeds.
        SipRequest request = (SipRequest) SipMessageParser.getInstance().parseMessage(
                INVITE.replace("CSeq: 314159 INVITE", "CSeq: x INVITE").replace("sip:bob@biloxi", "sip:bob@biloxi:port"));
        // Untouched headers read normally.
        assertEquals("Alice", request.getFrom().getAddress().getDisplayName());
        try {
            request.getCSeq();
            fail();
        } catch (LazyParsingException e) {
            // The exception names the header whose value failed.
            assertEquals("CSeq", e.getHeaderName());
        }
        try {
            request.getRequestURI();
            fail();
        } catch (LazyParsingException e) {
            // The request URI is on the start line, not in a header, so the exception carries no
            // header name.
            assertFalse(e.hasHeaderName());
        }
        // the text is still there to be sent on
        assertTrue(request.toString().contains("CSeq: x INVITE\r\n"));
    }

    @Test
    public void encodesToBytesAndTextAndParsesBack() throws Exception {
        SipMessageParser parser = SipMessageParser.getInstance();
        // "Bøb" puts a non-ASCII character into the To display name.
        SipMessage parsed = parser.parseMessage(INVITE.replace("Bob <", "Bøb <"));
        // A change made after parsing must appear in both the encoded bytes and the text.
        parsed.getTo().setTag("x1");
        ByteBufferWriter writer = new ByteBufferWriter(16);
        parsed.encode(writer);
        ByteBuffer wire = writer.toByteBuffer();
        String text = parsed.toString();
        // duplicate gives the decode its own position, so wire stays unread for the parse below;
        // the bytes equal the message text in UTF-8.
        assertEquals(text, StandardCharsets.UTF_8.decode(wire.duplicate()).toString());

        // Reparsing the encoded bytes restores the non-ASCII name and the added tag.
        SipMessage again = parser.parseMessage(wire, false);
        assertEquals(text, again.toString());
        assertEquals("Bøb", again.getTo().getAddress().getDisplayName());
        assertEquals("x1", again.getTo().getTag());
        // The String parser gives the same text too.
        assertEquals(text, parser.parseMessage(text).toString());
    }

    @Test
    public void compactNames() throws Exception {
        // v, f, t, i, m and l are the compact names of Via, From, To, Call-ID, Contact and
        // Content-Length; CSeq is written in full.
        SipMessage message = SipMessageParser.getInstance().parseMessage("SIP/2.0 180 Ringing\r\n"
                + "v: SIP/2.0/UDP h;branch=z9hG4bK1\r\nf: <sip:a@h>;tag=1\r\nt: <sip:b@h>\r\ni: c1\r\n"
                + "CSeq: 1 INVITE\r\nm: <sip:a@h>\r\nl: 0\r\n\r\n");
        assertEquals("z9hG4bK1", message.getVia().getBranch());
        assertEquals("c1", message.getCallId().getCallId());
        assertEquals(0, message.getContentLength().getContentLength());
        // isCompact tracks, per header name, the form the message arrived in, and toString writes
        // each header back in that form.
        assertTrue(message.isCompact("Via"));
        assertFalse(message.isCompact("CSeq"));
        assertTrue(message.toString().contains("\r\nf: <sip:a@h>;tag=1\r\n"));

        // compactHeaders, called after setCompact, still writes From as "f", so it overrides the
        // earlier per-header choice.
        message.setCompact("From", false);
        message.compactHeaders();
        assertTrue(message.toString().contains("\r\nf: "));
        // A setCompact made afterwards does take effect, and Call-ID is written in full again.
        message.setCompact("Call-ID", false);
        assertTrue(message.toString().contains("\r\nCall-ID: c1\r\n"));
    }
}
