package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNotNull;

import com.garsavio.javax.sip.Endpoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.sip.ResponseEvent;
import javax.sip.message.Request;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Where requests go (RFC 3263), against LoopbackDnsResponder with the zone of DnsResolverTest plus
 * route.test, whose NAPTR and SRV records point at a provider on 127.0.0.11. Runs in the JVM of the
 * surefire execution whose hosts file resolves the SRV targets.
 */
public class NextHopTest {

    private static LoopbackDnsResponder responder;
    private static int routedPort;

    @BeforeClass
    public static void pointDnsjavaAtResponder() throws Exception {
        // Without a hosts file the SRV target names can't be resolved to addresses, so the class
        // is skipped instead of failing.
        assumeNotNull(System.getProperty("jdk.net.hosts.file"));
        routedPort = ManagedSipProviderTest.freePort("127.0.0.11");
        // The NAPTR at route.test has flag "s" and service SIP+D2U and points at
        // _sip._udp.route.test. That name's SRV record gives routedPort on sip1.example.test.
        String routeZone = "$ORIGIN route.test.\n"
                + "@ NAPTR 10 10 \"s\" \"SIP+D2U\" \"\" _sip._udp\n"
                + "_sip._udp SRV 10 0 " + routedPort + " sip1.example.test.\n";
        // SequenceInputStream joins the shared resource and this zone into one zone text; the
        // $ORIGIN line sets the origin for the appended records.
        responder = LoopbackDnsResponder.asDefaultResolver(new SequenceInputStream(
                NextHopTest.class.getResourceAsStream("/dns/loopback.zone"),
                new ByteArrayInputStream(routeZone.getBytes(StandardCharsets.US_ASCII))));
    }

    @AfterClass
    public static void restoreDnsjava() {
        // @AfterClass also runs when the assumption or setup stopped before the responder was
        // made, so responder may be null here.
        if (responder != null)
            responder.close();
    }

    @Test
    public void requestToADomainReachesTheAddressOfItsNaptrAndSrvRecords() throws Exception {
        // The helpers of ManagedSipProviderTest are used through an instance of that class. This
        // class has no @After of its own, so the finally block destroys the providers.
        ManagedSipProviderTest providers = new ManagedSipProviderTest();
        try {
            ManagedSipProviderTest.Peer uacPeer = new ManagedSipProviderTest.Peer();
            ManagedSipProvider uac = providers.startProvider("127.0.0.1", ManagedSipProviderTest.freePort("127.0.0.1"), uacPeer);
            providers.startProvider("127.0.0.11", routedPort, new ManagedSipProviderTest.Peer());

            uac.getNewClientTransaction(ManagedSipProviderTest.request(uac, "sip:b@route.test")).sendRequest();

            ResponseEvent response = uacPeer.responses.poll(5, TimeUnit.SECONDS);
            assertEquals(200, response.getResponse().getStatusCode());
        } finally {
            providers.destroyProviders();
        }
    }

    @Test
    public void nextHopRules() throws Exception {
        SipStackImpl stack = new SipStackImpl(new java.util.Properties(), new TracerFactory(), null);
        SipProviderImpl provider = stack.createSipProvider(new java.util.Properties());
        stack.start();
        try {
            int port = ManagedSipProviderTest.freePort("127.0.0.1");
            provider.addListeningPoint(stack.createListeningPoint("127.0.0.1", port, "udp"));
            provider.addListeningPoint(stack.createListeningPoint("127.0.0.1", port, "tcp"));

            // an address, or maddr: no DNS, UDP on the default port unless given
            assertEquals("127.0.0.9:5099/udp", nextHop(stack, provider, "sip:x@127.0.0.9:5099", null));
            assertEquals("127.0.0.5:5060/udp", nextHop(stack, provider, "sip:x@route.test;maddr=127.0.0.5", null));
            assertEquals("127.0.0.9:5061/tls", nextHop(stack, provider, "sips:x@127.0.0.9", null));
            // an explicit port: the host's addresses, no SRV
            assertEquals("127.0.0.11:5098/udp", nextHop(stack, provider, "sip:x@sip1.example.test.:5098", null));
            // a transport parameter: that transport's SRV records
            assertEquals("127.0.0.11:5080/tcp", nextHop(stack, provider, "sip:x@example.test;transport=tcp", null));
            // NAPTR (SIP+D2T first) then SRV; without NAPTR, the SRV records of the transports
            assertEquals("127.0.0.11:5080/tcp", nextHop(stack, provider, "sip:x@example.test", null));
            assertEquals("127.0.0.13:5070/udp", nextHop(stack, provider, "sip:x@nonaptr.test", null));
            // a Route header wins over the Request-URI
            assertEquals("127.0.0.7:5077/udp", nextHop(stack, provider, "sip:x@example.test", "<sip:127.0.0.7:5077;lr>"));
            try {
                nextHop(stack, provider, "sip:x@127.0.0.1:" + port, null);
                fail("a next hop that is this provider would loop");
            } catch (IOException expected) {
            }
        } finally {
            stack.stop();
        }
    }

    private static String nextHop(SipStackImpl stack, SipProviderImpl provider, String uri, String route) throws Exception {
        Request request = stack.getMessageFactory().createRequest(
                "OPTIONS " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK-1\r\n"
                + "From: <sip:a@127.0.0.1>;tag=1\r\nTo: <" + uri + ">\r\nCall-ID: n1\r\nCSeq: 1 OPTIONS\r\n"
                + (route == null ? "" : "Route: " + route + "\r\n") + "Content-Length: 0\r\n\r\n");
        Endpoint hop = stack.getNextHop(provider, (SipRequest) request);
        return hop.toString();
    }
}
