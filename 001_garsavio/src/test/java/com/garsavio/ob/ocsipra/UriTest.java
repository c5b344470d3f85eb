/*
 * Each test gets a URI from UriParser, SipUriImpl or AddressFactoryImpl, checks its accessors, and
 * checks that toString gives back the same text. The clone tests change the copy and then check
 * the original is unchanged, so the two must share no parameter or header state.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import javax.sip.address.SipURI;
import javax.sip.address.TelURL;
import javax.sip.address.URI;

import org.junit.Test;

/**
 * sip, sips, tel and other URIs with their parameters and headers.
 */
public class UriTest {

    @Test
    public void sipsUriWithParametersAndHeaders() throws Exception {
        // A sips URI with a user password, a port, three parameters, lr among them with no value,
        // and two headers.
        String text = "sips:alice:secret@atlanta.example.com:5061;transport=tcp;lr;ttl=5?subject=project&priority=urgent";
        SipURI uri = (SipURI) UriParser.parse(text);
        assertTrue(uri.isSecure());
        assertEquals("alice", uri.getUser());
        assertEquals("secret", uri.getUserPassword());
        assertEquals(5061, uri.getPort());
        assertEquals("tcp", uri.getTransportParam());
        assertTrue(uri.hasLrParam());
        assertEquals(5, uri.getTTLParam());
        assertEquals("urgent", uri.getHeader("priority"));
        // Round-tripping the text means parameters and headers are printed in the order they were
        // parsed.
        assertEquals(text, uri.toString());

        SipURI copy = (SipURI) uri.clone();
        // Setting the existing subject header replaces its value in place, ahead of priority.
        // Removing lr leaves transport and ttl in their order. The original's text stays the same.
        copy.setHeader("subject", "other");
        copy.removeParameter("lr");
        assertEquals(text, uri.toString());
        assertFalse(copy.hasLrParam());
        assertEquals("sips:alice:secret@atlanta.example.com:5061;transport=tcp;ttl=5?subject=other&priority=urgent", copy.toString());
    }

    @Test
    public void headersAddedToACopiedUriKeepTheirSyntax() throws Exception {
        // A URI built from user and host alone, cloned before it has any parameters or headers.
        SipURI copy = (SipURI) new SipUriImpl("bob", "biloxi.example.com").clone();
        copy.setHeader("subject", "hi");
        copy.setParameter("maddr", "10.0.0.2");
        assertEquals("sip:bob@biloxi.example.com;maddr=10.0.0.2?subject=hi", copy.toString());
    }

    @Test
    public void badTtlIsRejected() throws Exception {
        // "sip:h" carries no ttl, so getTTLParam gives -1 before and after the rejected set.
        SipURI uri = (SipURI) UriParser.parse("sip:h");
        try {
            uri.setParameter("ttl", "-1");
            fail();
        } catch (ParseException expected) {
            assertEquals(-1, uri.getTTLParam());
        }
    }

    @Test
    public void telUris() throws Exception {
        TelURL global = (TelURL) UriParser.parse("tel:+1-212-555-0101;isub=1234;phone-context=example.com");
        assertTrue(global.isGlobal());
        // The leading '+' marks the number as global and is not part of getPhoneNumber; the dashes
        // are kept.
        assertEquals("1-212-555-0101", global.getPhoneNumber());
        assertEquals("1234", global.getIsdnSubAddress());
        assertEquals("example.com", global.getPhoneContext());
        assertFalse(global.isSipURI());

        TelURL local = (TelURL) new AddressFactoryImpl().createURI("tel:7042;phone-context=example.com");
        assertFalse(local.isGlobal());
        local.setPostDial("pp22");
        assertEquals("tel:7042;phone-context=example.com;postd=pp22", local.toString());
        TelURL copy = (TelURL) local.clone();
        // Setting the copy global puts a '+' in front of the number in its text; the original
        // stays local.
        copy.setGlobal(true);
        assertEquals("tel:+7042;phone-context=example.com;postd=pp22", copy.toString());
        assertFalse(local.isGlobal());
    }

    @Test
    public void otherSchemesAreKeptAsText() throws Exception {
        // A scheme other than sip, sips or tel is kept as plain text. Its clone is a separate
        // object that still equals the original.
        URI uri = UriParser.parse("http://www.example.com/alice/photo.jpg");
        assertEquals("http", uri.getScheme());
        assertEquals("http://www.example.com/alice/photo.jpg", uri.toString());
        URI copy = (URI) uri.clone();
        assertNotSame(uri, copy);
        assertEquals(uri, copy);
    }
}
