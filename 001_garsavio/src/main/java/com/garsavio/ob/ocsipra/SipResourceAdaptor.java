/*
 * Implements the SLEE resource adaptor lifecycle for a SIP stack and routes SIP listener and
 * connection callbacks to a separately created active entity. The container must call
 * setResourceAdaptorContext first, which creates the tracers, event types, event filter and
 * transaction helper. raConfigure then loads every property into fields and builds the managed SIP
 * provider from a live view of those fields, and raActive creates the active entity. While that
 * entity is null, incoming SIP and connection events are logged and dropped, and activity lookups
 * return null. Requests that no service handled, or whose processing failed, are answered here
 * with error responses built by the provider's message factory.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.rhino.limiting.RateLimiterEndpoint;
import com.garsavio.slee.resources.sip.stats.SipStatsManager;

import java.util.EnumSet;
import java.util.List;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.Address;
import javax.slee.facilities.AlarmFacility;
import javax.slee.facilities.AlarmLevel;
import javax.slee.facilities.Tracer;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.ConfigProperties;
import javax.slee.resource.EventFlags;
import javax.slee.resource.FailureReason;
import javax.slee.resource.FireableEventType;
import javax.slee.resource.InvalidConfigurationException;
import javax.slee.resource.Marshaler;
import javax.slee.resource.ReceivableService;
import javax.slee.resource.ResourceAdaptor;
import javax.slee.resource.ResourceAdaptorContext;

/**
 * Base class for the SIP resource adaptor. Holds the entity configuration and
 * passes SIP and connection events on to the active entity.
 */
abstract class SipResourceAdaptor implements ConnectionEventListener, TracerAccessor, SipListener, ResourceAdaptor {
    /**
     * Must run before raConfigure, because loadConfiguration logs through the tracer created here.
     * serviceActive and serviceInactive update the event filter created here. The root tracer is
     * obtained with an empty name. Failed-event tracing goes to a separate "failedevent" tracer,
     * which eventProcessingFailed checks independently of the root tracer's level.
     */
    public void setResourceAdaptorContext(ResourceAdaptorContext raContext) {
        this.resourceAdaptorContext = raContext;
        tracer = raContext.getTracer("");
        failedEventTracer = raContext.getTracer("failedevent");

        eventFacade = new SipEventTypes(resourceAdaptorContext, "event");

        eventDispatcher = new EventFilter(eventFacade, this, "event");

        transactionUtil = new TransactionHelper(raContext.getSleeTransactionManager());
    }

    public void unsetResourceAdaptorContext() {
    }

    /**
     * Any InvalidConfigurationException comes from the checked read of all properties. Nothing is
     * stored here; fields are only updated later by raConfigure or raConfigurationUpdate.
     */
    public void raVerifyConfiguration(ConfigProperties properties)
            throws InvalidConfigurationException {
        SipConfiguration.ALL_PROPERTIES.getChecked(properties);
    }

    /**
     * Reloads the fields and hands the existing provider a fresh configuration view. This requires
     * raConfigure to have run already, since sipObjects is created there and is null before it.
     */
    public void raConfigurationUpdate(ConfigProperties properties) {
        loadConfiguration(properties);

        sipObjects.setConfig(createConfigurationView());
    }

    /**
     * The stats manager is read only here, not in loadConfiguration, so a later configuration
     * update keeps the original one. raInterface is the object services receive from
     * getResourceAdaptorInterface and getSipProvider.
     */
    public void raConfigure(ConfigProperties properties) {
        loadConfiguration(properties);

        statsManager = SipConfiguration.STATS_MANAGER.get(properties);

        sipObjects = new ManagedSipProvider(createConfigurationView(), getRaTracer());

        raInterface = new SleeSipProviderAdapter(this);
    }

    /**
     * Releases the provider and drops the service-facing interface. Callers that touch sipObjects,
     * such as raConfigurationUpdate or the eventProcessing callbacks, need a fresh raConfigure
     * after this.
     */
    public void raUnconfigure() {
        sipObjects.destroy();
        sipObjects = null;
        raInterface = null;
    }

    /**
     * A throwable of any kind from createActiveEntity, including an Error, is caught. The failure
     * is logged and a major alarm is raised instead of propagating, so activeEntity keeps its
     * previous value and SIP events are dropped until a later activation succeeds. The alarm is
     * cleared only by raInactive.
     */
    public void raActive() {
        try {
            this.activeEntity = createActiveEntity();
        }
        catch (Throwable t) {
            tracer.warning("failed to activate RA entity, check RA entity configuration", t);

            raiseActivationAlarm(t);
        }
    }

