/*
 * Adapts a SOAP-over-HTTP provider to the JSLEE resource adaptor lifecycle, passing configuration
 * in, firing request and response events out, and answering unhandled or failed requests with SOAP
 * faults. The container calls setResourceAdaptorContext and raConfigure first, which load the
 * config fields, and then raActive, which builds the SOAP factories and a SoapHttpProvider from a
 * SoapConfiguration view of those fields. The provider calls back into fireRequestEvent and
 * fireResponseEvent, and the SLEE event and activity callbacks are passed on to the same provider.
 * Listen address and factory changes made while active are stored but only raise alarms;
 * raInactive clears those alarms.
 */
package com.garsavio.slee.resources.soap.impl;

import com.garsavio.monitoring.ParameterSet;
import com.garsavio.soapra.ConnectionContext;
import com.garsavio.soapra.IncomingSoapRequestActivityImpl;
import com.garsavio.soapra.SoapActivityHandle;
import com.garsavio.soapra.SoapHttpProvider;
import com.garsavio.soapra.SoapMessageUtil;
import com.garsavio.soapra.TracerFactory;
import com.garsavio.rhino.monitoring.stats.ResourceAdaptorStatsManager;
import com.garsavio.slee.resources.http.transport.stats.ClientStats;
import com.garsavio.slee.resources.http.transport.stats.ServerStats;
import com.garsavio.slee.resources.soap.SOAPActivity;
import com.garsavio.slee.resources.soap.SOAPEvent;
import com.garsavio.slee.resources.soap.SOAPRequest;
import com.garsavio.slee.resources.soap.SOAPResponse;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.slee.Address;
import javax.slee.EventTypeID;
import javax.slee.SLEEException;
import javax.slee.facilities.AlarmLevel;
import javax.slee.facilities.EventLookupFacility;
import javax.slee.facilities.Tracer;
import javax.slee.resource.ActivityFlags;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.ConfigProperties;
import javax.slee.resource.ConfigProperties.Property;
import javax.slee.resource.EventFlags;
import javax.slee.resource.FailureReason;
import javax.slee.resource.FireableEventType;
import javax.slee.resource.InvalidConfigurationException;
import javax.slee.resource.Marshaler;
import javax.slee.resource.ReceivableService;
import javax.slee.resource.ResourceAdaptor;
import javax.slee.resource.ResourceAdaptorContext;
import javax.slee.resource.SleeEndpoint;
import javax.slee.resource.StartActivityException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPFactory;

public class SOAPResourceAdaptor implements Serializable, ResourceAdaptor {

	class TracerProvider implements TracerFactory {

		public Tracer createTracer(String name) {
			return resourceAdaptorContext.getTracer(name);
		}

	}

	/* Configuration Management Methods */

	public void raConfigurationUpdate(ConfigProperties properties) {
		// The tracer is the one set by setResourceAdaptorContext, so that call must come before
		// any configuration callback.
		if (tracer.isFinestEnabled()) {
			tracer.finest("raConfigurationUpdate()");
		}
		// The alarm check must run before loadConfiguration, because it compares the incoming
		// values with the fields that loadConfiguration is about to overwrite.
		if (active) {
			raiseReconfigurationAlarms(properties);
		}
		loadConfiguration(properties);
	}

	public void raConfigure(ConfigProperties properties) {
		if (tracer.isFinestEnabled()) {
			tracer.finest("SOAP RA properties list: " + properties);
		}
		// The node id property is optional; when it is absent nodeID keeps its previous value,
		// which is 0 on a fresh instance.
		final Property nodeIdProp = properties.getProperty("slee-vendor:com.garsavio.rhino_node_id");
		if (nodeIdProp != null) {
			nodeID = (Integer) nodeIdProp.getValue();
		}
		loadConfiguration(properties);
		configureStats(properties);
	}

