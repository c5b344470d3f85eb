package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.NullStatsManager;
import com.garsavio.slee.resources.sip.stats.SipStatsManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TransportAlreadySupportedException;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.AddressFactory;
import javax.sip.address.Router;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RouteHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

/**
 * The SIP stack: its properties, tracers and statistics, the JAIN SIP factories, the worker pool,
 * the scheduler and the transport layer, and the providers built on them. Messages the transport
 * layer receives go to the provider that owns the local endpoint. Requests sent outside a
 * transaction are routed here by the RFC 3263 rules.
 */
public class SipStackImpl implements SipStack, SipMessageListener, Thread.UncaughtExceptionHandler
{
    /**
     * @param properties the stack keys, read by the stack's parts when they are built
     * @param tracers where the stack's named tracers come from
     * @param statsManager null for no statistics
     */
    public SipStackImpl (Properties properties, TracerAccessor tracers, SipStatsManager statsManager)
    {
        this.properties = properties;
        this.tracers = tracers;
        this.statsManager = statsManager == null ? new NullStatsManager() : statsManager;
        this.tracer = getTracer("stack");
        this.failureLogger = new FailureLogger(getTracer("failures"));
        this.dns = new DnsResolver(getTracer("dns"));
        // Providers are built before the stack starts, and their transaction layers need the
        // transport manager, so it exists from here on; its transports are built on start.
        this.transportLayer = new SipTransportManager(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // identifiers

    public static CallIdHeader getNewCallId()
    {
        return new CallIdHeaderImpl(randomHex() + randomHex());
    }

    public static String getNewTag()
    {
        return randomHex();
    }

    public static String getNewBranch()
    {
        return "z9hG4bK" + randomHex();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String randomHex()
    {
        return Long.toHexString(RANDOM.nextLong());
    }

    /**
     * Where a response to the request carrying this Via goes (RFC 3261 18.2.2, RFC 3581): the
     * received address if there is one, else the sent-by host; the rport value if there is one,
     * else the sent-by port, else the transport's default port.
     */
    public static Endpoint getViaEndpoint(ViaHeader via) throws IOException
    {
        String transport = via.getTransport().toLowerCase();
        String host = via.getReceived() != null ? via.getReceived() : via.getHost();
        String rport = via.getParameter("rport");
        int port = (rport != null && rport.length() > 0) ? Integer.parseInt(rport) : via.getPort();
        if (port <= 0) port = defaultPort(transport);
        return newEndpoint(new InetSocketAddress(InetAddress.getByName(host), port), transport);
    }

    private static int defaultPort(String transport)
    {
        return "tls".equals(transport) ? 5061 : 5060;
    }

    private static AbstractEndpoint newEndpoint(InetSocketAddress address, String transport) throws IOException
    {
        if ("udp".equals(transport)) return new UdpEndpoint(address);
        if ("tcp".equals(transport)) return new TcpEndpoint(address);
        if ("tls".equals(transport)) return new TlsEndpoint(address);
        throw new IOException("transport \"" + transport + "\" not supported");
    }

    ///////////////////////////////////////////////////////////////////////////
    // tracing, statistics and properties

    public Tracer getTracer(String name)
    {
        return tracers.getTracer(name);
    }

    public TracerAccessor getTracerAccessor()
    {
        return tracers;
    }

    public FailureLogger getFailureLogger()
    {
        return failureLogger;
    }

    public SipStatsManager getStatsManager()
    {
        return statsManager;
    }

    public String getStackName()
    {
        return properties.getProperty("javax.sip.STACK_NAME", "sip");
    }

    public String getIPAddress()
    {
        return properties.getProperty("javax.sip.IP_ADDRESS");
    }

    public String getProperty(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    public int getIntProperty(String key, int defaultValue)
    {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * The live properties: a value put here reaches the parts built after it, such as the
     * transports of the next start.
     */
    Properties getProperties()
    {
        return properties;
    }

    public void uncaughtException(Thread thread, Throwable t)
    {
        tracer.severe("uncaught exception in thread " + thread.getName(), t);
    }

    ///////////////////////////////////////////////////////////////////////////
    // factories, threads and lifecycle

    public AddressFactory getAddressFactory()
    {
        return addressFactory;
    }

    public HeaderFactory getHeaderFactory()
    {
        return headerFactory;
    }

    public MessageFactory getMessageFactory()
    {
        return messageFactory;
    }

    public ScheduledExecutorService getScheduler()
    {
        return scheduler;
    }

    public ExecutorService getWorker()
    {
        return worker;
    }

    public SipTransportManager getTransportLayer()
    {
        return transportLayer;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Builds the scheduler and the worker pool, starts the transports, and starts each provider's
     * address cache refresh.
     */
    public synchronized void start() throws SipException
    {
        if (running) return;
        scheduler = DialogScheduler.createScheduler(this);
        worker = WorkerPools.createExecutor(this);
        try
        {
            transportLayer.start();
        }
        catch (IOException ex)
        {
            // the transports started before the failing one are stopped again
            transportLayer.stop();
            shutdownThreads();
            throw new SipException("failed to start transports", ex);
        }
        running = true;
        for (SipProviderImpl provider : providers)
            provider.scheduleAddressCacheRefresh();
        tracer.info("stack " + getStackName() + " started");
    }

    /**
     * Detaches the listening points from the providers, stops the transports and the threads.
     * The providers stay, and get listening points again after the next start.
     */
    public synchronized void stop()
    {
        if (!running) return;
        running = false;
        for (SipProviderImpl provider : providers)
        {
            provider.removeAllListeningPoints();
            provider.clearAddressCache();
        }
        transportLayer.stop();
        shutdownThreads();
        tracer.info("stack " + getStackName() + " stopped");
    }

    private void shutdownThreads()
    {
        worker.shutdown();
        scheduler.shutdownNow();
    }

    ///////////////////////////////////////////////////////////////////////////
    // providers and listening points

    /**
     * @param properties provider properties, such as its virtual addresses
     */
    public SipProviderImpl createSipProvider(Properties properties)
    {
        SipProviderImpl provider = new SipProviderImpl(this, properties);
        providers.add(provider);
        if (running) provider.scheduleAddressCacheRefresh();
        return provider;
    }

    public SipProvider createSipProvider(ListeningPoint listeningPoint) throws ObjectInUseException
    {
        SipProviderImpl provider = createSipProvider(new Properties());
        try
        {
            provider.addListeningPoint(listeningPoint);
        }
        catch (TransportAlreadySupportedException ex)
        {
            // a new provider has no listening points
            throw new IllegalStateException(ex);
        }
        return provider;
    }

    /**
     * Closes the provider's listening points in the transport layer and drops the provider.
     */
    public void deleteSipProvider(SipProvider sipProvider) throws ObjectInUseException
    {
        SipProviderImpl provider = (SipProviderImpl)sipProvider;
        if (!providers.remove(provider)) return;
        for (ListeningPoint lp : provider.getListeningPoints())
            transportLayer.deleteListeningPoint((Endpoint)lp);
        provider.removeAllListeningPoints();
        provider.clearAddressCache();
    }

    public Iterator getSipProviders()
    {
        return providers.iterator();
    }

    /**
     * An endpoint that can be added as a listening point: udp, tcp or tls at the given address.
     */
    public Endpoint createEndpoint(InetSocketAddress address, String transport)
        throws TransportNotSupportedException, UnknownHostException
    {
        AbstractEndpoint endpoint;
        try
        {
            endpoint = newEndpoint(address, transport.toLowerCase());
        }
        catch (UnknownHostException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            throw new TransportNotSupportedException(transport);
        }
        endpoint.setListener(true);
        return endpoint;
    }

    /**
     * Opens the endpoint in the transport layer, which binds its socket.
     */
    public void addListeningPoint(Endpoint endpoint) throws IOException
    {
        transportLayer.addListeningPoint(endpoint);
    }

    public ListeningPoint createListeningPoint(String host, int port, String transport)
        throws TransportNotSupportedException, InvalidArgumentException
    {
        try
        {
            Endpoint endpoint = createEndpoint(new InetSocketAddress(host, port), transport);
            addListeningPoint(endpoint);
            return endpoint;
        }
        catch (IOException ex)
        {
            throw new InvalidArgumentException("cannot listen on " + host + ":" + port + "/" + transport, ex);
        }
    }

    public ListeningPoint createListeningPoint(int port, String transport)
        throws TransportNotSupportedException, InvalidArgumentException
    {
        return createListeningPoint(properties.getProperty("javax.sip.IP_ADDRESS", "0.0.0.0"), port, transport);
    }

    public void deleteListeningPoint(ListeningPoint listeningPoint) throws ObjectInUseException
    {
        transportLayer.deleteListeningPoint((Endpoint)listeningPoint);
        transportLayer.closeListeningPoint((Endpoint)listeningPoint);
    }

    public Iterator getListeningPoints()
    {
        return transportLayer.listeningPointIterator();
    }

    /**
     * Next hops are chosen by getNextHop, not by a JAIN router.
     */
    public Router getRouter()
    {
        return null;
    }

    /**
     * Server transactions always absorb retransmitted requests.
     */
    public boolean isRetransmissionFilterActive()
    {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // sending outside transactions

    public void sendRequest(SipProviderImpl provider, Request request) throws IOException
    {
        SipRequest sipRequest = (SipRequest)request;
        Endpoint nextHop = getNextHop(provider, sipRequest);
        Endpoint local = provider.resolveListeningPoint(sipRequest, nextHop);
        try
        {
            transportLayer.getSipTransport(local, nextHop).sendRequest(sipRequest, nextHop);
        }
        catch (IOException ex)
        {
            provider.deliverIOException(nextHop);
            throw ex;
        }
    }

    /**
     * Sends the response where its top Via says.
     */
    public void sendResponse(Response response) throws IOException
    {
        sendResponse(response, getViaEndpoint(((SipResponse)response).getVia()));
    }

    public void sendResponse(Response response, Endpoint destination) throws IOException
    {
        transportLayer.getSipTransport(null, destination).sendResponse((SipResponse)response, destination, null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // next hop (RFC 3263)

    /**
     * Where a request goes: the first Route if there is one, else the Request-URI, resolved by
     * RFC 3263. An maddr or an IP address needs no DNS; an explicit port takes the host's
     * addresses; a transport parameter takes that transport's SRV records; otherwise the NAPTR
     * records, for the transports this provider listens on, lead to SRV records and addresses.
     * Without NAPTR or SRV records the host's addresses are used on the default port.
     */
    public Endpoint getNextHop(SipProviderImpl provider, SipRequest request) throws IOException
    {
        RouteHeader route = (RouteHeader)request.getHeader(RouteHeader.NAME);
        URI target = route != null ? route.getAddress().getURI() : request.getRequestURI();
        if (!target.isSipURI()) throw new IOException("no route to " + target);
        Endpoint nextHop = resolve(provider, (SipURI)target);
        if (tracer.isFinerEnabled()) tracer.finer("next hop for " + target + ": " + nextHop);
        provider.verifyNextHopNotLocal(nextHop);
        return nextHop;
    }

    private Endpoint resolve(SipProviderImpl provider, SipURI uri) throws IOException
    {
        boolean secure = uri.isSecure();
        String transport = secure ? "tls" : lowerCase(uri.getTransportParam());
        String maddr = uri.getMAddrParam();
        String host = maddr != null ? maddr : uri.getHost();
        int port = uri.getPort();

        if (maddr != null || isAddressLiteral(host))
        {
            if (transport == null) transport = "udp";
            return newEndpoint(new InetSocketAddress(InetAddress.getByName(host), port > 0 ? port : defaultPort(transport)), transport);
        }
        if (port > 0)
            return newEndpoint(new InetSocketAddress(dns.resolveAll(host)[0], port), transport == null ? "udp" : transport);

        List<String> transports = new ArrayList<String>();
        if (transport != null)
            transports.add(transport);
        else
        {
            NaptrEntry[] naptrs = dns.getNaptr(host, secure ? "SIPS\\+D2T" : "SIP\\+D2U|SIP\\+D2T|SIPS\\+D2T");
            for (NaptrEntry naptr : naptrs)
            {
                String t = naptr.getService().startsWith("SIPS") ? "tls" : naptr.getService().endsWith("D2T") ? "tcp" : "udp";
                if (provider.getListeningPoint(t) == null) continue;
                InetSocketAddress[] addresses = dns.getAddresses(naptr);
                if (addresses.length > 0) return newEndpoint(addresses[0], t);
            }
            transports.add("udp");
            transports.add("tcp");
            transports.add("tls");
        }
        for (String t : transports)
        {
            if (transport == null && provider.getListeningPoint(t) == null) continue;
            String service = "tls".equals(t) ? "_sips._tcp." : "_sip._" + t + ".";
            InetSocketAddress[] addresses = dns.getAddressesFromSrv(service + host);
            if (addresses.length > 0) return newEndpoint(addresses[0], t);
        }
        if (transport == null) transport = "udp";
        return newEndpoint(new InetSocketAddress(dns.resolveAll(host)[0], defaultPort(transport)), transport);
    }

    private static String lowerCase(String s)
    {
        return s == null ? null : s.toLowerCase();
    }

    private static boolean isAddressLiteral(String host)
    {
        return host.startsWith("[") || host.indexOf(':') >= 0 || host.matches("[0-9.]+");
    }

    ///////////////////////////////////////////////////////////////////////////
    // incoming messages: to the provider that owns the local endpoint

    public boolean incomingSipRequest(SipRequest request, SipTransport connection2, Endpoint peer, Connection connection)
    {
        SipProviderImpl provider = providerFor(connection2.getEndpoint());
        if (provider == null)
        {
            tracer.fine("no provider for " + connection2.getEndpoint() + ", drop " + request.getMethod() + " request");
            return false;
        }
        return provider.incomingSipRequest(request, connection2, peer, connection);
    }

    public boolean incomingSipResponse(SipResponse response, SipTransport connection2, Endpoint peer, Connection connection)
    {
        SipProviderImpl provider = providerFor(connection2.getEndpoint());
        if (provider == null)
        {
            tracer.fine("no provider for " + connection2.getEndpoint() + ", drop " + response.getStatusCode() + " response");
            return false;
        }
        return provider.incomingSipResponse(response, connection2, peer, connection);
    }

    /**
     * The provider the local endpoint is a listening point of; when it has none (a message made up
     * by the stack itself), the first provider.
     */
    private SipProviderImpl providerFor(Endpoint local)
    {
        if (local instanceof AbstractEndpoint && ((AbstractEndpoint)local).getProvider() != null)
            return ((AbstractEndpoint)local).getProvider();
        return providers.isEmpty() ? null : providers.get(0);
    }

    ///////////////////////////////////////////////////////////////////////////
    // private data

    private final Properties properties;
    private final TracerAccessor tracers;
    private final SipStatsManager statsManager;
    private final Tracer tracer;
    private final FailureLogger failureLogger;
    private final DnsResolver dns;
    private final SipTransportManager transportLayer;
    private final AddressFactory addressFactory = new AddressFactoryImpl();
    private final HeaderFactory headerFactory = new HeaderFactoryImpl();
    private final MessageFactory messageFactory = new MessageFactoryImpl();
    private final List<SipProviderImpl> providers = new CopyOnWriteArrayList<SipProviderImpl>();
    private volatile ScheduledExecutorService scheduler;
    private volatile ExecutorService worker;
    private volatile boolean running;
}
