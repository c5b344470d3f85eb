package com.garsavio.ob.ocsipra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.slee.EventTypeID;
import javax.slee.ServiceID;
import javax.slee.facilities.Tracer;
import javax.slee.resource.ReceivableService;

/**
 * Keeps track of the events each registered service can receive, and answers whether an event is filtered,
 * i.e. whether no registered service can receive it.
 */
public class EventFilter {

    /**
     * Constructs a new event filter.
     * 
     * @param eventCodec maps event types to event IDs and event IDs to names.
     * @param tracerFactory the way to fetch tracers that this component needs to use.
     * @param baseLogKey the base key for the tracer of this filter.
     */
    public EventFilter(EventCodec eventCodec, TracerAccessor tracerFactory, String baseLogKey) {
        // Checked up front. A null tracerFactory fails on the next line instead.
        if (baseLogKey == null) throw new NullPointerException("baseLogKey is null");
        if (eventCodec == null) throw new NullPointerException("eventCodec is null");
        this.eventCodec = eventCodec;
        this.tracer = tracerFactory.getTracer(baseLogKey + ".eventfilter");
    }

    /** 
     * Registers the specified service for the events it can receive.
     */
    public void register(ReceivableService service) {
        // Both per-service sets are built outside the lock. Only the map updates and the recompute
        // are synchronized.
        IntSet eventIds = new IntSet();
        Set eventTypes = new HashSet();
        for (ReceivableService.ReceivableEvent or : service.getReceivableEvents()) {
            eventIds.add(eventCodec.getCodecEventId(or.getEventType()));
            eventTypes.add(or.getEventType());
        }

        // The description is built only when fine tracing is on, because each ID needs an alias
        // lookup.
        if (tracer.isFineEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("registering service ").append(service.getService()).append(" with the following events: [");
            int[] eids = eventIds.toArray();
            for (int i = 0 ; i < eids.length ; ++i) {
                if (i > 0) sb.append(", ");
                sb.append(eventCodec.getAliasName(eids[i]));
            }
            sb.append(']');
            tracer.fine(sb.toString());
        }
        synchronized (this) {
            // Registering the same ServiceID again replaces its earlier sets rather than merging
            // with them.
            eventsByService.put(service.getService(), eventIds);
            eventTypesByService.put(service.getService(), eventTypes);
            // The unions are rebuilt from every registered service on each change. Cost grows with
            // the number of services.
            recomputeFilters();
        }
    }

    /** 
     * Deregisters the service.
     */
    public void deregister(ReceivableService service) {
        if (tracer.isFineEnabled()) tracer.fine("deregistering service " + service.getService());
        synchronized (this) {
            // Removing a service that was never registered leaves the maps unchanged; the unions
            // are still rebuilt.
            eventsByService.remove(service.getService());
            eventTypesByService.remove(service.getService());
            recomputeFilters();
        }
    }

    /**
     * Returns whether the specified event ID is registered by no service.
     * 
     * @param eventId of the event
     * @return true if no registered service can receive the event
     */
    public boolean isFiltered(int eventId) {
        boolean filtered;
        synchronized (this) {
            // Reads under the same lock as recomputeFilters, so it never sees a union that is
            // half cleared.
            filtered = !allowedEventIds.contains(eventId);
        }
        if (tracer.isFinerEnabled()) 
            tracer.finer("isFiltered(" + eventId + ")? " + filtered);
        return filtered;
    }
    
    /**
     * Returns whether the specified event ID is not registered for the given service. If <var>serviceId</var>
     * is <code>null</code>, this falls back to {@link #isFiltered(int)}.
     * 
     * @param eventId of the event
     * @param serviceId of the service to check, or <code>null</code> for any service
     * @return true if the service cannot receive the event, false otherwise.
     */
    public boolean isFiltered(int eventId, ServiceID serviceId) {
        // degrade to the service-independent check if no service is given
        if (serviceId == null)
            return isFiltered(eventId);
        
        boolean filtered;
        synchronized (this) {
            IntSet eventIds = (IntSet)eventsByService.get(serviceId);
            // A service that is not registered has every event filtered.
            filtered = eventIds == null || !eventIds.contains(eventId);
        }
        if (tracer.isFinerEnabled()) 
            tracer.finer("isFiltered(" + eventId + ", " + serviceId + ")? " + filtered);
        return filtered;
    }

    /**
     * @param eventTypeId of the event
     * @return true if no registered service can receive the event
     */
    public boolean isFiltered(EventTypeID eventTypeId) {
        boolean filtered;
        synchronized (this) {
            // Checks the union of event types, kept separately from the union of IDs.
            filtered = !allowedEventTypes.contains(eventTypeId);
        }
        if (tracer.isFinerEnabled()) 
            tracer.finer("isFiltered(" + eventTypeId + ")? " + filtered);
        return filtered;
    }

    /**
     * Returns whether the specified event type is not registered for the given service. If <var>serviceId</var>
     * is <code>null</code>, this falls back to {@link #isFiltered(EventTypeID)}.
     * 
     * @param eventTypeId of the event
     * @param serviceId of the service to check, or <code>null</code> for any service
     * @return true if the service cannot receive the event, false otherwise.
     */
    public boolean isFiltered(EventTypeID eventTypeId, ServiceID serviceId) {
        // degrade to the service-independent check if no service is given
        if (serviceId == null)
            return isFiltered(eventTypeId);
        
        boolean filtered;
        synchronized (this) {
            Set eventTypes = (Set)eventTypesByService.get(serviceId);
            // A service that is not registered has every event type filtered.
            filtered = eventTypes == null || !eventTypes.contains(eventTypeId);
        }
        if (tracer.isFinerEnabled()) 
            tracer.finer("isFiltered(" + eventTypeId + ", " + serviceId + ")? " + filtered);
        return filtered;
    }

    //
    // private methods
    // 

    /** Must be called under lock */
    private void recomputeFilters() {
        // Callers must hold the monitor. The clear-then-rebuild below would otherwise be visible
        // to readers midway.
        assert Thread.holdsLock(this);
        final boolean finestEnabled = tracer.isFinestEnabled();
        allowedEventIds.clear();
        for (Iterator iter = eventsByService.values().iterator() ; iter.hasNext() ; ) {
            IntSet eventIds = (IntSet)iter.next();
            if (finestEnabled) tracer.finest("recomputeFilters() adding events: " + eventIds);
            // allowedEventIds becomes the union of all services' event IDs.
            allowedEventIds.addAll(eventIds.toArray());
        }
        allowedEventTypes.clear();
        for (Iterator iter = eventTypesByService.values().iterator(); iter.hasNext(); ) {
            Set eventTypes = (Set)iter.next();
            allowedEventTypes.addAll(eventTypes);
        }
    }

    //
    // fields
    //

    private final HashMap<ServiceID, IntSet> eventsByService = new HashMap<>();
    /**
     * Keyed by the same ServiceIDs as eventsByService. Both maps are always updated together under
     * the lock.
     */
    private final HashMap<ServiceID, Set<EventTypeID>> eventTypesByService = new HashMap<>();
    private final IntSet allowedEventIds = new IntSet();
    private final Set<EventTypeID> allowedEventTypes = new HashSet<>();
    
    /*readonly*/ private final EventCodec eventCodec;
    /*readonly*/ private final Tracer tracer;
}