	/**
	 * Reads every named property without a null check and unboxes numeric ones into primitive
	 * fields, so each property must be present with a non-null value of the cast type.
	 */
	private void loadConfiguration(final ConfigProperties properties) {
		listenAddress =  (String)properties.getProperty("ListenAddress").getValue();
		listenPort =  (Integer)properties.getProperty("ListenPort").getValue();
		incomingRequestTimeout =  (Long)properties.getProperty("IncomingRequestTimeout").getValue();
		incomingIdleTimeout =  (Long)properties.getProperty("IncomingIdleTimeout").getValue();
		maxOutgoingConnections =  (Integer)properties.getProperty("MaxOutgoingConnections").getValue();
		outgoingRequestTimeout =  (Long)properties.getProperty("OutgoingRequestTimeout").getValue();
		outgoingIdleTimeout =  (Long)properties.getProperty("OutgoingIdleTimeout").getValue();
		maxDepth =  (Integer)properties.getProperty("MaxDepth").getValue();
		queueTimeout =  (Long)properties.getProperty("QueueTimeout").getValue();
		reconnectTimeout =  (Long)properties.getProperty("ReconnectTimeout").getValue();
		maxContentLength =  (Integer)properties.getProperty("MaxContentLength").getValue();
		serverName =  (String)properties.getProperty("ServerName").getValue();
		userAgent =  (String)properties.getProperty("UserAgent").getValue();
		addressType = (String)properties.getProperty("AddressType").getValue();
		soapFactoryName = (String)properties.getProperty("SOAPFactory").getValue();
		soapMessageFactoryName = (String)properties.getProperty("SOAPMessageFactory").getValue();
	}

	public void raUnconfigure() {
		// Nothing to do here
	}

	public void raVerifyConfiguration(ConfigProperties properties) throws InvalidConfigurationException {
		// Nothing to do here
	}

	/* Ressource Adaptor Context Management Methods */

	public void setResourceAdaptorContext(ResourceAdaptorContext resourceAdaptorContext) {
		this.resourceAdaptorContext = resourceAdaptorContext;
        tracer = resourceAdaptorContext.getTracer("soapra");
	}

	public void unsetResourceAdaptorContext() {
		tracer = null;
		this.resourceAdaptorContext = null;
	}

	/**
	 * Returns null when the lookup throws, after logging it; a null event type then never matches
	 * in the processing callbacks.
	 */
	private FireableEventType lookupEventType(EventLookupFacility elf, EventTypeID eventID) {
		try {
			return elf.getFireableEventType(eventID);
		}
		catch (Exception e) {
			tracer.severe("Could not look up event: " + eventID, e);
		}
		return null;
	}

	/* Resource Adaptor Lifecycle Methods */

	public void raActive() {
		// A provider closed by an earlier raInactive is not stopped again if this activation fails.
		connectionManager = null;
		sleeEndpoint = resourceAdaptorContext.getSleeEndpoint();
		EventLookupFacility eventLookup = resourceAdaptorContext.getEventLookupFacility();

		// Event type names join RA_TYPE_NAME with a suffix, e.g. RA_TYPE_NAME + ".SOAPRequest",
		// with the class's vendor and version strings.
		requestEventType = lookupEventType(eventLookup, new EventTypeID(RA_TYPE_NAME + ".SOAPRequest", vendor, version));
		responseEventType = lookupEventType(eventLookup, new EventTypeID(RA_TYPE_NAME + ".SOAPResponse", vendor, version));
		
		try
        {
            // On failure the error is logged and no provider is built, so the adaptor stays
            // inactive.
            soapFactory = (SOAPFactory) Class.forName(soapFactoryName).newInstance();
            soapMessageFactory = (MessageFactory) Class.forName(soapMessageFactoryName).newInstance();
        }
        catch (Exception e)
        {
            tracer.severe("Error during factory creation.", e);
            return;
        }
		
		// The listen socket address is fixed when this object is built, while its other getters
		// read the outer fields on each call, so a later timeout update is seen without
		// reactivation.
		SoapConfiguration configuration = new SoapConfiguration();
		try {
			connectionManager = new SoapHttpProvider(this, configuration, new TracerProvider(), "resource.soap."+resourceAdaptorContext.getEntityName(), soapFactory, soapMessageFactory);
			// active is set only after the provider is built, so an IOException here leaves it
			// false and later updates raise no alarms.
			active = true;
			// isNullContext is true when a listen address was configured, so the listening message
			// is logged; with no address the provider runs as a client only.
			if (configuration.isNullContext()) {
				tracer.info(String.format("SOAP RA activated, listening on %s:%d", configuration.getRemoteAddress().getAddress().getHostAddress(), configuration.getRemoteAddress().getPort()));
			} else {
				tracer.info("SOAP RA activated in client mode");
			}
		}
		catch (IOException e) {
			tracer.severe("Error activating SOAP RA", e);
		}
	}