    /**
     * Only the entity's connections are cleared here. The entity stays set, so events arriving
     * while stopping are still forwarded until raInactive.
     */
    public void raStopping() {
        if (activeEntity != null)
            activeEntity.clearConnections();
    }

    /**
     * Stops and detaches the entity, then clears any activation alarm, so an alarm from a failed
     * raActive does not outlive the active period.
     */
    public void raInactive() {
        if (activeEntity != null) {
            activeEntity.stop();
            activeEntity = null;
        }

        clearActivationAlarm();
    }

    /**
     * Answers a request that no SBB processed, so the client gets a final response: CANCEL gets
     * 481 (call or transaction does not exist) and every other method except ACK gets 501 (not
     * implemented). Events that are not RequestEvents, such as responses or timeouts, get no
     * action here. Failures to build or send the response are traced only at finer level.
     */
    public void eventProcessingSuccessful(ActivityHandle arg0, FireableEventType arg1, Object arg2, Address arg3,
            ReceivableService arg4, int flags) {
        if (tracer.isFinerEnabled()) {
            tracer.finer("eventProcessingSuccessful, handle=" + arg0 + ", eventType=" + arg1 + ", event=" + arg2
                    + ", flags=" + flags);
        }

        if (arg2 instanceof RequestEvent) {
            ServerTransaction tx = ((RequestEvent) arg2).getServerTransaction();
            Request request = ((RequestEvent) arg2).getRequest();

            String method = request.getMethod();

            // ACKs don't get responses so don't send one now
            if (!EventFlags.hasSbbProcessedEvent(flags) && !method.equals(Request.ACK)) {
                int responseStatus;

                if (method.equals(Request.CANCEL)) {
                    responseStatus = Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST;
                } else {
                    responseStatus = Response.NOT_IMPLEMENTED;
                }

                try {
                    Response response = sipObjects.getMessageFactory().createResponse(responseStatus, request);

                    tx.sendResponse(response);
                } catch (Exception e) {
                    tracer.finer("failed to send error response", e);
                }
            }
        }
    }

    /**
     * Rejects any failed request except ACK: CANCEL with 481 and every other method with 503.
     * Unlike the success path, this responds whether or not an SBB processed the event. Exceptions
     * from building the response, creating the Retry-After header or sending are traced at finer
     * level on the root tracer, not the failed-event tracer.
     */
    public void eventProcessingFailed(ActivityHandle arg0, FireableEventType arg1, Object arg2, Address arg3,
            ReceivableService arg4, int flags, FailureReason arg6) {
        if (failedEventTracer.isFinerEnabled()) {
            failedEventTracer.finer("eventProcessingFailed: handle=" + arg0 + ", eventType=" + arg1 + ", event="
                    + arg2 + ", flags=" + flags + ", reason=" + arg6);
        }

        if (arg2 instanceof RequestEvent) {
            ServerTransaction tx = ((RequestEvent) arg2).getServerTransaction();

            try {
                Request request = ((RequestEvent) arg2).getRequest();
                String method = request.getMethod();

                // ACKs don't get responses so don't send one now
                if (!method.equals(Request.ACK)) {
                    Response response;

                    if (method.equals(Request.CANCEL)) {
                        response = sipObjects.getMessageFactory().createResponse(
                                Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request);
                    } else {
                        response = sipObjects.getMessageFactory().createResponse(Response.SERVICE_UNAVAILABLE, request);

                        // The Retry-After header is added only for a positive interval. With a
                        // configured value of 30 the 503 carries "Retry-After: 30", while 0 or a
                        // negative value sends the 503 without the header.
                        if (retryAfterInterval > 0) {
                            response.setHeader(sipObjects.getHeaderFactory().createRetryAfterHeader(retryAfterInterval));
                        }
                    }

                    tx.sendResponse(response);
                }
            } catch (Exception e) {
                tracer.finer("failed to send error response", e);
            }
        }
    }

    @Override
    public void eventUnreferenced(ActivityHandle handle, FireableEventType eventType, Object event, Address address,
            ReceivableService service, int flags) {
    }

    @Override
    public void queryLiveness(ActivityHandle ah) {
        // The volatile field is read once into a local so the null check and the call use the same
        // entity, even if raInactive clears the field concurrently. The lookup and listener
        // methods below use the same pattern.
        AbstractSipResourceAdaptor entity = activeEntity;
        if (entity != null)
            entity.queryLiveness(ah);
    }

