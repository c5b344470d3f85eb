/*
 * Builds SIP messages, headers and addresses through the JAIN SIP factory implementations, then
 * checks their text form, their parsed parts and how they change. invite gives each test a fresh
 * minimal INVITE, from which tests derive responses, set bodies, or print and reparse. The last
 * test parses the shared INVITE text from SipMessageParserTest, clones it and changes the copy, to
 * show that no part is shared with the original.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsavio.javax.sip.header.OCHeaderFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Test;

/**
 * Requests, responses, headers and addresses made through the JAIN SIP factories; bodies and
 * clones.
 */
public class SipFactoriesTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own factories.
     */
    private final AddressFactory addresses = new AddressFactoryImpl();
    private final OCHeaderFactory headers = new HeaderFactoryImpl();
    private final MessageFactory messages = new MessageFactoryImpl();

    private Request invite() throws Exception {
        SipURI uri = addresses.createSipURI("bob", "biloxi.example.com");
        Address from = addresses.createAddress("\"Alice\" <sip:alice@atlanta.example.com>");
        ViaHeader via = headers.createViaHeader("10.0.0.1", 5070, "UDP", "z9hG4bK74bf9");
        // Arguments come in the factory's order (Call-ID, CSeq, From, To, Via list, Max-Forwards),
        // but the expected text prints Via, Max-Forwards, To, From, Call-ID, CSeq. To has a null
        // tag, and without a body no Content-Length line is written.
        return messages.createRequest(uri, Request.INVITE, headers.createCallIdHeader("3848276298220188511@atlanta"),
                headers.createCSeqHeader(1L, Request.INVITE), headers.createFromHeader(from, "9fxced76sl"),
                headers.createToHeader(addresses.createAddress(uri), null), Arrays.asList(via),
                headers.createMaxForwardsHeader(70));
    }

    @Test
    public void createsRequestAndResponse() throws Exception {
        Request request = invite();
        assertEquals("INVITE sip:bob@biloxi.example.com SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 10.0.0.1:5070;branch=z9hG4bK74bf9\r\n"
                + "Max-Forwards: 70\r\n"
                + "To: <sip:bob@biloxi.example.com>\r\n"
                + "From: \"Alice\" <sip:alice@atlanta.example.com>;tag=9fxced76sl\r\n"
                + "Call-ID: 3848276298220188511@atlanta\r\n"
                + "CSeq: 1 INVITE\r\n\r\n", request.toString());

        // The response copies Via, CSeq and To from the request. initToTag then tags only the
        // response's To, and the request's To stays untagged, so To is copied rather than shared.
        SipResponse response = (SipResponse) messages.createResponse(Response.RINGING, request);
        response.initToTag();
        assertEquals("Ringing", response.getReasonPhrase());
        assertEquals(request.getHeader(ViaHeader.NAME), response.getHeader(ViaHeader.NAME));
        assertEquals(request.getHeader(CSeqHeader.NAME), response.getHeader(CSeqHeader.NAME));
        assertTrue(((ToHeader) response.getHeader(ToHeader.NAME)).getTag() != null);
        assertNull(((ToHeader) request.getHeader(ToHeader.NAME)).getTag());
        // A 180 to an INVITE is not an INVITE OK response; a 200 is.
        assertFalse(response.isInviteOKResponse());
        assertTrue(((SipResponse) messages.createResponse(Response.OK, request)).isInviteOKResponse());

        // Parsing the printed text and printing it again must give the same text, header order
        // included.
        Request parsed = messages.createRequest(request.toString());
        assertEquals(request.toString(), parsed.toString());
    }

    @Test
    public void createsHeadersAndAddresses() throws Exception {
        // "m" is the compact name of Contact; the expires parameter, display name and URI
        // transport parameter are all parsed from the one value.
        ContactHeader contact = (ContactHeader) headers.createHeader("m", "\"Bob\" <sip:bob@h;transport=tcp>;expires=30");
        assertEquals(30, contact.getExpires());
        assertEquals("Bob", contact.getAddress().getDisplayName());
        assertEquals("tcp", ((SipURI) contact.getAddress().getURI()).getTransportParam());

        // createHeaders splits a comma-separated Route value into one header per entry, and each
        // prints as its own Route line.
        List routes = headers.createHeaders("Route: <sip:p1.example.com;lr>, <sip:p2.example.com;lr>");
        assertEquals(2, routes.size());
        assertEquals("Route: <sip:p2.example.com;lr>", routes.get(1).toString());
        assertTrue(((SipURI) ((RouteHeader) routes.get(0)).getAddress().getURI()).hasLrParam());

        // 4294967295 is 2^32-1 and 3000000000 is above Integer.MAX_VALUE, so RSeq and the RAck
        // numbers are held as longs over the full unsigned 32-bit range.
        assertEquals("RSeq: 4294967295", headers.createRSeqHeader(4294967295L).toString());
        assertEquals("RAck: 4294967295 3000000000 INVITE", headers.createRAckHeader(4294967295L, 3000000000L, "INVITE").toString());
        // The no-argument Contact factory gives the wildcard form.
        assertEquals("Contact: *", headers.createContactHeader().toString());

        // The "*" address reports itself as a wildcard and carries a SipURI whose user part is
        // "*".
        Address wildcard = addresses.createAddress("*");
        assertTrue(wildcard.isWildcard());
        assertEquals("*", ((SipURI) wildcard.getURI()).getUser());
        // A bare URI has no display name and is printed in angle brackets.
        Address bare = addresses.createAddress("sip:carol@chicago.example.com");
        assertNull(bare.getDisplayName());
        assertEquals("<sip:carol@chicago.example.com>", bare.toString());
    }

    @Test
    public void bodySetsContentLengthInTheContentTypeCharset() throws Exception {
        Request request = invite();
        // In ISO-8859-1, é is one byte, so "héllo" is 5 bytes for both Content-Length and the raw
        // content.
        ContentTypeHeader latin1 = (ContentTypeHeader) headers.createHeader("Content-Type", "text/plain;charset=ISO-8859-1");
        request.setContent("héllo", latin1);
        assertEquals(5, request.getContentLength().getContentLength());
        assertEquals(5, request.getRawContent().length);
        ByteBufferWriter writer = new ByteBufferWriter(64);
        ((SipMessage) request).encode(writer);
        // The encoded body is the bytes in the header's charset, so decoding the whole buffer as
        // ISO-8859-1 gives back "héllo" after the blank line.
        assertTrue(StandardCharsets.ISO_8859_1.decode(writer.toByteBuffer()).toString().endsWith("\r\n\r\nhéllo"));

        // With no charset parameter the body is encoded as UTF-8, where é takes two bytes, so
        // "héllo" counts 6.
        request.setContent("héllo", headers.createContentTypeHeader("text", "plain"));
        assertEquals(6, request.getContentLength().getContentLength());
        // "h" plus one surrogate pair is a single code point outside the BMP: 1 + 4 = 5 UTF-8
        // bytes, although the String length is 3.
        request.setContent("h\uD83D\uDE00", headers.createContentTypeHeader("text", "plain"));
        assertEquals(5, request.getContentLength().getContentLength());
        writer = new ByteBufferWriter(64);
        ((SipMessage) request).encode(writer);
        assertTrue(StandardCharsets.UTF_8.decode(writer.toByteBuffer()).toString().endsWith("\r\n\r\nh\uD83D\uDE00"));
        // Removing the body keeps a Content-Length header, now 0, unlike the fresh INVITE, which
        // printed none.
        request.removeContent();
        assertEquals(0, request.getContentLength().getContentLength());
        assertTrue(request.toString().endsWith("Content-Length: 0\r\n\r\n"));
    }

    @Test
    public void clonesAreDeep() throws Exception {
        SipMessage request = SipMessageParser.getInstance().parseMessage(SipMessageParserTest.INVITE);
        SipMessage copy = request.clone();
        assertEquals(request.toString(), copy.toString());
        // The clone is equal in both text and equals before any change.
        assertEquals(request, copy);

        // The tag, URI user and request-URI port change on the copy only. The original keeps its
        // values (getPort -1 means the URI has no port), and the two no longer compare equal.
        copy.getFrom().setTag("changed");
        ((SipURI) copy.getFrom().getAddress().getURI()).setUser("mallory");
        ((SipURI) ((SipRequest) copy).getRequestURI()).setPort(5080);
        assertEquals("1928301774", request.getFrom().getTag());
        assertEquals("alice", ((SipURI) request.getFrom().getAddress().getURI()).getUser());
        assertEquals(-1, ((SipURI) ((SipRequest) request).getRequestURI()).getPort());
        assertFalse(request.equals(copy));

        ViaHeader via = request.getVia();
        // Headers also clone on their own: the Via copy's new branch leaves the original branch
        // alone.
        ViaHeader viaCopy = (ViaHeader) via.clone();
        viaCopy.setBranch("z9hG4bKother");
        assertEquals("z9hG4bK776asdhds", via.getBranch());
        Address address = request.getTo().getAddress();
        Address addressCopy = (Address) address.clone();
        // The address clone holds its own URI object yet still compares equal.
        assertNotSame(address.getURI(), addressCopy.getURI());
        assertEquals(address, addressCopy);
    }
}