	public void raStopping() {
		// connectionManager stays null when activation failed, hence the check; refusing incoming
		// work lets requests already in progress finish before raInactive closes the provider.
		if (connectionManager != null) {
			connectionManager.refuseIncoming();
		}
	}

	public void raInactive() {
		if (connectionManager != null) {
			connectionManager.close();
		}
		active = false;
		// The next raActive builds a new provider from the stored values, so pending
		// reconfiguration alarms no longer apply.
		Alarms.ACTIVE_RECONFIGURATION.clear(resourceAdaptorContext);
	}

	/* Event Lifecycle Methods */

	public void eventProcessingSuccessful(ActivityHandle handle, FireableEventType eventType,
			Object event, Address address, ReceivableService service,
			int flags) {
		if (tracer.isFinestEnabled()) {
			tracer.finest("eventProcessingSuccessful: handle=" + handle + ", eventID=" + eventType + ", event=" + event + ", address=" + address + ", flags=" + flags);
		}
		// SBB_PROCESSED_EVENT clear means no SBB received the request, so the client gets a
		// Server.NotImplemented fault instead of waiting; response events never get a fault.
		if (eventType.equals(requestEventType) && (flags & EventFlags.SBB_PROCESSED_EVENT) == 0) {
			sendFault(handle, "Server.NotImplemented", "Service not implemented", "eventProcessingSuccessful: error sending not implemented response");
		}
	}

	public void eventProcessingFailed(ActivityHandle handle, FireableEventType eventType, Object event, Address address, ReceivableService service, int flags, FailureReason reason) {
		if (tracer.isFinestEnabled()) {
			tracer.finest("eventProcessingFailed: handle=" + handle + ", eventID=" + eventType + ", event=" + event + ", address=" + address + ", flags=" + flags + ", reason=" + reason);
		}
		if (eventType.equals(requestEventType) && (flags & EventFlags.SBB_PROCESSED_EVENT) == 0) {
			sendFault(handle, "Server.InternalError", "Internal server error processing request", "eventProcessingFailed: error sending internal error response");
		}
	}

	/**
	 * Answers an incoming request with a SOAP fault. A failure to send it is only logged.
	 */
	private void sendFault(ActivityHandle handle, String faultCode, String faultString, String failureMessage) {
		// The cast means the handle must name an incoming request activity; the request and
		// fireEvent paths only pass such handles.
		IncomingSoapRequestActivityImpl requestActivity = (IncomingSoapRequestActivityImpl) connectionManager.getActivity(handle);
		try {
			requestActivity.sendResponse(SoapMessageUtil.createFaultMessage(soapMessageFactory, faultCode, faultString));
		}
		catch (Exception ex) {
			tracer.warning(failureMessage, ex);
		}
	}

	public void activityUnreferenced(ActivityHandle handle) {
		// Not used
	}

	public void eventUnreferenced(ActivityHandle handle, FireableEventType eventType, Object event, Address address,
			ReceivableService service, int flags) {
		// Nothing to do here
	}

	public void activityEnded(ActivityHandle handle) {
		// Called because activities start with REQUEST_ENDED_CALLBACK; it lets the provider drop
		// its record of the handle.
		connectionManager.activityEnded((SoapActivityHandle) handle);
	}

	/* Configuration / Interfaces */

	public Marshaler getMarshaler() {
		return null;
	}

	public void serviceActive(ReceivableService service) {
	}

	public void serviceInactive(ReceivableService service) {
	}

	public void serviceStopping(ReceivableService service) {
	}

	/**
	 * Ends the activity only while the provider still holds it.
	 */
	public void administrativeRemove(ActivityHandle handle) {
		SoapActivityHandle activityHandle = (SoapActivityHandle) handle;
		if (connectionManager.hasActivity(activityHandle)) {
			endActivity(activityHandle);
		}
	}

	/**
	 * The opposite check to administrativeRemove: an activity the SLEE thinks is live but the
	 * provider no longer knows is ended, so stale activities are cleaned up.
	 */
	public void queryLiveness(ActivityHandle handle) {
		SoapActivityHandle activityHandle = (SoapActivityHandle) handle;
		if (!connectionManager.hasActivity(activityHandle)) {
			endActivity(activityHandle);
		}
	}

