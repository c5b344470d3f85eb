/*
 * Tests how SipMessageParser turns Digest header values into Authorization, WWW-Authenticate and
 * Authentication-Info headers, and how their setters change the written form. Each test parses a
 * value through the shared parser singleton, reads typed fields back, and then compares the text
 * that toString produces, including which parameters come out quoted.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import javax.sip.address.SipURI;
import javax.sip.header.AuthenticationInfoHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.WWWAuthenticateHeader;

import org.junit.Test;

/**
 * Digest authentication parameters: which are quoted, the hex nonce count, the cached URI.
 */
public class DigestAuthParamsTest {
    private final SipMessageParser parser = SipMessageParser.getInstance();

    @Test
    public void parsesAndWritesCredentials() throws Exception {
        String value = "Digest username=\"bob\", realm=\"biloxi.example.com\", nonce=\"dcd98b7102dd2f0e\","
                + " uri=\"sip:bob@biloxi.example.com\", qop=auth, nc=0000001a, cnonce=\"0a4f113b\","
                + " response=\"6629fae49393a05397450978507c4ef1\", algorithm=MD5";
        AuthorizationHeader authorization = (AuthorizationHeader) parser.parseHeaderValue("Authorization", value)[0];
        assertEquals("Digest", authorization.getScheme());
        assertEquals("bob", authorization.getUsername());
        // The nonce count is read as hex, so 0000001a becomes 1 * 16 + 10 = 26.
        assertEquals(26, authorization.getNonceCount());
        assertEquals("biloxi.example.com", ((SipURI) authorization.getURI()).getHost());
        // qop is written quoted, nc and algorithm are not
        assertEquals("Authorization: " + value.replace("qop=auth", "qop=\"auth\""), authorization.toString());

        // Setting 27 must be written back as eight hex digits, 0000001b, which the next check
        // finds between its neighbouring parameters.
        authorization.setNonceCount(27);
        authorization.removeParameter("uri");
        assertTrue(authorization.toString().contains(", nc=0000001b, "));
        // Removing the uri parameter must also drop the URI that getURI returned before, so getURI
        // now gives null.
        assertEquals(null, authorization.getURI());
    }

    @Test
    public void rejectsNonceCountThatIsNotEightHexDigits() throws Exception {
        try {
            // The count "1a" has only two digits, so parsing must throw ParseException; fail() is
            // reached only if the parser accepts it.
            parser.parseHeaderValue("Proxy-Authorization", "Digest nc=1a");
            fail();
        } catch (ParseException expected) {
        }
    }

    @Test
    public void challengeAndAuthenticationInfo() throws Exception {
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) parser.parseHeaderValue("WWW-Authenticate",
                "Digest realm=\"atlanta.example.com\", domain=\"sip:ss1.example.com\", qop=\"auth\", nonce=\"f84f1cec\", opaque=\"\", stale=FALSE, algorithm=MD5")[0];
        assertEquals("f84f1cec", challenge.getNonce());
        assertEquals("auth", challenge.getQop());
        // The upper-case FALSE is read as false; after setStale(true) the header writes the
        // lower-case true.
        assertEquals(false, challenge.isStale());
        challenge.setStale(true);
        assertTrue(challenge.toString().contains(", stale=true, "));

        AuthenticationInfoHeader info = (AuthenticationInfoHeader) parser.parseHeaderValue("Authentication-Info",
                "nextnonce=\"47364c23432d2e131a5fb210812c\", rspauth=\"abc\"")[0];
        assertEquals("47364c23432d2e131a5fb210812c", info.getNextNonce());
        assertEquals("abc", info.getResponse());
        // Authentication-Info has no scheme, so its written form is just its parameters, quoted as
        // they were parsed.
        assertEquals("Authentication-Info: nextnonce=\"47364c23432d2e131a5fb210812c\", rspauth=\"abc\"", info.toString());
    }
}
