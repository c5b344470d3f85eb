/*
 * Stand-in for the JAIN SLEE container, a host program that is not rebuilt here. It starts one
 * resource adaptor from its deployment descriptor and does the container's part for it and no
 * more: the lifecycle calls, the context with its facilities, activities, and events handed to
 * handlers that play the SBBs, with the callbacks the RA asks for.
 *
 *   java standin.SleeHost <resource-adaptor-jar.xml> [Name=value ...]
 *
 * Name=value overrides a config property of the descriptor; a line Name=value on standard input
 * updates the configuration of the running RA. End of input or Ctrl-C stops the RA.
 */
package standin;

import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorageFacility;
import com.garsavio.rhino.limiting.RateLimiterEndpoint;
import com.garsavio.rhino.monitoring.stats.ResourceAdaptorStatsManager;
import com.garsavio.rhino.resourceadaptor.ReplicatingResourceAdaptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.slee.Address;
import javax.slee.EventTypeID;
import javax.slee.ServiceID;
import javax.slee.facilities.AlarmFacility;
import javax.slee.facilities.EventLookupFacility;
import javax.slee.facilities.ServiceLookupFacility;
import javax.slee.facilities.Tracer;
import javax.slee.profile.ProfileTable;
import javax.slee.profile.UnrecognizedProfileTableNameException;
import javax.slee.resource.ActivityAlreadyExistsException;
import javax.slee.resource.ActivityFlags;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.ActivityIsEndingException;
import javax.slee.resource.ConfigProperties;
import javax.slee.resource.ConfigProperties.Property;
import javax.slee.resource.EventFlags;
import javax.slee.resource.FailureReason;
import javax.slee.resource.FireableEventType;
import javax.slee.resource.InvalidConfigurationException;
import javax.slee.resource.ReceivableService;
import javax.slee.resource.ResourceAdaptor;
import javax.slee.resource.ResourceAdaptorContext;
import javax.slee.resource.ResourceAdaptorID;
import javax.slee.resource.ResourceAdaptorTypeID;
import javax.slee.resource.SleeEndpoint;
import javax.slee.resource.UnrecognizedActivityHandleException;
import javax.slee.transaction.SleeTransactionManager;
import javax.slee.usage.NoUsageParametersInterfaceDefinedException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SleeHost implements ResourceAdaptorContext, SleeEndpoint {

    /** Plays an SBB. Returns true when it took the event; an exception means its processing failed. */
    public interface Handler {
        boolean onEvent(FireableEventType type, Object event, Object activity) throws Exception;
    }

    static final String VENDOR = "slee-vendor:com.garsavio.";
    static final String NODE_ID = VENDOR + "rhino_node_id";
    static final String STATS = VENDOR + "rhino.facilities.resource_adaptor_stats";
    static final String STORAGE = VENDOR + "rhino.facilities.replicated_storage";

    private final String entityName;
    private final ResourceAdaptor ra;
    private ConfigProperties properties = new ConfigProperties();
    private final HostAlarms alarms = new HostAlarms();
    private final HostStats stats;
    private final HostTransactions transactions = new HostTransactions();
    private final Timer timer = new Timer("slee-timer", true);
    /** The host thread: events, their callbacks and activity ends run here, in the order they came. */
    private final ExecutorService deliveries = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "slee-events");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<EventTypeID, FireableEventType> eventTypes = new ConcurrentHashMap<>();
    private final Map<ActivityHandle, Activity> activities = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final ReceivableService service = new Service();
    private boolean stopped;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java standin.SleeHost <resource-adaptor-jar.xml> [Name=value ...]");
            System.exit(2);
        }
        SleeHost host = start(args[0], Arrays.copyOfRange(args, 1, args.length));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank()) continue;
            try {
                host.reconfigure(line.trim());
            } catch (Exception e) {
                System.out.println("configuration not updated: " + e);
            }
        }
        host.stop();
    }

    /** Creates the RA of the descriptor with its config properties and overrides, and makes it active. */
    public static SleeHost start(String descriptor, String... overrides) throws Exception {
        SleeHost host = new SleeHost(descriptor, overrides);
        host.ra.setResourceAdaptorContext(host);
        host.ra.raVerifyConfiguration(host.properties);
        host.ra.raConfigure(host.properties);
        host.ra.raActive();
        host.ra.serviceActive(host.service);
        return host;
    }

    private SleeHost(String descriptor, String[] overrides) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(descriptor)).getDocumentElement();
        NodeList list = root.getElementsByTagName("config-property");
        for (int i = 0; i < list.getLength(); i++) {
            Element property = (Element) list.item(i);
            String type = text(property, "config-property-type");
            String value = text(property, "config-property-value");
            properties.addProperty(new Property(text(property, "config-property-name"), type, value == null ? null : Property.toObject(type, value)));
        }
        ClassLoader loader = SleeHost.class.getClassLoader();
        stats = new HostStats(loader);
        properties.addProperty(new Property(NODE_ID, Integer.class.getName(), 1));
        properties.addProperty(new Property(STATS, ResourceAdaptorStatsManager.class.getName(), stats));
        properties.addProperty(new Property(STORAGE, ReplicatedStorageFacility.class.getName(), new HostStorage(transactions)));
        properties.addProperty(new Property(HostLimiter.NAME, RateLimiterEndpoint.class.getName(), new HostLimiter(-1)));
        properties = withOverrides(overrides);
        entityName = text(root, "resource-adaptor-name");
        ra = (ResourceAdaptor) loader.loadClass(text(root, "resource-adaptor-class-name")).getDeclaredConstructor().newInstance();
    }

    private static String text(Element parent, String tag) {
        NodeList found = parent.getElementsByTagName(tag);
        return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
    }

    /** A copy of the config properties, each Name=value converted to the property's declared type. */
    private ConfigProperties withOverrides(String... overrides) {
        ConfigProperties result = (ConfigProperties) properties.clone();
        for (String override : overrides) {
            int eq = override.indexOf('=');
            Property property = eq < 0 ? null : result.getProperty(override.substring(0, eq));
            if (property == null) throw new IllegalArgumentException("no config property for " + override);
            String value = override.substring(eq + 1);
            property.setValue(property.getValue() instanceof HostLimiter ? new HostLimiter(Integer.parseInt(value)) : Property.toObject(property.getType(), value));
        }
        return result;
    }

    /** Updates the running RA's configuration as a container's management would. */
    public synchronized void reconfigure(String... overrides) throws InvalidConfigurationException {
        ConfigProperties updated = withOverrides(overrides);
        ra.raVerifyConfiguration(updated);
        properties = updated;
        ra.raConfigurationUpdate(updated);
    }

    /** Deactivates the RA and lets it go; deliveries queued before then are given a moment to finish. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        ra.serviceStopping(service);
        ra.serviceInactive(service);
        ra.raStopping();
        deliveries.shutdown();
        try {
            deliveries.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ra.raInactive();
        ra.raUnconfigure();
        ra.unsetResourceAdaptorContext();
        timer.cancel();
    }

    /**
     * Fail-over, as a container does it when a node fails: the activities the stopped host still
     * holds are handed to this host's RA through adoptActivities. Each keeps its handle and flags;
     * its object is the one this RA resolves for the handle, where it resolves one.
     */
    public void failOver(SleeHost stopped) {
        List<ActivityHandle> handles = new ArrayList<>();
        stopped.activities.forEach((handle, activity) -> {
            if (activity.ending().get()) return;
            Object adopted = ra.getActivity(handle);
            activities.put(handle, new Activity(adopted == null ? activity.activity() : adopted, activity.flags(), new AtomicBoolean()));
            handles.add(handle);
        });
        stopped.activities.keySet().removeAll(handles);
        ((ReplicatingResourceAdaptor) ra).adoptActivities(handles.toArray(new ActivityHandle[0]));
    }

    /** The provider interface an SBB would get from the RA. */
    public Object getResourceAdaptorInterface() {
        return ra.getResourceAdaptorInterface(null);
    }

    /** The RA itself, for the container calls that a test makes in the container's place. */
    public ResourceAdaptor getAdaptor() {
        return ra;
    }

    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public HostAlarms getAlarms() {
        return alarms;
    }

    public HostStats getStats() {
        return stats;
    }

    // ==== SleeEndpoint ====

    /** A started activity; ending from endActivity until the host has processed its end. */
    private record Activity(Object activity, int flags, AtomicBoolean ending) {
    }

    public void startActivity(ActivityHandle handle, Object activity) throws ActivityAlreadyExistsException {
        startActivity(handle, activity, ActivityFlags.NO_FLAGS);
    }

    public void startActivity(ActivityHandle handle, Object activity, int flags) throws ActivityAlreadyExistsException {
        if (handle == null || activity == null) throw new NullPointerException("handle and activity are required");
        if (activities.putIfAbsent(handle, new Activity(activity, flags, new AtomicBoolean())) != null) throw new ActivityAlreadyExistsException(handle.toString());
    }

    public void startActivitySuspended(ActivityHandle handle, Object activity) throws ActivityAlreadyExistsException {
        startActivity(handle, activity, ActivityFlags.NO_FLAGS);
    }

    public void startActivitySuspended(ActivityHandle handle, Object activity, int flags) throws ActivityAlreadyExistsException {
        startActivity(handle, activity, flags);
    }

    public void startActivityTransacted(ActivityHandle handle, Object activity) throws ActivityAlreadyExistsException {
        startActivity(handle, activity, ActivityFlags.NO_FLAGS);
    }

    public void startActivityTransacted(ActivityHandle handle, Object activity, int flags) throws ActivityAlreadyExistsException {
        startActivity(handle, activity, flags);
    }

    public void suspendActivity(ActivityHandle handle) throws UnrecognizedActivityHandleException {
        activity(handle);
    }

    /** The activity ends after the events already fired on it; then activityEnded if its start flags asked. */
    public void endActivity(ActivityHandle handle) throws UnrecognizedActivityHandleException {
        Activity ended = activity(handle);
        if (!ended.ending().compareAndSet(false, true)) return;
        deliveries.execute(() -> {
            if (ActivityFlags.hasRequestEndedCallback(ended.flags())) ra.activityEnded(handle);
            activities.remove(handle);
        });
    }

    public void endActivityTransacted(ActivityHandle handle) throws UnrecognizedActivityHandleException {
        endActivity(handle);
    }

    public void fireEvent(ActivityHandle handle, FireableEventType type, Object event, Address address, ReceivableService service) throws UnrecognizedActivityHandleException {
        fireEvent(handle, type, event, address, service, EventFlags.NO_FLAGS);
    }

    public void fireEventTransacted(ActivityHandle handle, FireableEventType type, Object event, Address address, ReceivableService service) throws UnrecognizedActivityHandleException {
        fireEvent(handle, type, event, address, service, EventFlags.NO_FLAGS);
    }

    public void fireEventTransacted(ActivityHandle handle, FireableEventType type, Object event, Address address, ReceivableService service, int flags) throws UnrecognizedActivityHandleException {
        fireEvent(handle, type, event, address, service, flags);
    }

    /** Prints the event and queues it for the handlers; the RA may be firing from its own I/O thread. */
    public void fireEvent(ActivityHandle handle, FireableEventType type, Object event, Address address, ReceivableService service, int flags) throws UnrecognizedActivityHandleException {
        if (type == null || event == null) throw new NullPointerException("event type and event are required");
        Activity activity = activity(handle);
        if (activity.ending().get()) throw new ActivityIsEndingException(String.valueOf(handle));
        System.out.println("event " + type.getEventType().getName() + " on " + handle + ": " + event);
        deliveries.execute(() -> deliver(handle, activity.activity(), type, event, address, service, flags));
    }

    /**
     * Hands the event to every handler. A handler that throws fails the event processing as a rolled
     * back transaction would, so no handler counts as having processed it.
     */
    private void deliver(ActivityHandle handle, Object activity, FireableEventType type, Object event, Address address, ReceivableService service, int flags) {
        int outcome = flags;
        boolean failed = false;
        try {
            for (Handler handler : handlers) {
                if (handler.onEvent(type, event, activity)) outcome = EventFlags.setSbbProcessedEvent(flags);
            }
        } catch (Exception e) {
            System.out.println("event " + type.getEventType().getName() + " on " + handle + " failed: " + e);
            failed = true;
        }
        if (failed && EventFlags.hasRequestProcessingFailedCallback(flags)) {
            ra.eventProcessingFailed(handle, type, event, address, service, flags, FailureReason.OTHER_REASON);
        } else if (!failed && EventFlags.hasRequestProcessingSuccessfulCallback(flags)) {
            ra.eventProcessingSuccessful(handle, type, event, address, service, outcome);
        }
        if (EventFlags.hasRequestEventReferenceReleasedCallback(flags)) {
            ra.eventUnreferenced(handle, type, event, address, service, failed ? flags : outcome);
        }
    }

    private Activity activity(ActivityHandle handle) throws UnrecognizedActivityHandleException {
        Activity activity = activities.get(handle);
        if (activity == null) throw new UnrecognizedActivityHandleException(String.valueOf(handle));
        return activity;
    }

    // ==== ResourceAdaptorContext ====

    public String getEntityName() {
        return entityName;
    }

    public SleeEndpoint getSleeEndpoint() {
        return this;
    }

    public AlarmFacility getAlarmFacility() {
        return alarms;
    }

    public Tracer getTracer(String name) {
        return new HostTracer(name);
    }

    /** Answers any event type; the service that serviceActive announces receives each one looked up. */
    public EventLookupFacility getEventLookupFacility() {
        return id -> eventTypes.computeIfAbsent(id, EventType::new);
    }

    public SleeTransactionManager getSleeTransactionManager() {
        return transactions;
    }

    public Timer getTimer() {
        return timer;
    }

    public ServiceID getInvokingService() {
        return null; // the RA is never called from a service here
    }

    public ResourceAdaptorID getResourceAdaptor() {
        throw new UnsupportedOperationException("not provided by this stand-in host");
    }

    public ResourceAdaptorTypeID[] getResourceAdaptorTypes() {
        throw new UnsupportedOperationException("not provided by this stand-in host");
    }

    public ServiceLookupFacility getServiceLookupFacility() {
        throw new UnsupportedOperationException("not provided by this stand-in host");
    }

    public ProfileTable getProfileTable(String name) throws UnrecognizedProfileTableNameException {
        throw new UnrecognizedProfileTableNameException("this host has no profile tables: " + name);
    }

    public Object getDefaultUsageParameterSet() throws NoUsageParametersInterfaceDefinedException {
        throw new NoUsageParametersInterfaceDefinedException("this host has no usage parameters");
    }

    public Object getUsageParameterSet(String name) throws NoUsageParametersInterfaceDefinedException {
        throw new NoUsageParametersInterfaceDefinedException("this host has no usage parameters");
    }

    private static final class EventType implements FireableEventType {
        private final EventTypeID id;

        EventType(EventTypeID id) {
            this.id = id;
        }

        public EventTypeID getEventType() {
            return id;
        }

        public String getEventClassName() {
            return Object.class.getName(); // no event jar declares the class here
        }

        public ClassLoader getEventClassLoader() {
            return SleeHost.class.getClassLoader();
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }

    /** The one service: it receives every event type the RA looked up, each as an initial event. */
    private final class Service implements ReceivableService {
        public ServiceID getService() {
            return new ServiceID("standin", "standin", "1.0");
        }

        public ReceivableEvent[] getReceivableEvents() {
            return eventTypes.keySet().stream().map(id -> new ReceivableEvent() {
                public EventTypeID getEventType() {
                    return id;
                }

                public String getResourceOption() {
                    return null;
                }

                public boolean isInitialEvent() {
                    return true;
                }
            }).toArray(ReceivableEvent[]::new);
        }
    }
}