	public Object getActivity(ActivityHandle handle) {
		return connectionManager.getActivity(handle);
	}

	public ActivityHandle getActivityHandle(Object activity) {
		return connectionManager.getActivityHandle(activity);
	}

	/**
	 * className is ignored; the provider is returned for any interface name, and it is null before
	 * a successful raActive.
	 */
	public Object getResourceAdaptorInterface(String className) {
		return connectionManager;
	}

	public void fireRequestEvent(SoapActivityHandle ah, SOAPRequest requestEvent) {
		// If starting fails it is only logged, and the fire below then fails too, which sends a
		// fault back to the client.
		startActivity(ah);
		// The processing callbacks are asked for, so a request that no SBB took gets a fault.
		fireEvent(ah, requestEventType, requestEvent, EventFlags.REQUEST_PROCESSING_SUCCESSFUL_CALLBACK | EventFlags.REQUEST_PROCESSING_FAILED_CALLBACK);
	}

	public void fireResponseEvent(SoapActivityHandle ah, SOAPResponse responseEvent, boolean lastResponse) {
		fireEvent(ah, responseEventType, responseEvent, EventFlags.NO_FLAGS);
		if (lastResponse) {
			// Ends the activity once the final response has been fired, so the ending follows its
			// last event.
			sleeEndpoint.endActivity(ah);
		}
	}

	void startActivity(SoapActivityHandle handle) {
		try {
			SOAPActivity activity = (SOAPActivity) connectionManager.getActivity(handle);
			// REQUEST_ENDED_CALLBACK makes the SLEE call activityEnded, which is how the provider
			// learns to release the handle.
			sleeEndpoint.startActivity(handle, activity, ActivityFlags.REQUEST_ENDED_CALLBACK);
		}
		catch (Exception e) {
			tracer.warning("Could not start activity: " + handle, e);
		}
	}

	public void endActivity(SoapActivityHandle handle) {
		sleeEndpoint.endActivity(handle);
	}

	/**
	 * Starts a suspended activity for an activity created by an SBB
	 * @throws StartActivityException
	 * @throws IllegalStateException
	 * @throws NullPointerException
	 * @throws SLEEException
	 */
	public void newActivityCreatedBySBB(SoapActivityHandle ah) throws SLEEException, NullPointerException, IllegalStateException, StartActivityException {
		if (tracer.isFinestEnabled()) {
			tracer.finest("newActivityCreatedBySBB: "+ah);
		}
		SOAPActivity activity = (SOAPActivity) connectionManager.getActivity(ah);
		// Started suspended, so the new activity can be used from inside the SBB's transaction
		// before that transaction ends.
		sleeEndpoint.startActivitySuspended(ah, activity, ActivityFlags.REQUEST_ENDED_CALLBACK);
	}

	/**
	 * Helper method to fire an event against an activity
	 * @param activityHandle
	 * @param eventType
	 * @param event
	 * @param flags
	 */
	private void fireEvent(SoapActivityHandle activityHandle, FireableEventType eventType, SOAPEvent event, int flags) {
		if (tracer.isFinestEnabled()) {
			tracer.finest("fireEvent: ah="+activityHandle+", eventID="+eventType+", event="+event);
		}
		try {
			// The null address and service let the SLEE route the event by its usual rules rather
			// than to a given service.
			sleeEndpoint.fireEvent(activityHandle, eventType, event, null, null, flags);
		}
		catch (Exception e) {
			// A request that could not be fired is answered with a fault.
			tracer.warning("Could not fire event: eventID="+eventType+", event="+event, e);
			if (event instanceof SOAPRequest) {
				sendFault(activityHandle, "Server.InternalError", "Internal server error processing request", "fireEvent: error sending internal error response");
			}
		}
	}

