package com.garsavio.ob.ocsipra;

import java.util.HashMap;

import javax.slee.EventTypeID;
import javax.slee.UnrecognizedEventException;
import javax.slee.facilities.EventLookupFacility;
import javax.slee.facilities.Tracer;
import javax.slee.resource.FireableEventType;

/**
 * An event codec mapping between codec event IDs, fireable event types,
 * event type IDs and event alias names.
 * @see EventTypeHolder
 */
public abstract class EventCodec {

//============================================================================
//  Members

    private final FireableEventType[] fireableEventTypes;
    /**
     * Both arrays are indexed by codec event ID. IDs must be >= 0, and unused or unrecognised IDs
     * leave null slots.
     */
    private final EventTypeHolder[] descriptors;

    private final HashMap<EventTypeID, Integer> codecIds = new HashMap<EventTypeID, Integer>();

    private final Tracer tracer;

//============================================================================
//  Constructors

    public EventCodec(EventLookupFacility lookupFacility, TracerAccessor tracerFactory,
            String name, EventTypeHolder[] descriptors) {
        tracer = tracerFactory.getTracer(name + ".eventcodec");

        // With an empty descriptors array, maxId stays at Integer.MIN_VALUE, maxId + 1 is
        // negative, and the allocations below throw NegativeArraySizeException. At least one
        // descriptor is required.
        int maxId = Integer.MIN_VALUE;
        for (EventTypeHolder descriptor : descriptors) {
            if (descriptor.getEventId() > maxId) maxId = descriptor.getEventId();
        }

        this.fireableEventTypes = new FireableEventType[maxId + 1];
        this.descriptors = new EventTypeHolder[maxId + 1];

        for (EventTypeHolder descriptor : descriptors) {
            EventTypeID eventTypeId = descriptor.getEventTypeId();
            try {
                int id = descriptor.getEventId();
                // If the lookup throws, none of the three tables gets an entry for this
                // descriptor. A duplicate ID overwrites the earlier slot, but the earlier
                // EventTypeID stays mapped in codecIds.
                fireableEventTypes[id] = lookupFacility.getFireableEventType(eventTypeId);
                this.descriptors[id] = descriptor;
                codecIds.put(eventTypeId, id);
            } catch (UnrecognizedEventException euc) {
                tracer.warning("Unrecognised event type: " + euc.getMessage());
            }
        }
    }

//============================================================================
//  Interface Methods

    /**
     * Get the number of fireable event types that are supported by this codec.
     * @return the size of the encoder.
     */
    public final int size() {
        // This is the highest ID plus one, counting empty slots. It is not the number of
        // recognised types.
        return fireableEventTypes.length;
    }

    /**
     * Get the fireable event type enumerated by {@code eventType}.
     * @param eventType one of the event type enumeration values ({@link #size()})
     * @return the fireable event type, or null if there is none.
     */
    public final FireableEventType getFireableEventType(int eventType) {
        FireableEventType fet = 0 <= eventType && eventType < fireableEventTypes.length ?
                fireableEventTypes[eventType] : null;

        if (tracer.isFinestEnabled()) {
            tracer.finest("getFireableEventType(" + eventType + ")=" + fet);
        }

        return fet;
    }

    public final int getCodecEventId(EventTypeID eventTypeId) {
        Integer codecId = codecIds.get(eventTypeId);
        if (tracer.isFinestEnabled()) {
            tracer.finest("getCodecEventID(" + eventTypeId + ")=" + codecId);
        }
        // Returns -1 for an event type that is unknown or was not recognised at construction.
        return codecId != null ? codecId : -1;
    }

    public final String getAliasName(EventTypeID eventTypeId) {
        Integer codecId = codecIds.get(eventTypeId);
        String aliasName = codecId != null ? getAliasName(codecId) : null;
        if (tracer.isFinestEnabled()) {
            tracer.finest("getAliasName(" + eventTypeId + ")=" + aliasName);
        }
        return aliasName;
    }

    public final String getAliasName(int eventType) {
        String aliasName = null;

        // Both arrays have the same length, so this bound also protects the descriptors index.
        if (0 <= eventType && eventType < fireableEventTypes.length) {
            EventTypeHolder descriptor = descriptors[eventType];
            aliasName = descriptor != null ? descriptor.getRegistryName() : null;
        }

        if (tracer.isFinestEnabled()) {
            tracer.finest("getAliasName(" + eventType + ")=" + aliasName);
        }

        return aliasName;
    }

    protected final Tracer getTracer() {
        return tracer;
    }
}
