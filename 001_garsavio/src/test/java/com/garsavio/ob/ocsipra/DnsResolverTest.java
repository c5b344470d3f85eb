package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNotNull;

import java.net.InetSocketAddress;

import javax.slee.facilities.TraceLevel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RFC 3263 steps of DnsResolver against LoopbackDnsResponder. Runs in its own JVM, whose hosts file
 * (src/test/resources/dns/hosts) resolves the SRV targets.
 */
public class DnsResolverTest {

    private static final String SIP_SERVICES = "SIP\\+D2U|SIP\\+D2T|SIPS\\+D2T";

    private static LoopbackDnsResponder responder;

    private final DnsResolver resolver = new DnsResolver(new TracerBase() {
        public String getTracerName() {
            return "dns";
        }

        public boolean isTraceable(TraceLevel level) {
            return true;
        }

        public void trace(TraceLevel level, String message, Throwable cause) {
        }
    });

    @BeforeClass
    public static void pointDnsjavaAtResponder() throws Exception {
        // only the surefire execution that sets the hosts file can run these
        assumeNotNull(System.getProperty("jdk.net.hosts.file"));
        responder = LoopbackDnsResponder.asDefaultResolver(
                DnsResolverTest.class.getResourceAsStream("/dns/loopback.zone"));
    }

    @AfterClass
    public static void restoreDnsjava() {
        if (responder != null)
            responder.close();
    }

    @Test
    public void naptrThenSrvThenAddresses() {
        NaptrEntry[] naptrs = resolver.getNaptr("example.test", SIP_SERVICES);

        // the E2U entry is filtered out; the rest come by order, then preference
        String[] services = new String[naptrs.length];
        for (int i = 0; i < naptrs.length; i++)
            services[i] = naptrs[i].getService();
        assertArrayEquals(new String[] {"SIP+D2T", "SIP+D2U", "SIPS+D2T"}, services);
        assertEquals("_sip._tcp.example.test.", naptrs[0].getReplacement());

        // SRV by priority; the target that does not resolve is skipped
        assertArrayEquals(new InetSocketAddress[] {
                new InetSocketAddress("127.0.0.11", 5080), new InetSocketAddress("127.0.0.12", 5081)},
                resolver.getAddresses(naptrs[0]));
    }

    @Test
    public void withoutNaptrTheSrvNameGivesTheAddresses() {
        assertEquals(0, resolver.getNaptr("nonaptr.test", SIP_SERVICES).length);
        assertArrayEquals(new InetSocketAddress[] {new InetSocketAddress("127.0.0.13", 5070)},
                resolver.getAddressesFromSrv("_sip._udp.nonaptr.test"));
    }
}