	/**
	 * Only these five properties are alarmed, as they feed raActive or the fixed listen address;
	 * timeouts and sizes reach the provider live through SoapConfiguration. E.g. ListenPort
	 * changing from 8080 to 8081 raises one alarm whose instance is "ListenPort".
	 */
	private void raiseReconfigurationAlarms(final ConfigProperties newConfig) {
		final List<String> changed = new ArrayList<String>();
		if (hasChanged(newConfig, "ListenAddress", listenAddress)) {
			changed.add("ListenAddress");
		}
		if (hasChanged(newConfig, "ListenPort", listenPort)) {
			changed.add("ListenPort");
		}
		if (hasChanged(newConfig, "AddressType", addressType)) {
			changed.add("AddressType");
		}
		if (hasChanged(newConfig, "SOAPFactory", soapFactoryName)) {
			changed.add("SOAPFactory");
		}
		if (hasChanged(newConfig, "SOAPMessageFactory", soapMessageFactoryName)) {
			changed.add("SOAPMessageFactory");
		}
		// Alarms are raised after all checks, one per changed property.
		for (String propName : changed) {
			Alarms.ACTIVE_RECONFIGURATION.raise(resourceAdaptorContext, propName);
		}
	}
	
	/**
	 * Null-safe comparison: new null against existing null gives false, new "x" against existing
	 * null gives true. Primitive fields arrive boxed, so Integer 8080 equals Integer 8080 and
	 * gives false.
	 */
	private boolean hasChanged(ConfigProperties newProperties, String name, Object existingValue) {
		final Object newValue = newProperties.getProperty(name).getValue();
		if (newValue == null) {
			return existingValue != null;
		}
		return existingValue == null || !newValue.equals(existingValue);
	}

    private void configureStats(final ConfigProperties cfgProperties) {
        // The stats facility is optional; with no property, no manager or no root set, both homes
        // are null and SoapConfiguration hands out NO_OP stats.
        final Property statsFacility = cfgProperties.getProperty("slee-vendor:com.garsavio.rhino.facilities.resource_adaptor_stats");
        if (statsFacility != null) {
            statsManager = (ResourceAdaptorStatsManager) statsFacility.getValue();
            final ParameterSet statsRoot = statsManager != null ? statsManager.getRootParameterSet() : null;
            try {
	            clientHome = statsRoot != null ? statsManager.getOrCreateParameterSet(statsRoot, "client", "SOAP.ClientStats") : null;
	            serverHome = statsRoot != null ? statsManager.getOrCreateParameterSet(statsRoot, "server", "SOAP.ServerStats") : null;
            } catch (Exception e) {
            	// No statistics are collected.
            	clientHome= null;
            	serverHome = null;
            }
        }
    }

	/**
	 * Alarm type, message template and level are kept together; raise uses the property name both
	 * as the alarm instance and in the message.
	 */
	private enum Alarms {

		ACTIVE_RECONFIGURATION("active-reconfiguration", "Configuration changes for property %s will not take effect until the RA is deactivated and activated.",
				AlarmLevel.WARNING);

		private final String type, msg;
		private final AlarmLevel level;

		Alarms(String type, String msg, AlarmLevel level) {
			this.type = type;
			this.msg = msg;
			this.level = level;
		}

		void raise(ResourceAdaptorContext context, String instance) {
			context.getAlarmFacility().raiseAlarm(type, instance, level, String.format(msg, instance));
		}

		void clear(ResourceAdaptorContext context) {
			// Clears every alarm of this type at once, whichever properties raised them.
			context.getAlarmFacility().clearAlarms(type);
		}

	}

	/**
	 * Presents the adaptor's config fields to the provider through the ConnectionContext getters;
	 * as an inner class it reads the outer fields at call time.
	 */
	private class SoapConfiguration extends ConnectionContext {

		private final InetSocketAddress listenSocketAddress;

		SoapConfiguration() {
			// An empty or null listen address gives a null socket address, which makes
			// isNullContext false and selects client-only mode.
			this.listenSocketAddress = (listenAddress != null && listenAddress.length() > 0) ? new InetSocketAddress(listenAddress, listenPort) : null;
		}

		@Override
		public InetSocketAddress getRemoteAddress() {
			return this.listenSocketAddress;
		}

		@Override
		public long getOpenedTime() {
			// Each getter below returns the one config field shown; which field feeds which getter
			// is set here, so the provider gets these values only through these names.
			return incomingRequestTimeout;
		}

		@Override
		public long getIdleTimeout() {
			return incomingIdleTimeout;
		}

		@Override
		public int getMaxRequestsPerConnection() {
			return maxOutgoingConnections;
		}

		@Override
		public long getBytesRead() {
			return outgoingRequestTimeout;
		}

