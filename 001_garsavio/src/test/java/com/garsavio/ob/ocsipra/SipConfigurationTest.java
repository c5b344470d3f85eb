/*
 * Feeds SipConfiguration's property definitions with ConfigProperties built from a name-to-value
 * map. ALL_PROPERTIES.getChecked validates the whole set, and single-property get calls then read
 * the resolved values. goodValues gives a set that passes; each test copies it and edits entries,
 * and properties turns the result into typed JAIN SLEE properties. The last test hands
 * STATS_MANAGER a dynamic-proxy stats facility that records every counter call, so the routing
 * from SipStatsManager to named parameter sets can be checked without a monitoring backend.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsavio.monitoring.ParameterSet;
import com.garsavio.rhino.monitoring.stats.ResourceAdaptorStatsManager;
import com.garsavio.slee.resources.sip.stats.NullStatsManager;
import com.garsavio.slee.resources.sip.stats.SipStatsManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.slee.resource.ConfigProperties;
import javax.slee.resource.InvalidConfigurationException;

import org.junit.Test;

/**
 * Property sets through SipConfiguration.ALL_PROPERTIES, as raVerifyConfiguration checks them, and
 * the values raConfigure then reads.
 */
public class SipConfigurationTest {

    /** A property per entry, typed by its value; null values are left out. */
    private static ConfigProperties properties(Map<String, Object> values) {
        ConfigProperties p = new ConfigProperties();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Skipping nulls lets a test make a property absent by mapping it to null; with the
            // HashMap from goodValues, properties are added in no fixed order.
            if (e.getValue() != null) {
                // The declared type is the value's runtime class name, so a value of the wrong
                // Java type (the String "5060" for Port below) is reported as a wrong type rather
                // than converted.
                p.addProperty(new ConfigProperties.Property(e.getKey(), e.getValue().getClass().getName(),
                        e.getValue()));
            }
        }
        return p;
    }

    private static Map<String, Object> goodValues() throws Exception {
        // Names and values alternate, so the array length must stay even. EnabledCipherSuites
        // takes the first suite the JVM's default SSL context supports, so it is valid on whatever
        // JVM runs the test. ReplicatedDialogSupport is on, which brings WorkerPoolSize under the
        // >=1 rule checked in the error test.
        Object[] nameValues = {"IPAddress", "127.0.0.1/32", "Port", 5060, "SecurePort", 5061,
                "Transports", "udp, TCP,tls", "OffsetPorts", Boolean.TRUE, "PortOffset", 101,
                "slee-vendor:com.garsavio.rhino_node_id", 102,
                "VirtualAddresses", "localhost:5070, localhost", "ViaSentByAddress", "localhost",
                "WorkerPoolSize", 4, "WorkerQueueSize", 100, "TCPIOThreads", 1, "MaxContentLength", 65536,
                "ExtensionMethods", "FOO BAR", "Automatic100TryingSupport", Boolean.TRUE,
                "Keystore", "sip.ks", "KeystoreType", "jks", "KeystorePassword", "secret",
                "Truststore", "sip.ts", "TruststoreType", "jks", "TruststorePassword", "secret",
                "CRLURL", "", "ClientAuthentication", "NONE", "CRLRefreshTimeout", 86400,
                "CRLLoadFailureRetryTimeout", 900, "CRLNoCRLLoadFailureRetryTimeout", 60,
                "EnabledCipherSuites", SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites()[0],
                "ReplicatedDialogSupport", Boolean.TRUE};
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < nameValues.length; i += 2) {
            values.put((String) nameValues[i], nameValues[i + 1]);
        }
        return values;
    }

    @Test
    public void goodPropertiesPassAndGiveTheirValues() throws Exception {
        ConfigProperties p = properties(goodValues());
        // getChecked throws InvalidConfigurationException if any property fails, so the asserts
        // below are reached only when the whole good set is valid.
        SipConfiguration.ALL_PROPERTIES.getChecked(p);

        // OffsetPorts: each port moves by node id - PortOffset.
        assertEquals(Integer.valueOf(5061), SipConfiguration.PORT.get(p));
        assertEquals(Integer.valueOf(5062), SipConfiguration.SECURE_PORT.get(p));
        // "udp, TCP,tls" is split at commas, with the space before TCP and the letter case both
        // ignored, giving all three Transport values.
        assertEquals(EnumSet.allOf(SipConfiguration.Transport.class), SipConfiguration.TRANSPORTS.get(p));
        // ExtensionMethods is split at the space and keeps the order given.
        assertEquals(Arrays.asList("FOO", "BAR"), SipConfiguration.EXTENSION_METHODS.get(p));

        // The AUTO address, and the defaults of the optional properties and facilities.
        Map<String, Object> values = goodValues();
        values.put("IPAddress", "auto");
        values.keySet().removeAll(Arrays.asList("Transports", "OffsetPorts", "VirtualAddresses",
                "ViaSentByAddress", "EnabledCipherSuites"));
        ConfigProperties q = properties(values);
        SipConfiguration.ALL_PROPERTIES.getChecked(q);
        // Without OffsetPorts, the node id and PortOffset that are still present have no effect,
        // so Port stays 5060.
        assertEquals(Integer.valueOf(5060), SipConfiguration.PORT.get(q));
        // With Transports absent, the default set is UDP and TCP only.
        assertEquals(EnumSet.of(SipConfiguration.Transport.UDP, SipConfiguration.Transport.TCP),
                SipConfiguration.TRANSPORTS.get(q));
        assertEquals(null, SipConfiguration.VIA_SENT_BY_ADDRESS.get(q));
        assertTrue(SipConfiguration.USE_VIRTUAL_ADDRESSES_IN_URIS.get(q));
        // No inbound rate limiter facility property is set, so the shared permissiveRateLimiter
        // instance comes back, checked by identity.
        assertSame(Facilities.permissiveRateLimiter, SipConfiguration.INBOUND_RATE_LIMITER.get(q));
        // Likewise no stats facility property is set, so stats go to a NullStatsManager.
        assertTrue(SipConfiguration.STATS_MANAGER.get(q) instanceof NullStatsManager);
    }

    @Test
    public void everyBadPropertyIsReportedInOneError() throws Exception {
        Map<String, Object> values = goodValues();
        // Seven faults of different kinds: a missing property, a wrong type, a value out of range,
        // an unmatched address, an unknown transport, an unsupported cipher suite and a
        // cross-property rule.
        values.remove("Keystore");
        values.put("Port", "5060");
        values.put("SecurePort", 70000);
        values.put("IPAddress", "192.0.2.1/32");
        values.put("Transports", "udp,sctp");
        values.put("EnabledCipherSuites", "NO_SUCH_SUITE");
        // 0 fails only because ReplicatedDialogSupport stays TRUE from goodValues, as the expected
        // message says.
        values.put("WorkerPoolSize", 0);
        ConfigProperties p = properties(values);
        try {
            SipConfiguration.ALL_PROPERTIES.getChecked(p);
            fail("bad properties accepted");
        } catch (InvalidConfigurationException e) {
            String m = e.getMessage();
            // Each fault must appear in the one message as "[Name]: reason", so validation carries
            // on past the first error.
            for (String expected : new String[] {"[Keystore]: no value defined", "[Port]: wrong type",
                    "[SecurePort]: value must be in range [0, 65535], but was: 70000",
                    "[IPAddress]: '192.0.2.1/32' does not match any network interface",
                    "[Transports]: 'sctp' does not match any of [UDP, TCP, TLS]",
                    "[EnabledCipherSuites]: Unsupported cipher suite: [NO_SUCH_SUITE]",
                    "[WorkerPoolSize]: WorkerPoolSize must be >=1 if ReplicatedDialogSupport enabled"}) {
                assertTrue(expected + " not in:\n" + m, m.contains(expected));
            }
        }
        // raConfigure reads with get, which fails unchecked.
        try {
            // get validates only this property and throws a RuntimeException with the same
            // "[Name]: reason" text as the checked error.
            SipConfiguration.KEYSTORE.get(p);
            fail("missing Keystore read");
        } catch (RuntimeException e) {
            assertEquals("[Keystore]: no value defined", e.getMessage());
        }
    }

    @Test
    public void statsGoToTheFacilitysParameterSets() {
        // Sums the argument of each counter call under "<set name>.<method name>".
        final Map<String, Long> counts = new HashMap<String, Long>();
        // Only its identity matters: the facility hands it out and expects it back as the parent
        // of each new set.
        final ParameterSet root = new ParameterSet() {
        };
        // getRootParameterSet returns root, and any other call is taken as creating a child set
        // from (parent, name, stats type name).
        ResourceAdaptorStatsManager facility = (ResourceAdaptorStatsManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ResourceAdaptorStatsManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getRootParameterSet")) {
                        return root;
                    }
                    assertSame(root, args[0]);
                    final String set = (String) args[1];
                    // The third argument is a simple interface name resolved in the SIP stats
                    // package, so the child proxy implements the stats interface the call asked
                    // for.
                    Class<?> type = Class.forName("com.garsavio.slee.resources.sip.stats." + args[2]);
                    return Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] {ParameterSet.class, type}, (p, m, a) -> {
                                // Each call on a child set counts its first argument as a Long
                                // increment; repeated calls for the same key are added together.
                                counts.merge(set + "." + m.getName(), (Long) a[0], Long::sum);
                                return null;
                            });
                });
        ConfigProperties p = new ConfigProperties();
        // The facility goes in as a property named after Facilities.resourceAdaptorStats, typed
        // with the facility interface.
        p.addProperty(new ConfigProperties.Property(Facilities.resourceAdaptorStats.getName(),
                ResourceAdaptorStatsManager.class.getName(), facility));

        // With the facility present, STATS_MANAGER builds a SipStatsManager over it instead of the
        // NullStatsManager used when the property is absent.
        SipStatsManager stats = SipConfiguration.STATS_MANAGER.get(p);
        stats.getTransportStats("udp").incrementMessagesRx(2);
        stats.getTransactionStats("transactions").incrementServerTransactionsActive(1);

        // The names "udp" and "transactions" become the parameter set names, so the counts land
        // under those prefixes.
        assertEquals(Long.valueOf(2), counts.get("udp.incrementMessagesRx"));
        assertEquals(Long.valueOf(1), counts.get("transactions.incrementServerTransactionsActive"));
    }
}