    public Object getActivity(ActivityHandle handle) {
        AbstractSipResourceAdaptor entity = activeEntity;
        // Returns null while no entity is active, so activity resolution fails quietly rather than
        // throwing.
        return entity == null ? null : entity.resolveActivityObject(handle);
    }

    public ActivityHandle getActivityHandle(Object activity) {
        AbstractSipResourceAdaptor entity = activeEntity;
        return entity == null ? null : entity.toActivityHandle(activity);
    }

    public void activityEnded(ActivityHandle handle) {
        if (tracer.isFineEnabled())
            tracer.fine("activityEnded: " + handle);

        // Stray-response handles return before the entity lookup, so the entity's cleanupActivity
        // never sees them.
        if (handle instanceof StrayResponseActivity) {
            return;
        }

        AbstractSipResourceAdaptor entity = activeEntity;
        if (entity != null)
            entity.cleanupActivity(handle);
    }

    public void activityUnreferenced(ActivityHandle handle) {
    }

    public Marshaler getMarshaler() {
        return marshaler;
    }

    /**
     * A service is added to the event filter when it becomes active and removed only in
     * serviceInactive, not in serviceStopping.
     */
    public void serviceActive(ReceivableService service) {
        eventDispatcher.register(service);
    }

    public void serviceStopping(ReceivableService service) {
    }

    public void serviceInactive(ReceivableService service) {
        eventDispatcher.deregister(service);
    }

    /**
     * Returns the same adaptor object whatever interface name is requested. It is null before
     * raConfigure and after raUnconfigure.
     */
    public Object getResourceAdaptorInterface(String arg0) {
        return raInterface;
    }

    public void administrativeRemove(ActivityHandle handle) {
    }

    // ----------------------------------------------------------------------
    //
    // SipListener interface
    //
    // ----------------------------------------------------------------------

    public void processRequest(RequestEvent evt) {
        // Requests received while inactive are only logged at warning level. No SIP response is
        // sent for them here.
        AbstractSipResourceAdaptor entity = this.activeEntity;
        if (entity == null) {
            tracer.warning("Dropping request event, RA not active");

            return;
        }

        entity.processRequest(evt);
    }

    public void processResponse(ResponseEvent evt) {
        AbstractSipResourceAdaptor entity = this.activeEntity;
        if (entity == null) {
            tracer.warning("Dropping response event, RA not active");

            return;
        }

        entity.processResponse(evt);
    }

    public void processTimeout(TimeoutEvent evt) {
        AbstractSipResourceAdaptor entity = this.activeEntity;
        if (entity == null) {
            tracer.warning("Dropping timeout event, RA not active");

            return;
        }

        entity.processTimeout(evt);
    }

    public void processIOException(IOExceptionEvent evt) {
        // IGNORE
    }

    public void processTransactionTerminated(TransactionTerminatedEvent evt) {
        // IGNORE
    }

    public void processDialogTerminated(DialogTerminatedEvent evt) {
        // IGNORE
    }

    // ----------------------------------------------------------------------
    //
    // ConnectionEventListener interface
    //
    // ----------------------------------------------------------------------

    public void processConnectionUp(Connection connection) {
        // Connection callbacks follow the same rule as the SIP callbacks: they are dropped with a
        // warning when no entity is active.
        AbstractSipResourceAdaptor entity = this.activeEntity;
        if (entity == null) {
            tracer.warning("Dropping connectionUp event, RA not active");

            return;
        }

        entity.processConnectionUp(connection);
    }

    public void processConnectionDown(com.garsavio.ob.ocsipra.Connection connection, boolean remotelyClosed) {
        AbstractSipResourceAdaptor entity = this.activeEntity;
        if (entity == null) {
            tracer.warning("Dropping connectionDown event, RA not active");

            return;
        }

        entity.processConnectionDown(connection, remotelyClosed);
    }

    // ----------------------------------------------------------------------
    //
    // Abstract methods implemented by subclasses
    //
    // ----------------------------------------------------------------------

    protected abstract AbstractSipResourceAdaptor createActiveEntity() throws SipException;

    // ----------------------------------------------------------------------
    //
    // Internal accessors
    //
    // ----------------------------------------------------------------------

    protected final AbstractSipResourceAdaptor getActiveEntity() {
        // For callers that require an active entity. Unlike the listener methods, which drop
        // events, this throws IllegalStateException when no entity is active.
        AbstractSipResourceAdaptor entity = this.activeEntity;
        if (entity == null)
            throw new IllegalStateException("RA not active");

        return entity;
    }

