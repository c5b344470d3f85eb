/*
 * Declares the SIP configuration properties as static ConfigProperty constants, each built by
 * naming a base ConfigType and adding defaults, conversions and verifiers, along with the
 * verifiers and list types they share. Some properties read others from the same lookup while
 * being parsed: ports are shifted by the node ID when port offsetting is on, and the worker pool
 * size check reads replicated dialog support. ALL_PROPERTIES collects most of these constants into
 * one FacilitySet. The private constructor means the class only holds these definitions and is
 * never instantiated.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.rhino.limiting.RateLimiterEndpoint;
import com.garsavio.rhino.monitoring.stats.ResourceAdaptorStatsManager;
import com.garsavio.slee.resources.sip.stats.NullStatsManager;
import com.garsavio.slee.resources.sip.stats.SipStatsManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.slee.resource.InvalidConfigurationException;

public class SipConfiguration {
    private SipConfiguration() {
    }

    public static final ConfigProperty<Boolean> REPLICATED_DIALOG_SUPPORT = ConfigTypes.BOOLEAN
            .named("ReplicatedDialogSupport");

    public static final ConfigProperty<Boolean> AUTOMATIC_OPTIONS_RESPONSES = ConfigTypes.BOOLEAN
            .named("AutomaticOptionsResponses");

    public static final ConfigProperty<Integer> RETRY_AFTER_INTERVAL = ConfigTypes.INTEGER.named(
            "RetryAfterInterval");

    /**
     * Wraps the stats manager facility in SipStatsManagerImpl; when no facility value is present,
     * the single NullStatsManager built here at class initialisation is shared as the default.
     */
    static final ConfigProperty<SipStatsManager> STATS_MANAGER = Facilities.resourceAdaptorStats.mapped(
            new ThrowingFunction<ResourceAdaptorStatsManager, SipStatsManager>() {
                @Override
                public SipStatsManager apply(ResourceAdaptorStatsManager manager) {
                    return new SipStatsManagerImpl(manager);
                }
            }).withDefault(new NullStatsManager());

    static final ConfigProperty<RateLimiterEndpoint> INBOUND_RATE_LIMITER = Facilities.rateLimiterEndpoint
            .named("limiter/inbound_initial_requests");

    static final Verifier<String> HOSTNAME_VALIDATOR = new Verifier<String>() {
        @Override
        public void verify(final String hostname) throws InvalidConfigurationException {
            // Null, empty and whitespace-only names are rejected before any lookup is attempted.
            if (hostname == null || hostname.trim().length() == 0) {
                throw new InvalidConfigurationException("empty hostname");
            }

            // test the hostname, discard the result
            try {
                // InetAddress.getByName runs inside doPrivileged, so the lookup is checked against
                // this class's permissions rather than every caller's; only whether it succeeds
                // matters.
                AccessController.doPrivileged(new PrivilegedExceptionAction<InetAddress>() {
                    @Override
                    public InetAddress run() throws UnknownHostException {
                        return InetAddress.getByName(hostname);
                    }
                });
            }
            catch (PrivilegedActionException pae) {
                // The cause carries the UnknownHostException from the lookup.
                throw new InvalidConfigurationException("unknown hostname: " + hostname,
                        pae.getCause());
            }
        }
    };

    /*
     * doesn't support IPv6 addresses
     */
    static final Pattern HOST_PORT_PATTERN = Pattern.compile("(.+?)(?::(\\d+))?");

    /**
     * Splits host[:port] with HOST_PORT_PATTERN, whose reluctant host group leaves a trailing
     * colon and digits to the port group: "host:5060" gives host "host" and port "5060", and a
     * bare "host" gives a null port, which skips the port check.
     */
    static final Verifier<String> HOST_PORT_VALIDATOR = new Verifier<String>() {
        @Override
        public void verify(String hostPort) throws Exception {
            if (hostPort == null || hostPort.trim().length() == 0) {
                throw new InvalidConfigurationException("empty hostname");
            }

            Matcher matcher = HOST_PORT_PATTERN.matcher(hostPort);
            boolean match = false;
            if (matcher.matches()) {
                try {
                    HOSTNAME_VALIDATOR.verify(matcher.group(1));
                    String port = matcher.group(2);
                    if (port != null) {
                        // A port too large for an int, such as "host:99999999999", makes
                        // Integer.valueOf throw NumberFormatException, which leaves match false
                        // and produces the generic host[:port] message.
                        Verifiers.portNumber.verify(Integer.valueOf(port));
                    }
                    match = true;
                }
                catch (NumberFormatException e) {
                    // skip
                }
            }
            // Reached when the pattern does not match or the port cannot be parsed; hostname and
            // port-range failures are thrown by the verifiers themselves.
            if (!match) {
                throw new InvalidConfigurationException("'" + hostPort
                        + "' does not match host[:port]");
            }
        }
    };

    static final Verifier<String> SIP_HOSTNAME_VALIDATOR = new Verifier<String>() {
        @Override
        public void verify(String hostname) throws Exception {
            // A sip.hostname system property, when set, replaces the configured value for this
            // check only, because only the local parameter is reassigned.
            hostname = System.getProperty("sip.hostname", hostname);
            if ("AUTO".equalsIgnoreCase(hostname)) {
                // we can't validate this any further - just hope for the best
                return;
            }

            // The value is parsed as a CIDR block and must match exactly one local address; zero
            // matches and several matches are rejected with different messages.
            CidrBlock block = CidrBlock.parse(hostname);
            InetAddress[] addrs = block.localAddresses();
            if (addrs.length == 1) {
                return;
            }
            if (addrs.length == 0) {
                throw new InvalidConfigurationException("'" + hostname
                        + "' does not match any network interface");
            }
            else {
                throw new InvalidConfigurationException("'" + hostname
                        + "' matches more than one network interface");
            }
        }
    };

    /**
     * Applies the single-value verifier to each element of a list property.
     */
    static final Verifier<Iterable<String>> HOSTNAME_LIST_VALIDATOR = Verifiers.forEachElement(HOSTNAME_VALIDATOR);

    static final Verifier<Iterable<String>> HOST_PORT_LIST_VALIDATOR = Verifiers.forEachElement(HOST_PORT_VALIDATOR);

    /**
     * Splits on runs of whitespace and commas, so "INFO, UPDATE  MESSAGE" becomes three entries;
     * an unset value defaults to an empty list.
     */
    static final ConfigType<List<String>> LIST_TYPE = ConfigTypes.STRING.mapped(
            Converters.splitter("[\\s,]+")).withDefault(Collections.<String>emptyList());

    /**
     * Integer values checked with the port-number verifier; PORT_WITH_OFFSET_TYPE adds its mapping
     * on top of this check.
     */
    static final ConfigType<Integer> INTEGER_TYPE = ConfigTypes.INTEGER.verified(Verifiers.portNumber);

    static final ConfigType<Integer> PORT_WITH_OFFSET_TYPE = INTEGER_TYPE.mappedWith(
            new ContextConverter<Integer, Integer>() {
                @Override
                public Integer apply(ConfigLookup context, Integer i) {
                    // With OffsetPorts true, Port 5060, node ID 101 and PortOffset 100, this
                    // returns 5060 + (101 - 100) = 5061. OFFSET_PORTS and PORT_OFFSET are declared
                    // further down but are read only at parse time, after class initialisation has
                    // set them, and these nested get calls also pass through the recursion guard.
                    if (OFFSET_PORTS.get(context).booleanValue()) {
                        return i + (ConfigProperty.NODE_ID.get(context).intValue() - PORT_OFFSET.get(
                                context).intValue());
                    }
                    return i;
                }
            });

    /**
     * The configured address must pass the single-local-interface check, unless it is AUTO or
     * sip.hostname overrides it.
     */
    static final ConfigProperty<String> IP_ADDRESS = ConfigTypes.HOSTNAME.named("IPAddress").validated(
            SIP_HOSTNAME_VALIDATOR);

    static final ConfigProperty<Boolean> OFFSET_PORTS = ConfigTypes.BOOLEAN.named("OffsetPorts")
            .withDefault(Boolean.FALSE);

    static final ConfigProperty<Integer> PORT_OFFSET = ConfigTypes.INTEGER.named("PortOffset");

    static final ConfigProperty<Integer> PORT = PORT_WITH_OFFSET_TYPE.named("Port");

    static final ConfigProperty<Integer> SECURE_PORT = PORT_WITH_OFFSET_TYPE.named("SecurePort");

    /**
     * Each entry must be a resolvable host, optionally followed by a colon and a valid port.
     */
    static final ConfigProperty<List<String>> VIRTUAL_ADDRESSES = LIST_TYPE.named(
            "VirtualAddresses").validated(HOST_PORT_LIST_VALIDATOR);

    static final ConfigProperty<String> VIA_SENT_BY_ADDRESS = ConfigTypes.HOSTNAME.named(
            "ViaSentByAddress").validated(HOSTNAME_VALIDATOR).nullable();

    static final ConfigProperty<Boolean> USE_VIRTUAL_ADDRESSES_IN_URIS = ConfigTypes.BOOLEAN.named(
            "UseVirtualAddressInURIs").withDefault(Boolean.TRUE);

    /**
     * Reads the same Transports key as TRANSPORTS but reduces it to a flag that is TRUE once UDP
     * is found in the list and FALSE otherwise; with no value configured it defaults to TRUE.
     */
    static final ConfigProperty<Boolean> USE_TRANSPORT_FLAG = ConfigTypes.enumList(",", Transport.fromString).mapped(
            new ThrowingFunction<List<Transport>, Boolean>() {
                @Override
                public Boolean apply(List<Transport> transports) {
                    int j = 0;
                    for (Transport t : transports) {
                        if (t == Transport.UDP && j == 0) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
            }).named("Transports").withDefault(Boolean.TRUE);

    /**
     * A comma-separated set of transport names; with none configured, UDP and TCP are enabled.
     */
    static final ConfigProperty<EnumSet<Transport>> TRANSPORTS = ConfigTypes.enumSet(",", Transport.fromString).named(
            "Transports").withDefault(EnumSet.of(Transport.UDP, Transport.TCP));

    static enum Transport {
        UDP, TCP, TLS;

        /**
         * Shared parser that turns each comma-separated token into a Transport for both properties
         * on the Transports key.
         */
        static final ThrowingFunction<String, Transport> fromString = Converters.enumParser(Transport.class, true);
    }

    static final Verifier<List<String>> CIPHER_SUITE_VALIDATOR = new Verifier<List<String>>() {
        @Override
        public void verify(List<String> value) throws Exception {
            // Calling init with nulls installs the default key managers, trust managers and random
            // source, which gives the platform's supported cipher suite list to check against.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);

            Set<String> supported = new LinkedHashSet<String>(Arrays.asList(
                    context.getSupportedSSLParameters().getCipherSuites()));

            List<String> unsupported = new ArrayList<String>();
            for (String cipher : value) {
                if (!supported.contains(cipher)) {
                    unsupported.add(cipher);
                }
            }
            // Reports every unsupported entry at once and pluralises the heading, so two bad names
            // give "Unsupported cipher suites: [A, B]" followed by the supported list; an empty
            // list passes.
            if (!unsupported.isEmpty()) {
                StringBuilder s = new StringBuilder("Unsupported cipher suite");
                if (unsupported.size() > 1) {
                    s.append("s");
                }
                s.append(": ").append(unsupported);
                s.append("\n  Supported cipher suites are: ").append(supported);
                throw new InvalidConfigurationException(s.toString());
            }
        }
    };

    static final ConfigProperty<List<String>> EXTENSION_METHODS = LIST_TYPE.named(
            "ExtensionMethods");

    static final ConfigProperty<Integer> MAX_CONTENT_LENGTH = ConfigTypes.INTEGER.named(
            "MaxContentLength");

    static final ConfigProperty<Boolean> AUTOMATIC_100_TRYING_SUPPORT = ConfigTypes.BOOLEAN.named(
            "Automatic100TryingSupport");

    static final ConfigProperty<String> KEYSTORE = ConfigTypes.STRING.named("Keystore");

    static final ConfigProperty<String> KEYSTORE_TYPE = ConfigTypes.STRING.named("KeystoreType");

    static final ConfigProperty<String> KEYSTORE_PASSWORD = ConfigTypes.STRING.named(
            "KeystorePassword");

    static final ConfigProperty<String> TRUSTSTORE = ConfigTypes.STRING.named("Truststore");

    static final ConfigProperty<String> TRUSTSTORE_TYPE = ConfigTypes.STRING.named("TruststoreType");

    static final ConfigProperty<String> TRUSTSTORE_PASSWORD = ConfigTypes.STRING.named(
            "TruststorePassword");

    static final ConfigProperty<String> CRL_URL = ConfigTypes.STRING.named("CRLURL");

    static final ConfigProperty<String> CLIENT_AUTHENTICATION = ConfigTypes.STRING.named(
            "ClientAuthentication");

    static final ConfigProperty<Integer> CRL_REFRESH_TIMEOUT = ConfigTypes.INTEGER.named(
            "CRLRefreshTimeout");

    static final ConfigProperty<Integer> CRL_LOAD_FAILURE_RETRY_TIMEOUT = ConfigTypes.INTEGER.named(
            "CRLLoadFailureRetryTimeout");

    static final ConfigProperty<Integer> CRL_NO_CRL_LOAD_FAILURE_RETRY_TIMEOUT = ConfigTypes.INTEGER.named(
            "CRLNoCRLLoadFailureRetryTimeout");

    static final ConfigProperty<List<String>> ENABLED_CIPHER_SUITES = LIST_TYPE.named(
            "EnabledCipherSuites").validated(CIPHER_SUITE_VALIDATOR);

    static final ConfigProperty<Boolean> ENABLE_DIALOG_ACTIVITY_TESTS = ConfigTypes.BOOLEAN.named(
            "EnableDialogActivityTests");

    static final ConfigProperty<Integer> WORKER_POOL_SIZE = ConfigTypes.INTEGER.named(
            "WorkerPoolSize").checked(new ThrowingConsumer<Integer>() {
        @Override
        public void accept(ConfigLookup context, Integer value) throws InvalidConfigurationException {
            // Because && short-circuits, ReplicatedDialogSupport is read only when the value is
            // below 1, so a pool size of 0 is accepted only while replicated dialog support is
            // off.
            if (value < 1 && REPLICATED_DIALOG_SUPPORT.get(context)) {
                throw new InvalidConfigurationException(
                        "WorkerPoolSize must be >=1 if ReplicatedDialogSupport enabled");
            }
        }
    });

    static final ConfigProperty<Integer> WORKER_QUEUE_SIZE = ConfigTypes.INTEGER.named(
            "WorkerQueueSize");

    static final ConfigProperty<Integer> TCP_IO_THREADS = ConfigTypes.INTEGER.named("TCPIOThreads");

    /**
     * Collects the listed properties into one FacilitySet; REPLICATED_DIALOG_SUPPORT,
     * AUTOMATIC_OPTIONS_RESPONSES, RETRY_AFTER_INTERVAL, USE_TRANSPORT_FLAG and
     * ENABLE_DIALOG_ACTIVITY_TESTS are defined above but not included.
     */
    static final FacilitySet ALL_PROPERTIES = ConfigProperty.group(IP_ADDRESS, PORT, SECURE_PORT, TRANSPORTS,

            OFFSET_PORTS, PORT_OFFSET,

            VIRTUAL_ADDRESSES, VIA_SENT_BY_ADDRESS, USE_VIRTUAL_ADDRESSES_IN_URIS,

            WORKER_POOL_SIZE, WORKER_QUEUE_SIZE, TCP_IO_THREADS,

            EXTENSION_METHODS, MAX_CONTENT_LENGTH, AUTOMATIC_100_TRYING_SUPPORT,

            KEYSTORE, KEYSTORE_TYPE, KEYSTORE_PASSWORD,

            TRUSTSTORE, TRUSTSTORE_TYPE, TRUSTSTORE_PASSWORD,

            CRL_URL, CLIENT_AUTHENTICATION, CRL_REFRESH_TIMEOUT,
            CRL_LOAD_FAILURE_RETRY_TIMEOUT, CRL_NO_CRL_LOAD_FAILURE_RETRY_TIMEOUT,

            ENABLED_CIPHER_SUITES,

            STATS_MANAGER,

            INBOUND_RATE_LIMITER);
}
