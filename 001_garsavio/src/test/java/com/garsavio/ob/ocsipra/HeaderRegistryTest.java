/*
 * Tests the header registry as the parser and the message classes use it. It checks which names
 * resolve to which header classes, that a message keeps only one value of a singleton header, that
 * setValue re-parses through the header's own parser, and how removing headers affects equality.
 * The first test loads the classes into a fresh class loader, so that static state left by earlier
 * tests cannot stand in for registration done at class load.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsavio.javax.sip.header.RAckHeader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;

import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderAddress;
import javax.sip.header.ProxyRequireHeader;

import org.junit.Test;

/**
 * The registry of header names and parsers, as messages and headers use it.
 */
public class HeaderRegistryTest {
    private final SipMessageParser parser = SipMessageParser.getInstance();

    @Test
    public void headersAreRegisteredBeforeAnyParserIsLoaded() throws Exception {
        // These are the code sources of SipMessage and of the javax.sip Header interface. With a
        // null parent, the loader delegates only to the bootstrap loader and so defines its own
        // copies of these classes.
        URL[] classes = {
            SipMessage.class.getProtectionDomain().getCodeSource().getLocation(),
            Header.class.getProtectionDomain().getCodeSource().getLocation()
        };
        try (URLClassLoader fresh = new URLClassLoader(classes, null)) {
            // Reflection is used because classes from the fresh loader differ from the ones this
            // test links against and cannot be cast to them.
            Object callId = fresh.loadClass(CallIdHeaderImpl.class.getName()).getConstructor(String.class).newInstance("c1");
            Object request = fresh.loadClass(SipRequest.class.getName()).getConstructor().newInstance();
            request.getClass().getMethod("setHeader", fresh.loadClass(Header.class.getName())).invoke(request, callId);
            // An empty iterator means Call-ID was recognised in a loader where no parser had yet
            // been loaded.
            assertFalse(((Iterator) request.getClass().getMethod("getUnrecognizedHeaders").invoke(request)).hasNext());
        }
    }

    @Test
    public void messageKeepsOneValueOfASingletonHeader() throws Exception {
        SipRequest request = new SipRequest();
        request.addHeader(new CallIdHeaderImpl("c1"));
        // A second Call-ID on the same message must throw UnsupportedOperationException instead of
        // being added.
        try {
            request.addHeader(new CallIdHeaderImpl("c2"));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // The first value stays on the message and is found under the compact name i.
        assertEquals("c1", ((CallIdHeader) request.getHeader("i")).getCallId());
        // The rejected header must not end up among the unrecognised ones either.
        assertFalse(request.getUnrecognizedHeaders().hasNext());
    }

    @Test
    public void headerValueIsSetWithItsParser() throws Exception {
        PathHeaderImpl path = (PathHeaderImpl) parser.parseHeaderValue("Path", "<sip:p1.example.com;lr>")[0];
        // setValue re-parses through the Path parser, which replaces the address and keeps the ;ob
        // parameter.
        path.setValue("<sip:p2.example.com>;ob");
        assertEquals("p2.example.com", ((SipURI) path.getAddress().getURI()).getHost());
        assertEquals("Path: <sip:p2.example.com>;ob", path.toString());
    }

    @Test
    public void messagesStayComparableAfterAHeaderIsRemoved() throws Exception {
        SipMessage one = parser.parseMessage(SipMessageParserTest.INVITE);
        SipMessage two = parser.parseMessage(SipMessageParserTest.INVITE);
        // After headers are removed from only one copy, the two messages differ. Removing the same
        // headers from the other copy must make them equal again.
        one.removeHeader("X-Custom");
        one.removeHeader("Max-Forwards");
        assertFalse(one.equals(two));
        two.removeHeader("X-Custom");
        two.removeHeader("Max-Forwards");
        assertTrue(one.equals(two));
    }

    @Test
    public void headersParseIntoTheirOwnClasses() throws Exception {
        RAckHeader rack = (RAckHeader) parser.parseHeaderValue("RAck", "776656 1 INVITE")[0];
        assertEquals(776656L, rack.getRSeq());
        assertEquals("INVITE", rack.getMethod());
        assertEquals("100rel", ((ProxyRequireHeader) parser.parseHeaderValue("Proxy-Require", "100rel")[0]).getOptionTag());
        // A comma-separated Service-Route gives one header per address, and each is written on its
        // own.
        Header[] route = parser.parseHeaderValue("Service-Route", "<sip:orig@scscf.example.com;lr>, <sip:a@b>");
        assertEquals(2, route.length);
        assertEquals("Service-Route: <sip:orig@scscf.example.com;lr>", route[0].toString());
        assertEquals("b", ((SipURI) ((HeaderAddress) route[1]).getAddress().getURI()).getHost());
        // Warning text with embedded quotes and apostrophes must be written back unchanged.
        assertEquals("Warning: 301 isi.edu \"Incompatible network address type 'E.164'\"",
                parser.parseHeaderValue("Warning", "301 isi.edu \"Incompatible network address type 'E.164'\"")[0].toString());
    }
}