    private ProviderConfig createConfigurationView() {
        // The view holds no copies: each getter reads the adaptor's current fields, so values from
        // a later loadConfiguration show through views already handed out. The transport flags
        // test membership in the configured set. For example, a set of {TCP, TLS} makes
        // isUdpEnabled false and both isTcpEnabled and isTlsSupported true.
        return new ProviderConfig() {

            @Override
            public String getEntityName() {
                return resourceAdaptorContext.getEntityName();
            }

            @Override
            public String getIpAddress() {
                return ipAddress;
            }

            @Override
            public String[] getVirtualAddressArray() {
                // Returns null rather than an empty array when the list is null or empty.
                // Otherwise a new array is built on each call.
                return hasVirtualAddresses() ?
                        virtualAddresses.toArray(new String[virtualAddresses.size()]) : null;
            }

            @Override
            public String getViaSentByAddress() {
                return viaSentByAddress;
            }

            @Override
            public boolean isUseVirtualAddresses() {
                return useVirtualAddresses;
            }

            @Override
            public int getNodeId() {
                return nodeId;
            }

            @Override
            public int getLocalPort() {
                return localPort;
            }

            @Override
            public int getSecurePort() {
                return securePort;
            }

            @Override
            public boolean isUdpEnabled() {
                return transports.contains(SipConfiguration.Transport.UDP);
            }

            @Override
            public boolean isTcpEnabled() {
                return transports.contains(SipConfiguration.Transport.TCP);
            }

            @Override
            public boolean isTlsSupported() {
                return transports.contains(SipConfiguration.Transport.TLS);
            }

            @Override
            public boolean isUdpListed() {
                return udpListed;
            }

            @Override
            public Boolean getOptionalFlag() {
                // Always null for this adaptor.
                return null;
            }

            @Override
            public Boolean getAutomatic100TryingSupport() {
                return automatic100TryingSupport;
            }

            @Override
            public Integer getMaxContentLength() {
                return maxContentLength;
            }

            @Override
            public String getKeystore() {
                return keystore;
            }

            @Override
            public String getKeystoreType() {
                return keystoreType;
            }

            @Override
            public String getKeystorePassword() {
                return keystorePassword;
            }

            @Override
            public String getTruststore() {
                return truststore;
            }

            @Override
            public String getTruststoreType() {
                return truststoreType;
            }

            @Override
            public String getTruststorePassword() {
                return truststorePassword;
            }

            @Override
            public String getCrlUrl() {
                return crlUrl;
            }

            @Override
            public Integer getCrlRefreshTimeout() {
                return crlRefreshTimeout;
            }

            @Override
            public Integer getCrlLoadFailureRetryTimeout() {
                return crlLoadFailureRetryTimeout;
            }

            @Override
            public Integer getCrlNoCrlLoadFailureRetryTimeout() {
                return crlNoCrlLoadFailureRetryTimeout;
            }

            @Override
            public String getClientAuthentication() {
                return clientAuthentication;
            }

            @Override
            public List<String> getEnabledCipherSuites() {
                return enabledCipherSuites;
            }

            @Override
            public Integer getWorkerPoolSize() {
                return workerPoolSize;
            }

            @Override
            public Integer getWorkerQueueSize() {
                return workerQueueSize;
            }

            @Override
            public Integer getTcpIoThreads() {
                return tcpIoThreads;
            }

            @Override
            public AlarmFacility getAlarmFacility() {
                return resourceAdaptorContext.getAlarmFacility();
            }

            @Override
            public TracerAccessor getTracerFactory() {
                // Each call returns a new factory whose tracer names carry the "sip" prefix.
                return new PrefixedTracerFactory();
            }

            @Override
            public SipStatsManager getStatsManager() {
                return statsManager;
            }

            @Override
            public SipListener getSipListener() {
                // The SIP stack delivers its events to this outer adaptor, which forwards them to
                // the active entity.
                return SipResourceAdaptor.this;
            }
        };
    }

    protected Tracer getRaTracer() {
        return tracer;
    }


    public TransactionHelper getTxUtil() {
        return transactionUtil;
    }

    @Override
    public Tracer getTracer(String tracerName) {
        return resourceAdaptorContext.getTracer(tracerName);
    }

    ResourceAdaptorContext getResourceAdaptorContext() {
        return resourceAdaptorContext;
    }