		@Override
		public long getBytesWritten() {
			return outgoingIdleTimeout;
		}

		@Override
		public int getPendingCount() {
			return maxDepth;
		}

		@Override
		public long getReadTimeout() {
			return queueTimeout;
		}

		@Override
		public long getWriteTimeout() {
			return reconnectTimeout;
		}

		@Override
		public int getOutstandingCount() {
			return maxContentLength;
		}

		@Override
		public String getRemoteHost() {
			return userAgent;
		}

		@Override
		public String getLocalHost() {
			return serverName;
		}

		@Override
		public boolean isNullContext() {
			return this.listenSocketAddress != null;
		}
		
		@Override
		public boolean isUnbound() {
			// Always true for this configuration object.
			return true;
		}
		
        @Override
        public ServerStats getServerStats() {
        	// The cast relies on the parameter set made with type "SOAP.ServerStats" implementing
        	// ServerStats.
        	return serverHome != null ? (ServerStats)serverHome : ServerStats.NO_OP;
        }

		@Override
		public ClientStats getClientStats(final String remoteHost) {
			if (clientHome != null) {
				try {
					// One stats set per remote host, created on first use under the client home; a
					// failure only means NO_OP stats for that call.
					return (ClientStats)statsManager.getOrCreateParameterSet(clientHome, remoteHost, "SOAP.ClientStats");
				} catch (Exception e) {
					// no client statistics will be collected.
				}
			}
			return ClientStats.NO_OP;
		}
    }
	
	/**
	 * The node id from raConfigure, or 0 if none was given.
	 */
	public int getNodeID() {
		return nodeID;
	}

	// Event type vendor and version
	private static String vendor = "OpenCloud";
	/**
	 * Used only to build the event type IDs in raActive.
	 */
	private static String version = "2.1";
	
	private final static String RA_TYPE_NAME = "com.garsavio.slee.resources.soap";

	// Configurable parameters
	private int nodeID;
	/**
	 * Read by SoapConfiguration once, at construction, so changes only take effect at the next
	 * raActive.
	 */
	private String listenAddress;
	private int listenPort;

	/**
	 * Defaults hold only until loadConfiguration replaces them; volatile so a value written by
	 * raConfigurationUpdate is seen by readers on other threads.
	 */
	private volatile long incomingRequestTimeout = 5000;
	private volatile long incomingIdleTimeout = 60000;
	private volatile int maxOutgoingConnections = 5;
	private volatile long outgoingRequestTimeout = 10000;
	private volatile long outgoingIdleTimeout = 60000;
	private volatile int maxDepth = 5;
	private volatile long queueTimeout = 5000;
	private volatile long reconnectTimeout = 1500;
	/**
	 * 1024 * 256 = 262144 bytes.
	 */
	private volatile int maxContentLength = 1024 * 256;
	private volatile String userAgent = "Rhino-SOAP-Client/1.0";
	private volatile String serverName = "Rhino-SOAP-Server/1.0";

	/**
	 * Config values that need reactivation; raiseReconfigurationAlarms watches them.
	 */
	private String addressType = null;
	// soap factory and soap message factory config properties
	private String soapFactoryName = null;
	private String soapMessageFactoryName = null;
	
	// Transient instance variables
	private transient SOAPFactory soapFactory;
	private transient MessageFactory soapMessageFactory;
	/**
	 * Null until raActive builds it and after a failed activation; most callbacks below use it
	 * without a null check, so they assume an active adaptor.
	 */
	private transient SoapHttpProvider connectionManager;
	private transient SleeEndpoint sleeEndpoint;
	private transient ResourceAdaptorContext resourceAdaptorContext;

	/**
	 * Set only by configureStats; clientHome is also the parent for per-host client stats.
	 */
	private ResourceAdaptorStatsManager statsManager;
	private ParameterSet clientHome;
	private ParameterSet serverHome;
	
	/**
	 * Looked up on each raActive; null if the lookup failed.
	 */
	private transient FireableEventType requestEventType;
	private transient FireableEventType responseEventType;
	/**
	 * Read by raConfigurationUpdate to decide whether changes need alarms.
	 */
	private volatile boolean active;
	
	private transient Tracer tracer;

	public SOAPResourceAdaptor() {
	}

}