    ManagedSipProvider getSipObjects() {
        return sipObjects;
    }

    void raiseActivationAlarm(Throwable t) {
        // Only one activation alarm is raised at a time. The returned alarm id is kept, and later
        // failures are ignored until clearActivationAlarm resets it. The alarm carries the entity
        // name as its instance and the throwable as its cause.
        if (activationAlarm == null)
            activationAlarm =
                    resourceAdaptorContext.getAlarmFacility().raiseAlarm("sip.activationFailed",
                            resourceAdaptorContext.getEntityName(), AlarmLevel.MAJOR,
                            "failed to activate RA entity, check RA entity configuration", t);
    }

    void clearActivationAlarm() {
        if (activationAlarm != null) {
            // The id is cleared after the alarm is cleared, so a later failed activation can raise
            // a new alarm.
            resourceAdaptorContext.getAlarmFacility().clearAlarm(activationAlarm);

            activationAlarm = null;
        }
    }

    SipEventTypes getEventFacade() {
        return eventFacade;
    }

    EventFilter getEventDispatcher() {
        return eventDispatcher;
    }

    SipProvider getSipProvider() {
        return raInterface;
    }

    boolean hasVirtualAddresses() {
        // A null list and an empty list both count as having no virtual addresses.
        return virtualAddresses != null && !virtualAddresses.isEmpty();
    }

    boolean isVirtualAddress(String host) {
        // The comparison ignores case, so "Host-A" matches a configured "host-a". Returns false
        // when no virtual addresses are configured.
        if (hasVirtualAddresses()) {
            for (String address : virtualAddresses) {
                if (address.equalsIgnoreCase(host))
                    return true;
            }
        }

        return false;
    }

    List<String> getVirtualAddresses() {
        return virtualAddresses;
    }

    RateLimiterEndpoint getRateLimiter() {
        return rateLimiter;
    }

    public boolean getAutomaticOptionsResponses() {
        return automaticOptionsEnabled;
    }

    public int getRetryAfterInterval() {
        return retryAfterInterval;
    }

    /**
     * Reads every setting straight from the properties into fields, overwriting previous values.
     * raConfigure and raConfigurationUpdate both call it before building a new configuration view.
     * Port, content-length, flag and retry settings are unboxed with intValue or booleanValue. The
     * worker, TCP I/O and CRL timeout settings stay as Integer objects and pass through the view
     * unchanged. The rate limiter and virtual addresses are replaced on every update as well.
     */
    protected void loadConfiguration(final ConfigProperties properties) {
        ipAddress = SipConfiguration.IP_ADDRESS.get(properties);
        transports = SipConfiguration.TRANSPORTS.get(properties);
        udpListed = SipConfiguration.USE_TRANSPORT_FLAG.get(properties).booleanValue();
        localPort = SipConfiguration.PORT.get(properties).intValue();
        securePort = SipConfiguration.SECURE_PORT.get(properties).intValue();
        extensionMethods = SipConfiguration.EXTENSION_METHODS.get(properties);
        maxContentLength = SipConfiguration.MAX_CONTENT_LENGTH.get(properties).intValue();
        automatic100TryingSupport = SipConfiguration.AUTOMATIC_100_TRYING_SUPPORT.get(properties).booleanValue();
        automaticOptionsEnabled = SipConfiguration.AUTOMATIC_OPTIONS_RESPONSES.get(properties).booleanValue();
        retryAfterInterval = SipConfiguration.RETRY_AFTER_INTERVAL.get(properties).intValue();
        keystore = SipConfiguration.KEYSTORE.get(properties);
        keystoreType = SipConfiguration.KEYSTORE_TYPE.get(properties);
        keystorePassword = SipConfiguration.KEYSTORE_PASSWORD.get(properties);
        truststore = SipConfiguration.TRUSTSTORE.get(properties);
        truststoreType = SipConfiguration.TRUSTSTORE_TYPE.get(properties);
        truststorePassword = SipConfiguration.TRUSTSTORE_PASSWORD.get(properties);
        crlUrl = SipConfiguration.CRL_URL.get(properties);
        crlRefreshTimeout = SipConfiguration.CRL_REFRESH_TIMEOUT.get(properties);
        crlLoadFailureRetryTimeout = SipConfiguration.CRL_LOAD_FAILURE_RETRY_TIMEOUT.get(properties);
        crlNoCrlLoadFailureRetryTimeout = SipConfiguration.CRL_NO_CRL_LOAD_FAILURE_RETRY_TIMEOUT.get(properties);
        clientAuthentication = SipConfiguration.CLIENT_AUTHENTICATION.get(properties);
        enabledCipherSuites = SipConfiguration.ENABLED_CIPHER_SUITES.get(properties);
        workerPoolSize = SipConfiguration.WORKER_POOL_SIZE.get(properties);
        workerQueueSize = SipConfiguration.WORKER_QUEUE_SIZE.get(properties);
        tcpIoThreads = SipConfiguration.TCP_IO_THREADS.get(properties);
        nodeId = ConfigProperty.NODE_ID.get(properties).intValue();
        virtualAddresses = SipConfiguration.VIRTUAL_ADDRESSES.get(properties);

        if (hasVirtualAddresses()) {
            // The first list entry is logged as the primary address, so a list [a, b] reports a as
            // primary. The hasVirtualAddresses check keeps get(0) from running on an empty list.
            tracer.info("virtual addresses: " + virtualAddresses + ", primary address is " + virtualAddresses.get(0));
        }

        viaSentByAddress = SipConfiguration.VIA_SENT_BY_ADDRESS.get(properties);

        useVirtualAddresses = SipConfiguration.USE_VIRTUAL_ADDRESSES_IN_URIS.get(properties).booleanValue();

        rateLimiter = SipConfiguration.INBOUND_RATE_LIMITER.get(properties);
    }

    public List<String> getExtensionMethods() {
        return extensionMethods;
    }

    public int getNodeID() {
        return nodeId;
    }

    // ----------------------------------------------------------------------
    //
    // Instance state
    // 
    // ----------------------------------------------------------------------

    private ResourceAdaptorContext resourceAdaptorContext;
    /**
     * failedEventTracer is used only by eventProcessingFailed for its finer-level trace.
     */
    private Tracer tracer, failedEventTracer;
    private SipStatsManager statsManager;
    private EventFilter eventDispatcher;
    private SipEventTypes eventFacade;
    private TransactionHelper transactionUtil;

    private String ipAddress;

    /**
     * The configuration view's UDP, TCP and TLS flags are derived from this set.
     */
    private EnumSet<SipConfiguration.Transport> transports;

    private List<String> extensionMethods;
    private int maxContentLength;

    /**
     * Both automatic flags start as true but are overwritten by every loadConfiguration.
     */
    private boolean automatic100TryingSupport = true;
    private boolean automaticOptionsEnabled = true;
    /**
     * Value placed in the Retry-After header of 503 responses from eventProcessingFailed. Zero or
     * a negative value omits the header.
     */
    private int retryAfterInterval;

    private String keystore;
    private String truststore;
    private String keystoreType;
    private String truststoreType;
    private String keystorePassword;
    private String truststorePassword;
    private String crlUrl;
    private String clientAuthentication;

    private Integer crlLoadFailureRetryTimeout;
    private Integer crlRefreshTimeout;
    private Integer crlNoCrlLoadFailureRetryTimeout;

    private List<String> enabledCipherSuites;

    private Integer workerPoolSize;
    private Integer workerQueueSize;
    private Integer tcpIoThreads;

    private int nodeId = 0;

    /**
     * Id of the currently raised activation alarm, or null when none is raised.
     */
    private String activationAlarm = null;

    private List<String> virtualAddresses;
    private String viaSentByAddress;
    private boolean useVirtualAddresses;

    private int localPort;
    private int securePort;
    private boolean udpListed = false;

    // Active entity (nulled in inactive state)
    private volatile AbstractSipResourceAdaptor activeEntity;

    /**
     * Created in raConfigure. It is returned both as the resource adaptor interface and as the
     * SipProvider.
     */
    private SleeSipProviderAdapter raInterface;

    /**
     * Supplies the message and header factories used to build error responses. It is null before
     * raConfigure and after raUnconfigure.
     */
    private ManagedSipProvider sipObjects;

    private RateLimiterEndpoint rateLimiter;

    /**
     * Created once per adaptor instance and returned by getMarshaler in every lifecycle state.
     */
    private final ActivityHandleMarshaler marshaler = new ActivityHandleMarshaler();

    /**
     * Gives the stack tracers under a "sip" prefix. An empty name maps to "sip" itself, and a name
     * such as "transport" becomes "sip.transport".
     */
    private class PrefixedTracerFactory implements TracerAccessor {
        public Tracer getTracer(String tracerName) {
            return resourceAdaptorContext.getTracer(tracerName.isEmpty() ? "sip" : "sip." + tracerName);
        }
    }

}
